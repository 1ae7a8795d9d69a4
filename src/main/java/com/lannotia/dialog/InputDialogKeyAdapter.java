package com.lannotia.dialog;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Passes key presses on the dialog itself to the passphrase dialog's onDialogKey.
 */
class InputDialogKeyAdapter extends KeyAdapter {

    final PassphraseDialog owner;

    InputDialogKeyAdapter(PassphraseDialog owner) {
        this.owner = owner;
    }

    @Override
    public void keyPressed(KeyEvent evt) {
        owner.onDialogKey(evt);
    }
}
