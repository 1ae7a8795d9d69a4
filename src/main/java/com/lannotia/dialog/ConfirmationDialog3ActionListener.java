package com.lannotia.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Sends action events to the owning dialog's onYesAction.
 */
class ConfirmationDialog3ActionListener implements ActionListener {
	ConfirmationDialog3ActionListener(ConfirmationDialog3 owner) {
		this.owner = owner;
	}
	public void actionPerformed(ActionEvent e) {
		owner.onYesAction(e);
	}
	final ConfirmationDialog3 owner;
}
