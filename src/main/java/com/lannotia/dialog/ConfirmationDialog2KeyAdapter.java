package com.lannotia.dialog;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Sends key presses to the owning dialog's onYesKey.
 */
class ConfirmationDialog2KeyAdapter extends KeyAdapter {
	ConfirmationDialog2KeyAdapter(ConfirmationDialog2 owner) {
		this.owner = owner;
	}
	public void keyPressed(KeyEvent e) {
		owner.onYesKey(e);
	}
	final ConfirmationDialog2 owner;
}
