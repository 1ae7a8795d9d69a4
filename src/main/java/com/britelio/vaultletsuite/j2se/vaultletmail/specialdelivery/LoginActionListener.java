package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the login button's actions to the authentication dialog.
 */
class LoginActionListener implements ActionListener {
  AuthenticationDialog dialog;

  LoginActionListener(AuthenticationDialog dialog) {
    this.dialog = dialog;
  }

  public void actionPerformed(ActionEvent e) {
    this.dialog.onLoginClicked(e);
  }
}
