/*
 * Relays each key press from the component it listens on to ProgressDialog.handleKey; other key
 * events do nothing.
 */
package com.lannotia.dialog;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class ProgressKeyAdapter extends KeyAdapter {
    final ProgressDialog dialog;

    ProgressKeyAdapter(ProgressDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void keyPressed(KeyEvent e) {
        this.dialog.handleKey(e);
    }
}
