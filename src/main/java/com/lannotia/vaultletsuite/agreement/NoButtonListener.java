/*
 * Forwards a click on the No button to the dialog's rejectOnClick, which clears accepted and
 * closes the dialog.
 */
package com.lannotia.vaultletsuite.agreement;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class NoButtonListener implements ActionListener {
    final AgreementDialog dialog;
    
    NoButtonListener (AgreementDialog dialog) {
        this.dialog = dialog;
    }
    
    public void actionPerformed (ActionEvent evt) {
        dialog.rejectOnClick(evt);
    }
}
