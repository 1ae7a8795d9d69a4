/*
 * Forwards each action event, unchanged, to handleAction on the applet stored at construction, so
 * that applet can be any listener's target.
 */
package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AppletEventForwarder implements ActionListener
{
    final SpecialDeliveryLiteJApplet
        applet;
        
    AppletEventForwarder(SpecialDeliveryLiteJApplet applet)
       {
       super();
       this.applet = applet;
       }
        
    public void actionPerformed(ActionEvent evt) { applet.handleAction(evt); }
}
