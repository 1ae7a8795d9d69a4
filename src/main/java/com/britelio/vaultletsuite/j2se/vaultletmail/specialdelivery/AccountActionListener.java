package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Routes action events from the components it listens to into the authentication dialog's onAccountChanged.
 */
class AccountActionListener implements ActionListener {
    AuthenticationDialog dialog ;

    AccountActionListener(AuthenticationDialog dialog) {
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent e) {
        this.dialog.onAccountChanged(e);
    }
}
