/*
 * Relays each action event, unchanged, to the TimedConfirmationDialog passed to the constructor,
 * so all handling stays in the dialog.
 */
package com.lannotia.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards actions to TimedConfirmationDialog.onTimeoutCheckToggled.
 */
class TimeoutCheckBoxListener implements ActionListener {
	final TimedConfirmationDialog owner;
	TimeoutCheckBoxListener(TimedConfirmationDialog owner) {
		this.owner = owner;
	}

	public void actionPerformed(ActionEvent e) {
		owner.onTimeoutCheckToggled(e);
	}
}
