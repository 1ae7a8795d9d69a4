/*
 * Window listener that forwards only the window-closing event of a TimedConfirmationDialog to its
 * onWindowClosed handler; other window events are ignored.
 */
package com.lannotia.dialog;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ConfirmationWindowAdapter extends WindowAdapter {

    final TimedConfirmationDialog owner;

    ConfirmationWindowAdapter(TimedConfirmationDialog owner) {
        this.owner = owner;
    }

    @Override
    public void windowClosing(WindowEvent evt) {
        owner.onWindowClosed(evt);
    }
}
