package com.lannotia.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Sends actions to ProgressDialog.hideProgressDialog.
 */
class HideActionForwarder implements ActionListener {
	final ProgressDialog owner;
	HideActionForwarder(ProgressDialog owner) {
		this.owner = owner;
	}

	public void actionPerformed(ActionEvent e) {
		owner.hideProgressDialog(e);
	}
}
