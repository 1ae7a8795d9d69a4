package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Routes action events from the components it listens to into the applet's handleReportAction.
 */
class AppletBridgeActionListener implements ActionListener {
    SpecialDeliveryLiteJApplet applet = null;

    AppletBridgeActionListener(SpecialDeliveryLiteJApplet applet) {
        this.applet = applet;
    }

    public void actionPerformed(ActionEvent e) {
        applet.handleReportAction(e);
    }
}
