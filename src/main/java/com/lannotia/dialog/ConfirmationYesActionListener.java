/*
 * Action listener that hands each action event, unchanged, to handleYesAction on its
 * ConfirmationDialog.
 */
package com.lannotia.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ConfirmationYesActionListener implements ActionListener {
	ConfirmationYesActionListener(ConfirmationDialog owner) {
		this.owner = owner;
	}
	public void actionPerformed(ActionEvent e) {
		owner.handleYesAction(e);
	}
	final ConfirmationDialog owner;
}
