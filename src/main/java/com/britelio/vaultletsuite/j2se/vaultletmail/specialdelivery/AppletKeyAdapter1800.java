package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Forwards every key press in the component it is attached to to the applet's handleKeyInput1800.
 */
class AppletKeyAdapter1800 extends java.awt.event.KeyAdapter {
	SpecialDeliveryLiteJApplet applet;

	AppletKeyAdapter1800(SpecialDeliveryLiteJApplet applet) {
		this.applet = applet;
	}

	public void keyPressed(KeyEvent e) {
		applet.handleKeyInput1800(e);
	}
}
