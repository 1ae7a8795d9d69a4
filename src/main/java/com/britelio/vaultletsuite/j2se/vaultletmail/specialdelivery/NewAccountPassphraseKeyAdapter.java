package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Calls the dialog's onPassphraseKey on key release, not on key press.
 */
class NewAccountPassphraseKeyAdapter extends KeyAdapter {
  NewAccountDialog dialog;

  NewAccountPassphraseKeyAdapter(NewAccountDialog dialog) {
    this.dialog = dialog;
  }

  /**
   * On release the field already holds the typed character, so onPassphraseKey sees the current
   * text.
   */
  public void keyReleased(KeyEvent e) {
    dialog.onPassphraseKey(e);
  }
}
