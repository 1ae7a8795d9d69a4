package com.lannotia.dialog;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * Sends resize events to the owning dialog's onComponentEvent.
 */
class PassphraseResizeAdapter extends ComponentAdapter {
	PassphraseResizeAdapter(PassphraseDialog owner) {
		this.owner = owner;
	}
	public void componentResized(ComponentEvent e) {
		owner.onComponentEvent(e);
	}
	final PassphraseDialog owner;
}
