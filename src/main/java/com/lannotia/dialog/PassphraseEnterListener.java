package com.lannotia.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Sends the passphrase field's Enter action to the owning dialog's onPassphraseEntered, which accepts the input.
 */
class PassphraseEnterListener implements ActionListener {
	PassphraseEnterListener(PassphraseDialog owner) {
		this.owner = owner;
	}
	/**
	 * Each action event is forwarded unchanged; onPassphraseEntered decides how the input is
	 * accepted.
	 */
	public void actionPerformed(ActionEvent e) {
		owner.onPassphraseEntered(e);
	}
	final PassphraseDialog owner;
}
