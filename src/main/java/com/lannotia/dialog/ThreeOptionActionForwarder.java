package com.lannotia.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards actions to ConfirmationDialog2.onTimeoutCheckToggled.
 */
class ThreeOptionActionForwarder implements ActionListener {
	final ConfirmationDialog2 owner;
	ThreeOptionActionForwarder(ConfirmationDialog2 owner) {
		this.owner = owner;
	}

	public void actionPerformed(ActionEvent e) {
		owner.onTimeoutCheckToggled(e);
	}
}
