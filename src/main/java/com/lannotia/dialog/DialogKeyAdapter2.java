package com.lannotia.dialog;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Forwards key presses to the owning ProgressDialog.
 */
class DialogKeyAdapter2 extends KeyAdapter {
    final ProgressDialog dialog;

    DialogKeyAdapter2(ProgressDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void keyPressed(KeyEvent e) {
        this.dialog.handleKey(e);
    }
}
