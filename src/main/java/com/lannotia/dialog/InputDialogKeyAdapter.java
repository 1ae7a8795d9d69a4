package com.lannotia.dialog;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Passes key presses to the alternate okay-key handler of the passphrase dialog.
 */
class InputDialogKeyAdapter extends KeyAdapter {

    final PassphraseDialog owner;

    InputDialogKeyAdapter(PassphraseDialog owner) {
        this.owner = owner;
    }

    @Override
    public void keyPressed(KeyEvent evt) {
        owner.onOkayKeyAlt(evt);
    }
}
