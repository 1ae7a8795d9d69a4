package com.lannotia.dialog;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Sends key presses to the owning dialog's handleKey.
 */
class ProgressDialog2KeyAdapter extends KeyAdapter {
	ProgressDialog2KeyAdapter(ProgressDialog2 owner) {
		this.owner = owner;
	}
	public void keyPressed(KeyEvent e) {
		owner.handleKey(e);
	}
	final ProgressDialog2 owner;
}
