package com.lannotia.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Sends action events to the owning dialog's onTimeoutToggle.
 */
class TimeoutToggleListener implements ActionListener {
	TimeoutToggleListener(TimedMessageDialog owner) {
		this.owner = owner;
	}
	/**
	 * Called on every toggle; the dialog acts only when the box is unticked.
	 */
	public void actionPerformed(ActionEvent e) {
		owner.onTimeoutToggle(e);
	}
	final TimedMessageDialog owner;
}
