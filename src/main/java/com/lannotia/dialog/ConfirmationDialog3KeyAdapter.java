package com.lannotia.dialog;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Sends key presses to the owning dialog's onNoKey.
 */
class ConfirmationDialog3KeyAdapter extends KeyAdapter {
	ConfirmationDialog3KeyAdapter(ConfirmationDialog3 owner) {
		this.owner = owner;
	}
	public void keyPressed(KeyEvent e) {
		owner.onNoKey(e);
	}
	final ConfirmationDialog3 owner;
}
