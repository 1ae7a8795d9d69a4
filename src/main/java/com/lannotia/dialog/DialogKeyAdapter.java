/*
 * Key listener that passes every key press, unfiltered, to the owning ConfirmationDialog's
 * handleYesKey method.
 */
package com.lannotia.dialog;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class DialogKeyAdapter extends KeyAdapter {

    final ConfirmationDialog owner;

    DialogKeyAdapter(ConfirmationDialog owner) {
        this.owner = owner;
    }

    @Override
    public void keyPressed(KeyEvent evt) {
        owner.handleYesKey(evt);
    }
}
