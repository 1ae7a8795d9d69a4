package com.lannotia.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Sends action events to the owning dialog's onTimeoutToggle.
 */
class TextEntryActionListener implements ActionListener {
	TextEntryActionListener(TextEntryDialog owner) {
		this.owner = owner;
	}
	public void actionPerformed(ActionEvent e) {
		owner.onTimeoutToggle(e);
	}
	final TextEntryDialog owner;
}
