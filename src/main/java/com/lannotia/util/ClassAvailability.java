/*
 * Reports whether the system class loader can load a class by name, turning any thrown Exception
 * into false.
 */
package com.lannotia.util;

public class ClassAvailability {
	private ClassAvailability() {
	}

	@SuppressWarnings("unused")
	public static boolean isClassAvailable(String className) {
		try {
			Class<?> c = ClassLoader.getSystemClassLoader().loadClass(className);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
