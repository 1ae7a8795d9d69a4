/*
 * Forwards each action event it receives straight to the applet's handleAction, keeping no state
 * beyond the applet it was built with.
 */
package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

class AppletActionHandler implements java.awt.event.ActionListener{
    
    final SpecialDeliveryLiteJApplet applet;
    
    AppletActionHandler(SpecialDeliveryLiteJApplet applet){
        this.applet = applet;
    }
    
    /**
     * Invoked when an action occurs.
     */ 
    public void actionPerformed(java.awt.event.ActionEvent e) {
        applet.handleAction(e);
    }
}
