/*
 * Window listener that forwards a LinkConfirmationDialog's closing event to onWindowClosing;
 * opening, activation and other window events are ignored.
 */
package com.lannotia.dialog;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class TextPromptWindowAdapter extends WindowAdapter {

    final LinkConfirmationDialog dialog;

    TextPromptWindowAdapter(LinkConfirmationDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void windowClosing(WindowEvent evt) {
        dialog.onWindowClosing(evt);
    }
}
