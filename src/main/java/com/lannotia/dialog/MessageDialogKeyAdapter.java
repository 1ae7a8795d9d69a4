package com.lannotia.dialog;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Sends key presses on its component to the owning dialog's closeOnKey.
 */
class MessageDialogKeyAdapter extends KeyAdapter {
	MessageDialogKeyAdapter(MessageDialog owner) {
		this.owner = owner;
	}
	public void keyPressed(KeyEvent e) {
		owner.closeOnKey(e);
	}
	final MessageDialog owner;
}
