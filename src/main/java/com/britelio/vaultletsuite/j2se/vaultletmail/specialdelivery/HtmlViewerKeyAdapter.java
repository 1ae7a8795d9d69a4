package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Passes each key press on to the HTML viewer dialog's handleKeyPress.
 */
class HtmlViewerKeyAdapter extends KeyAdapter {
    HtmlViewerDialog dialog;

    HtmlViewerKeyAdapter(HtmlViewerDialog dialog) {
        this.dialog = dialog;
    }

    public void keyPressed(KeyEvent e) {
        dialog.handleKeyPress(e);
    }
}
