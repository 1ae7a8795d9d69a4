/*
 * Key listener that hands every key press to the LinkConfirmationDialog's onYesKey method, with no
 * key filtering of its own.
 */
package com.lannotia.dialog;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class TextPromptKeyAdapter extends KeyAdapter {

    final LinkConfirmationDialog dialog;

    TextPromptKeyAdapter(LinkConfirmationDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void keyPressed(KeyEvent evt) {
        dialog.onYesKey(evt);
    }
}
