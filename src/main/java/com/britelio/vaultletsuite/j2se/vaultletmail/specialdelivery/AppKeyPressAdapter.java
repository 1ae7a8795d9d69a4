/*
 * Sends each key-press event to the applet class's static subject-key handler together with the
 * stored applet; key-released and key-typed events are ignored.
 */
package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class AppKeyPressAdapter extends KeyAdapter {
    final SpecialDeliveryLiteJApplet applet;


    AppKeyPressAdapter(SpecialDeliveryLiteJApplet applet) {
        super();
        this.applet = applet;
    }

    @Override
    public void keyPressed(KeyEvent event) {
        SpecialDeliveryLiteJApplet.handleSubjectKey(applet, event);
    }
}
