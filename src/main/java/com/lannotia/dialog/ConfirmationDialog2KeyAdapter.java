package com.lannotia.dialog;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Sends key presses to the owning dialog's handleKey.
 */
class ConfirmationDialog2KeyAdapter extends KeyAdapter {
	ConfirmationDialog2KeyAdapter(ConfirmationDialog2 owner) {
		this.owner = owner;
	}
	public void keyPressed(KeyEvent e) {
		owner.handleKey(e);
	}
	final ConfirmationDialog2 owner;
}
