/*
 * Action listener that hands each action event, unchanged, to onYesAction on its
 * TimedConfirmationDialog.
 */
package com.lannotia.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class TimedYesActionListener implements ActionListener {
	TimedYesActionListener(TimedConfirmationDialog owner) {
		this.owner = owner;
	}
	public void actionPerformed(ActionEvent e) {
		owner.onYesAction(e);
	}
	final TimedConfirmationDialog owner;
}
