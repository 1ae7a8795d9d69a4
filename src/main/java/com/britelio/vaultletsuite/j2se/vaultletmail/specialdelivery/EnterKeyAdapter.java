package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Key listener on the cancel button that forwards key presses to onCancelKey, so pressing Enter
 * there closes the dialog as cancelled.
 */
class EnterKeyAdapter extends KeyAdapter
{
  final AuthenticationDialog dialog;

  EnterKeyAdapter(AuthenticationDialog dialog)
  {
    this.dialog = dialog;
  }

  @Override
  public void keyPressed(KeyEvent evt)
  {
    this.dialog.onCancelKey(evt);
  }
}
