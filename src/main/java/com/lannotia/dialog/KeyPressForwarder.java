/*
 * Key listener tied to one TimedConfirmationDialog; only key presses are passed on, while typed
 * and released events fall to KeyAdapter's empty defaults.
 */
package com.lannotia.dialog;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Forwards every key press to TimedConfirmationDialog.onNoKey.
 */
class KeyPressForwarder extends KeyAdapter {
	final TimedConfirmationDialog owner;
	KeyPressForwarder(TimedConfirmationDialog owner) {
		this.owner = owner;
	}

	@Override
	public void keyPressed(KeyEvent e) {
		owner.onNoKey(e);
	}
}
