package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Routes action events from the components it listens to into the new account dialog's
 * onPassphraseEntered.
 */
class NewAccountDialogActionListener implements ActionListener {
    NewAccountDialog dialog;

    NewAccountDialogActionListener(NewAccountDialog dialog) {
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent e) {
        dialog.onPassphraseEntered(e);
    }
}
