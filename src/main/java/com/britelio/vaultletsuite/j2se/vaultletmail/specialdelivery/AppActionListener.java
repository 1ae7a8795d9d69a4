/*
 * Adapts Swing action events into a call on the applet held in a final field set at construction;
 * it keeps no other state and adds no logic of its own.
 */
package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards every action event to the applet's onNewMessageAction.
 */
class AppActionListener implements ActionListener {
    final SpecialDeliveryLiteJApplet applet;


    AppActionListener(SpecialDeliveryLiteJApplet applet) {
        this.applet = applet;
    }

    public void actionPerformed(ActionEvent event) {
        applet.onNewMessageAction(event);
    }
}
