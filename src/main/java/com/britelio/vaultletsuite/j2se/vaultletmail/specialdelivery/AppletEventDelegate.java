/*
 * Adapts the applet's password-reset display to ActionListener; the constructor stores the applet,
 * and each event reaches showPasswordReset with the original ActionEvent.
 */
package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Sends action events on to the applet's showPasswordReset.
 */
class AppletEventDelegate implements ActionListener
{
    final SpecialDeliveryLiteJApplet
        applet;
        
    AppletEventDelegate(SpecialDeliveryLiteJApplet applet)
       {
       super();
       this.applet = applet;
       }
        
    public void actionPerformed(ActionEvent evt) { applet.showPasswordReset(evt); } 
}
