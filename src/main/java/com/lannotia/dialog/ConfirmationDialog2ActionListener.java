package com.lannotia.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ConfirmationDialog2ActionListener implements ActionListener {
	ConfirmationDialog2ActionListener(ConfirmationDialog2 owner) {
		this.owner = owner;
	}
	public void actionPerformed(ActionEvent e) {
		owner.onYesAction(e);
	}
	final ConfirmationDialog2 owner;
}
