package com.lannotia.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Routes ConfirmationDialog3 actions to onNoAction.
 */
class AiActionForwarder implements ActionListener {
	final ConfirmationDialog3 owner;
	AiActionForwarder(ConfirmationDialog3 owner) {
		this.owner = owner;
	}

	public void actionPerformed(ActionEvent e) {
		owner.onNoAction(e);
	}
}
