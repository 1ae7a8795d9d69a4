package com.lannotia.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Sends actions to the owning dialog's handleResponse.
 */
class PassphraseCommandListener implements ActionListener {
	PassphraseCommandListener(PassphraseDialog owner) {
		this.owner = owner;
	}
	public void actionPerformed(ActionEvent e) {
		owner.handleResponse(e);
	}
	final PassphraseDialog owner;
}
