/*
 * Joins string parts into one key, putting a caret between neighbouring parts.
 */
package com.ai.bmg.zk.utils;

public class KeyGenUtils {
    public static final String mixSymbol = "^";

    public static String mixKeyWithSymbol(String... elements) {
        StringBuilder ret = new StringBuilder();
        for (String element : elements) {
            ret.append(mixSymbol).append(element);
        }
        // Every part gets a leading caret, so dropping the first gives "a^b" for ("a","b"); no
        // parts give "".
        return ret.length() == 0 ? "" : ret.substring(1);
    }
}
