/*
 * Relays action events to a static handler on the applet class, passing the stored applet along
 * with the event; the listener holds only that one reference.
 */
package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the open-clipboard item's actions to the applet's handleOpenClipboard.
 */
class AppCommandListener implements ActionListener {
    final SpecialDeliveryLiteJApplet applet;


    AppCommandListener(SpecialDeliveryLiteJApplet applet) {
        this.applet = applet;
    }

    public void actionPerformed(ActionEvent event) {
        SpecialDeliveryLiteJApplet.handleOpenClipboard(applet, event);
    }
}
