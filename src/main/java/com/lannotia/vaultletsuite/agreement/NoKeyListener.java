/*
 * Passes each key press on the No button to rejectOnKey, which refuses and closes only on Enter.
 */
package com.lannotia.vaultletsuite.agreement;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class NoKeyListener extends KeyAdapter {
    final AgreementDialog dialog;
    
    NoKeyListener (AgreementDialog dialog) {
        this.dialog = dialog;
    }
    
    public void keyPressed (KeyEvent evt) {
        dialog.rejectOnKey(evt);
    }
}
