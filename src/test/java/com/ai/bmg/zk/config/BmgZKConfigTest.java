/*
 * Loads BmgZKConfig in an isolated class loader that cannot see application.properties, and checks
 * that isZk then reports false.
 */
package com.ai.bmg.zk.config;

import static org.junit.Assert.assertEquals;

import java.net.URL;
import java.net.URLClassLoader;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.LogFactory;
import org.junit.Test;

public class BmgZKConfigTest {

	/**
	 * The jar or classes directory the class was loaded from.
	 */
	private static URL jarOf(Class<?> clazz) {
		return clazz.getProtectionDomain().getCodeSource().getLocation();
	}

	@Test
	public void missingSettingsLeaveZkOff() throws Exception {
		// the library and its dependencies, without any application.properties
		URL[] urls = { jarOf(BmgZKConfig.class), jarOf(StringUtils.class), jarOf(LogFactory.class) };
		// With a null parent, only these three locations are visible, and the override also hides
		// any application.properties inside them.
		ClassLoader loader = new URLClassLoader(urls, null) {
			@Override
			public URL getResource(String name) {
				return "application.properties".equals(name) ? null : super.getResource(name);
			}
		};
		// Passing true runs the static initializers in the new loader, and reflection is needed
		// because this class differs from the one compiled against.
		Class<?> config = Class.forName(BmgZKConfig.class.getName(), true, loader);
		assertEquals(Boolean.FALSE, config.getMethod("isZk").invoke(null));
	}
}
