/*
 * Focus listener that passes each focus gain on its component to onNoFocus of its
 * TimedConfirmationDialog.
 */
package com.lannotia.dialog;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class TimedNoFocusAdapter extends FocusAdapter {
	TimedNoFocusAdapter(TimedConfirmationDialog owner) {
		this.owner = owner;
	}
	public void focusGained(FocusEvent e) {
		owner.onNoFocus(e);
	}
	final TimedConfirmationDialog owner;
}
