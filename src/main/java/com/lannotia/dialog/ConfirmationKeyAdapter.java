package com.lannotia.dialog;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Passes every key press to the passphrase dialog's cancel-key handler.
 */
class ConfirmationKeyAdapter extends KeyAdapter {

    final PassphraseDialog owner;

    ConfirmationKeyAdapter(PassphraseDialog owner) {
        this.owner = owner;
    }

    @Override
    public void keyPressed(KeyEvent evt) {
        owner.onCancelKey(evt);
    }
}
