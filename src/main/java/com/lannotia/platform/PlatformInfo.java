/*
 * Answers questions about the running JVM, operating system and locale by reading system
 * properties on each call, and sets Swing anti-aliasing properties on Windows 2000. Each lookup
 * supplies a default that none of the checks match, so a missing property gives false instead of a
 * null error. Version tests compare string prefixes, or the first three characters parsed as a
 * float.
 */
package com.lannotia.platform;

import java.util.Locale;

public class PlatformInfo {
	private static boolean logEnabled = false;

	public static String getOsName() {
		return System.getProperty("os.name", "os unknown");
	}

	public static String getJavaVersion() {
		return System.getProperty("java.version", "unknown");
	}

	public static boolean isJava15() {
		return System.getProperty("java.version", "0.0").startsWith("1.5");
	}
	public static boolean isJava16() {
		return System.getProperty("java.version", "0.0").startsWith("1.6");
	}	
	
	public static boolean isPpc() {
		return System.getProperty("os.arch", "xxxxxxxx").equalsIgnoreCase("ppc");
	}
	
	public static boolean isMacOs105() {
		return System.getProperty("os.version", "zzzzzzzzzzzz").toLowerCase().startsWith("10.5");
	}	
	
	public static boolean isMacOs106() {
		return System.getProperty("os.version", "zzzzzzzzzzzz").toLowerCase().startsWith("10.6");
	}	
	
	/**
	 * Examples: "1.6.0_20" cuts to "1.6" and gives 1.6; "17.0.2" cuts to "17." and gives 17.0;
	 * "21-ea" cuts to "21-", which Float.parseFloat rejects with NumberFormatException.
	 */
	public static float getJavaVersionFloat() {
		String javaVersion = System.getProperty("java.version", "0.0");
		if (javaVersion.length() > 3) {
			javaVersion = javaVersion.substring(0, 3);
		}
		return Float.parseFloat(javaVersion);
	}
	
	/**
	 * Compares only the three-character float, so "1.5.0" and "1.5" both read as 1.5.
	 */
	public static boolean isJavaVersionAtLeast(float requiredVersion) {
		return getJavaVersionFloat() >= requiredVersion;
	}
	
	public static boolean isMacOsX() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("mac os x");
	}

	
	public static boolean isWindowsXp() {
		String windows = System.getProperty("os.name", "").toLowerCase();
		return isWindows() && windows.indexOf("xp") != -1;
	}

	public static boolean isWindows2000() {
		String windows = System.getProperty("os.name", "").toLowerCase();
		return isWindows() && windows.indexOf("2000") != -1;
	}

	public static boolean isWindowsVista() {
		String windows = System.getProperty("os.name", "").toLowerCase();
		return isWindows() && windows.indexOf("vista") != -1;
	}
	
	/**
	 * Searches os.version, not os.name, for "6.1" anywhere in the string.
	 */
	public static boolean isWindows61() {
		String windows = System.getProperty("os.version", "").toLowerCase();
		return isWindows() && windows.indexOf("6.1") != -1;
	}
	
	public static boolean isWindows() {
		return System.getProperty("os.name", "").toLowerCase().indexOf("windows") != -1;
	}

	public static boolean isLinux() {
		return System.getProperty("os.name", "").toLowerCase().indexOf("linux") != -1;
	}

	public static boolean isRussianLocale() {
		return Locale.getDefault().getLanguage().equals("ru");
	}

	public static void applyWindowsAaSettings() {
		if (isWindows2000()) {
			// Set anti-aliased attributes
			try {
				// Exact float equality holds here because both sides come from the text "1.5".
				if (getJavaVersionFloat() == 1.5f) {
					System.setProperty("swing.aatext", "true");
				} else if (isJavaVersionAtLeast(1.6f)) {
					System.setProperty("awt.useSystemAAFontSettings", "lcd");
				}

			} catch (Exception e) {
				// can ignore
				if (logEnabled) {
					System.out.println("Unable to set AA text property on Win2K: " + e.toString());
				}
			}
		}
	}
	

	private PlatformInfo() {
	}
	
}
