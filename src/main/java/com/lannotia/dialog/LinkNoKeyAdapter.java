package com.lannotia.dialog;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Sends key presses to the owning dialog's onNoKey.
 */
class LinkNoKeyAdapter extends KeyAdapter {
	LinkNoKeyAdapter(LinkConfirmationDialog owner) {
		this.owner = owner;
	}
	/**
	 * Only presses reach onNoKey, which acts on Enter alone.
	 */
	public void keyPressed(KeyEvent e) {
		owner.onNoKey(e);
	}
	final LinkConfirmationDialog owner;
}
