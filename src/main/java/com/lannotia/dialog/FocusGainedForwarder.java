package com.lannotia.dialog;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 * Forwards focus gains to ConfirmationDialog2.onYesFocus.
 */
class FocusGainedForwarder extends FocusAdapter {
	final ConfirmationDialog2 owner;
	FocusGainedForwarder(ConfirmationDialog2 owner) {
		this.owner = owner;
	}

	@Override
	public void focusGained(FocusEvent e) {
		owner.onYesFocus(e);
	}
}
