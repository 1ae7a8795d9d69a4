package com.lannotia.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Sends action events to the owning dialog's handleAction.
 */
class TextEntryActionListener implements ActionListener {
	TextEntryActionListener(TextEntryDialog owner) {
		this.owner = owner;
	}
	public void actionPerformed(ActionEvent e) {
		owner.handleAction(e);
	}
	final TextEntryDialog owner;
}
