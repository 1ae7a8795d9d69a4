package com.lannotia.vaultletsuite.agreement;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Forwards key presses on the Yes button; only Enter is acted on by the dialog.
 */
class YesKeyListener extends KeyAdapter {
    final AgreementDialog dialog;
    
    YesKeyListener (AgreementDialog dialog) {
        this.dialog = dialog;
    }
    
    public void keyPressed (KeyEvent evt) {
        dialog.acceptOnKey(evt);
    }
}
