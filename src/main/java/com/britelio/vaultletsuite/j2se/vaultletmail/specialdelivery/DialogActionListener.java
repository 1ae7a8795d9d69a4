/*
 * Forwards each action event to the authentication dialog's passphrase-entered handler, holding
 * only the dialog reference given at construction.
 */
package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogActionListener implements ActionListener {
    final AuthenticationDialog dialog;


    DialogActionListener(AuthenticationDialog dialog) {
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent event) {
        dialog.onPassphraseEntered(event);
    }
}
