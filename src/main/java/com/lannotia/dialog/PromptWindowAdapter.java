/*
 * Window listener that routes a ConfirmationDialog's window-closing event to its
 * handleWindowClosing method; all other window events are no-ops.
 */
package com.lannotia.dialog;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class PromptWindowAdapter extends WindowAdapter {

    final ConfirmationDialog owner;

    PromptWindowAdapter(ConfirmationDialog owner) {
        this.owner = owner;
    }

    @Override
    public void windowClosing(WindowEvent evt) {
        owner.handleWindowClosing(evt);
    }
}
