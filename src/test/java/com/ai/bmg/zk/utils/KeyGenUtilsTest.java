/*
 * Checks that mixKeyWithSymbol joins its arguments with ^ and returns an empty string when given
 * none.
 */
package com.ai.bmg.zk.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class KeyGenUtilsTest {

	@Test
	public void joinsElementsWithTheSymbol() {
		assertEquals("a^b^c", KeyGenUtils.mixKeyWithSymbol("a", "b", "c"));
		assertEquals("", KeyGenUtils.mixKeyWithSymbol());
	}
}
