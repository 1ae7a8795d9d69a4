package com.lannotia.dialog;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Forwards key presses to the owning TextEntryDialog.
 */
class ComponentKeyAdapter extends KeyAdapter {
    final TextEntryDialog owner;

    ComponentKeyAdapter(TextEntryDialog owner) {
        this.owner = owner;
    }

    @Override
    public void keyPressed(KeyEvent event) {
        this.owner.onKeyPressed(event);
    }
}
