/*
 * Relays windowClosed, which fires after the window is disposed, to the progress dialog's
 * handleWindow; other window events are ignored.
 */
package com.lannotia.dialog;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowClosedAdapter extends WindowAdapter {
    final ProgressDialog dialog;

    WindowClosedAdapter(ProgressDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void windowClosed(WindowEvent e) {
        this.dialog.handleWindow(e);
    }
}
