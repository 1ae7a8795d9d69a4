/*
 * Key listener that forwards every key press, unfiltered, to the owning ConfirmationDialog's
 * handleNoKey method.
 */
package com.lannotia.dialog;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class PromptKeyAdapter extends KeyAdapter {

    final ConfirmationDialog owner;

    PromptKeyAdapter(ConfirmationDialog owner) {
        this.owner = owner;
    }

    @Override
    public void keyPressed(KeyEvent evt) {
        owner.handleNoKey(evt);
    }
}
