package com.lannotia.dialog;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Forwards every key press to ConfirmationDialog2.onNoKey.
 */
class KeyPressForwarder extends KeyAdapter {
	final ConfirmationDialog2 owner;
	KeyPressForwarder(ConfirmationDialog2 owner) {
		this.owner = owner;
	}

	@Override
	public void keyPressed(KeyEvent e) {
		owner.onNoKey(e);
	}
}
