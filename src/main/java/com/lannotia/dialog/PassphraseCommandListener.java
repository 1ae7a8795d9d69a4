package com.lannotia.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Sends the okay button's action to the owning dialog's onOkayClicked, which accepts the input.
 */
class PassphraseCommandListener implements ActionListener {
	PassphraseCommandListener(PassphraseDialog owner) {
		this.owner = owner;
	}
	public void actionPerformed(ActionEvent e) {
		owner.onOkayClicked(e);
	}
	final PassphraseDialog owner;
}
