/*
 * Privileged action whose only effect is setting the applet's decrypting flag to true; run always
 * returns null.
 */
package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

import java.security.PrivilegedAction;

class EnableDecryptingAction implements PrivilegedAction {
	SpecialDeliveryLiteJApplet applet = null;

	EnableDecryptingAction(SpecialDeliveryLiteJApplet applet) {
		this.applet = applet;
	}

	public Object run() {
		applet.decrypting = true;
		return null;
	}
}
