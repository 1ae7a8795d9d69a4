/*
 * Action listener bound to one ProgressDialog at construction; every action event it receives goes
 * unchanged to that dialog's handler.
 */
package com.lannotia.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Sends actions to ProgressDialog.handleAction.
 */
class HideActionForwarder implements ActionListener {
	final ProgressDialog owner;
	HideActionForwarder(ProgressDialog owner) {
		this.owner = owner;
	}

	public void actionPerformed(ActionEvent e) {
		owner.handleAction(e);
	}
}
