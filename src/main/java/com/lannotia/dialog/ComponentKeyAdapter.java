/*
 * Relays each keyPressed event unchanged to the dialog's onKeyPressed; released and typed keys
 * keep KeyAdapter's empty handlers.
 */
package com.lannotia.dialog;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Forwards key presses to the owning TimedMessageDialog.
 */
class ComponentKeyAdapter extends KeyAdapter {
    final TimedMessageDialog owner;

    ComponentKeyAdapter(TimedMessageDialog owner) {
        this.owner = owner;
    }

    @Override
    public void keyPressed(KeyEvent event) {
        this.owner.onKeyPressed(event);
    }
}
