/*
 * Writes callback messages to standard output, optionally reports JVM memory on completion, and
 * tells the UI whether the current language runs right to left.
 */
package com.lannotia.vaultletsuite.ui;

import com.lannotia.dialog.GuiUtils;
import com.lannotia.vaultletsuite.SignatureVerifier;
import com.lannotia.vaultletsuite.callbacks.MessageListener;

/**
 * Simple MessageListener implementation that prints the callback messages to the console.
 *
 */
public class ConsoleLogger implements MessageListener {

	private static String language = "en";
	private static ConsoleLogger instance = null;
	private static SignatureVerifier app = null;

	private boolean memoryDebug;
	private static final String userDir = System.getProperty("user.dir");

	public void onMessage(String message) {
		System.out.println(message);
		// Flushing after each message makes it appear at once even when output is buffered.
		System.out.flush();
	}

	public void onComplete() {
		// Only when memoryDebug is true, prints free, total and maximum heap in bytes.
		if (memoryDebug) {
			long freeMem = java.lang.Runtime.getRuntime().freeMemory();
			System.out.println("freeMem: " + freeMem);
			long totalMem = java.lang.Runtime.getRuntime().totalMemory();
			System.out.println("totalMem: " + totalMem);
			long maxMem = java.lang.Runtime.getRuntime().maxMemory();
			System.out.println("maxMem [" + maxMem + "]");
		}
	}

	public static boolean isRightToLeft() {
		// Delegates to GuiUtils; BaseDialog uses the answer to mirror its south panel.
		return GuiUtils.isRtlLanguage();
	}

}
