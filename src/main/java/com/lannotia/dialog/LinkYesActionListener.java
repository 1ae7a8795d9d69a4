package com.lannotia.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Sends action events to the owning dialog's onYesAction.
 */
class LinkYesActionListener implements ActionListener {
	LinkYesActionListener(LinkConfirmationDialog owner) {
		this.owner = owner;
	}
	/**
	 * Any activation of the yes button, by click or mnemonic, closes with result 1.
	 */
	public void actionPerformed(ActionEvent e) {
		owner.onYesAction(e);
	}
	final LinkConfirmationDialog owner;
}
