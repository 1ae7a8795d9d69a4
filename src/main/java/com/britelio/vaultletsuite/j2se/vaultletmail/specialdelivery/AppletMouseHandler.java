package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

/**
 * Sends every mouse click on a link component to the applet, which decides what to open.
 */
class AppletMouseHandler extends java.awt.event.MouseAdapter{
    
    final SpecialDeliveryLiteJApplet applet;
    
    AppletMouseHandler(SpecialDeliveryLiteJApplet applet){
        this.applet = applet;
    }
    
    /**
     * Invoked when the mouse button has been clicked (pressed and released) on a component.
     */ 
    public void mouseClicked(java.awt.event.MouseEvent e) {
        applet.handleLinkOpen(e);
    }
}
