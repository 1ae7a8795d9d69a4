/*
 * Action listener that hands each action event, unchanged, to handleNoAction on its
 * ConfirmationDialog.
 */
package com.lannotia.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ConfirmationNoActionListener implements ActionListener {
	ConfirmationNoActionListener(ConfirmationDialog owner) {
		this.owner = owner;
	}
	public void actionPerformed(ActionEvent e) {
		owner.handleNoAction(e);
	}
	final ConfirmationDialog owner;
}
