package com.lannotia.dialog;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Sends key presses to the owning dialog's handleKey.
 */
class ConfirmationDialog3KeyAdapter extends KeyAdapter {
	ConfirmationDialog3KeyAdapter(ConfirmationDialog3 owner) {
		this.owner = owner;
	}
	public void keyPressed(KeyEvent e) {
		owner.handleKey(e);
	}
	final ConfirmationDialog3 owner;
}
