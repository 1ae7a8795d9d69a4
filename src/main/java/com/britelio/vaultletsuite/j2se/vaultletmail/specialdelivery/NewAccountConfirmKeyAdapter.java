package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Calls the dialog's onConfirmKey on key release, not on key press.
 */
class NewAccountConfirmKeyAdapter extends KeyAdapter {
	NewAccountDialog dialog;

	NewAccountConfirmKeyAdapter(NewAccountDialog dialog) {
		this.dialog = dialog;
	}

	/**
	 * By release time the typed character is already in the field, so its text is current.
	 */
	public void keyReleased(KeyEvent e) {
		dialog.onConfirmKey(e);
	}
}
