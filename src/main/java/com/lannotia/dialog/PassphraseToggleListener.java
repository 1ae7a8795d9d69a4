package com.lannotia.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Sends toggle actions to the owning dialog's handleToggle.
 */
class PassphraseToggleListener implements ActionListener {
	PassphraseToggleListener(PassphraseDialog owner) {
		this.owner = owner;
	}
	public void actionPerformed(ActionEvent e) {
		owner.handleToggle(e);
	}
	final PassphraseDialog owner;
}
