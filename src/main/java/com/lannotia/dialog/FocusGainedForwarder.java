/*
 * Focus listener holding one TimedConfirmationDialog that passes each focus-gained event to it
 * unchanged; focus-lost events fall to FocusAdapter's empty default.
 */
package com.lannotia.dialog;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 * Forwards focus gains to TimedConfirmationDialog.onYesFocus.
 */
class FocusGainedForwarder extends FocusAdapter {
	final TimedConfirmationDialog owner;
	FocusGainedForwarder(TimedConfirmationDialog owner) {
		this.owner = owner;
	}

	@Override
	public void focusGained(FocusEvent e) {
		owner.onYesFocus(e);
	}
}
