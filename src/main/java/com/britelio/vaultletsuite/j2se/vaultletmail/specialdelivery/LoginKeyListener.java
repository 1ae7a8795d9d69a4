package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Passes each key press on to the login dialog's handleKeyPress.
 */
class LoginKeyListener extends KeyAdapter {
  LoginDialog dialog;

  LoginKeyListener(LoginDialog dialog) {
    this.dialog = dialog;
  }

  public void keyPressed(KeyEvent e) {
    this.dialog.handleKeyPress(e);
  }
}
