package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards action events to a second applet handler, separate from onAction.
 */
class AppCommandListener implements ActionListener {
    final SpecialDeliveryLiteJApplet applet;


    AppCommandListener(SpecialDeliveryLiteJApplet applet) {
        this.applet = applet;
    }

    public void actionPerformed(ActionEvent event) {
        SpecialDeliveryLiteJApplet.access$2700(applet, event);
    }
}
