package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Every action event is treated as a click on the login dialog's cancel button.
 */
class LoginActionListener implements ActionListener {
  AuthenticationDialog dialog;

  LoginActionListener(AuthenticationDialog dialog) {
    this.dialog = dialog;
  }

  public void actionPerformed(ActionEvent e) {
    this.dialog.onCancelClicked(e);
  }
}
