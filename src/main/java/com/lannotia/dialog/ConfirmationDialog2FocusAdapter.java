package com.lannotia.dialog;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class ConfirmationDialog2FocusAdapter extends FocusAdapter {
	ConfirmationDialog2FocusAdapter(ConfirmationDialog2 owner) {
		this.owner = owner;
	}
	public void focusGained(FocusEvent e) {
		owner.onNoFocus(e);
	}
	final ConfirmationDialog2 owner;
}
