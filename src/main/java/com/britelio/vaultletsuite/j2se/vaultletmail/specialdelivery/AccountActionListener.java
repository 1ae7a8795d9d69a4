package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Routes action events from the components it listens to into the login dialog's handleAction.
 */
class AccountActionListener implements ActionListener {
    LoginDialog dialog ;

    AccountActionListener(LoginDialog dialog) {
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent e) {
        this.dialog.handleAction(e);
    }
}
