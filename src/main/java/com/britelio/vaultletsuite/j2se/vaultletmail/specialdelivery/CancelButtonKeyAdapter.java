package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Forwards every key press in the component it is attached to to the applet's handleCancelButtonKey.
 */
class CancelButtonKeyAdapter extends java.awt.event.KeyAdapter {
    SpecialDeliveryLiteJApplet applet;

    CancelButtonKeyAdapter(SpecialDeliveryLiteJApplet applet) {
        this.applet = applet;
    }

    /**
     * handleCancelButtonKey clicks the cancel button on Enter, and only while that button is
     * enabled.
     */
    public void keyPressed(KeyEvent e) {
        applet.handleCancelButtonKey(e);
    }
}
