/*
 * Key listener that forwards every key press, unfiltered, to the PassphraseDialog's onCancelKey
 * method.
 */
package com.lannotia.dialog;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class InputKeyAdapter extends KeyAdapter {

    final PassphraseDialog owner;

    InputKeyAdapter(PassphraseDialog owner) {
        this.owner = owner;
    }

    @Override
    public void keyPressed(KeyEvent evt) {
        owner.onCancelKey(evt);
    }
}
