package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Passes each key press on to the authentication dialog's onLoginKey.
 */
class LoginKeyListener extends KeyAdapter {
  AuthenticationDialog dialog;

  LoginKeyListener(AuthenticationDialog dialog) {
    this.dialog = dialog;
  }

  public void keyPressed(KeyEvent e) {
    this.dialog.onLoginKey(e);
  }
}
