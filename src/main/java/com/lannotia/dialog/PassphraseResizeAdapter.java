package com.lannotia.dialog;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * Sends resize events to the owning dialog's handleResize.
 */
class PassphraseResizeAdapter extends ComponentAdapter {
	PassphraseResizeAdapter(PassphraseDialog owner) {
		this.owner = owner;
	}
	public void componentResized(ComponentEvent e) {
		owner.handleResize(e);
	}
	final PassphraseDialog owner;
}
