/*
 * Key listener that passes every key press to the PassphraseDialog's onOkayKey method, handing
 * over the raw event for it to inspect.
 */
package com.lannotia.dialog;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class PassphraseOkayKeyAdapter extends KeyAdapter {

    final PassphraseDialog owner;

    PassphraseOkayKeyAdapter(PassphraseDialog owner) {
        this.owner = owner;
    }

    @Override
    public void keyPressed(KeyEvent evt) {
        owner.onOkayKey(evt);
    }
}
