package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Forwards every key press in the component it is attached to to the applet's handleDecryptButtonKey.
 */
class DecryptButtonKeyAdapter extends java.awt.event.KeyAdapter {
	SpecialDeliveryLiteJApplet applet;

	DecryptButtonKeyAdapter(SpecialDeliveryLiteJApplet applet) {
		this.applet = applet;
	}

	/**
	 * On Enter the open button is clicked, but only while it is enabled.
	 */
	public void keyPressed(KeyEvent e) {
		applet.handleDecryptButtonKey(e);
	}
}
