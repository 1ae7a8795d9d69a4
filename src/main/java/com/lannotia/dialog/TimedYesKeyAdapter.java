package com.lannotia.dialog;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Sends key presses to the owning dialog's onYesKey.
 */
class TimedYesKeyAdapter extends KeyAdapter {
	TimedYesKeyAdapter(TimedConfirmationDialog owner) {
		this.owner = owner;
	}
	/**
	 * Every key press is passed on; onYesKey itself ignores all but Enter.
	 */
	public void keyPressed(KeyEvent e) {
		owner.onYesKey(e);
	}
	final TimedConfirmationDialog owner;
}
