package com.lannotia.vaultletsuite.agreement;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Routes a click on the Yes button to the dialog, which records acceptance and closes.
 */
class YesButtonListener implements ActionListener {
    final AgreementDialog dialog;
    
    YesButtonListener (AgreementDialog dialog) {
        this.dialog = dialog;
    }
    
    public void actionPerformed (ActionEvent evt) {
        dialog.acceptOnClick(evt);
    }
}
