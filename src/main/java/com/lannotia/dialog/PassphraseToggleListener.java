package com.lannotia.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Sends the passphrase field's Enter action to the owning dialog's onCancelAction, which accepts the input.
 */
class PassphraseToggleListener implements ActionListener {
	PassphraseToggleListener(PassphraseDialog owner) {
		this.owner = owner;
	}
	public void actionPerformed(ActionEvent e) {
		owner.onCancelAction(e);
	}
	final PassphraseDialog owner;
}
