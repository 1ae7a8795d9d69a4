/*
 * Routes component move and resize notifications to two static handlers on the applet class,
 * passing the stored applet with each event; the other ComponentAdapter callbacks keep their empty
 * defaults.
 */
package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class AppComponentResizeAdapter extends ComponentAdapter {
    final SpecialDeliveryLiteJApplet applet;


    AppComponentResizeAdapter(SpecialDeliveryLiteJApplet applet) {
        super();
        this.applet = applet;
    }

    @Override
    public void componentMoved(ComponentEvent e) {
        SpecialDeliveryLiteJApplet.handleMove(applet, e);
    }

    @Override
    public void componentResized(ComponentEvent e) {
        SpecialDeliveryLiteJApplet.handleResize(applet, e);
    }
}
