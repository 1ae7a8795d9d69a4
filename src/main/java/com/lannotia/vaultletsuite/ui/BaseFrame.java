/*
 * Base for the suite's frames: caps titles at 120 characters plus "...", and leaves both
 * WindowFocusListener methods for concrete subclasses to implement.
 */
package com.lannotia.vaultletsuite.ui;

import java.awt.event.WindowFocusListener;

import javax.swing.JFrame;

public abstract class BaseFrame extends JFrame implements WindowFocusListener {

	private static UiConstants fonts = null;

	/**
	 * Truncates titles longer than 120 characters.
	 */
	@Override
	public void setTitle(String title) {
		if (title.length() > 120) {
			super.setTitle(title.substring(0, 120) + "...");
		} else {
			super.setTitle(title);
		}
	}
}
