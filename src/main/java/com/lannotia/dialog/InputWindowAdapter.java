/*
 * Window listener that passes only the window-closing event of a PassphraseDialog to that dialog's
 * onWindowClosing handler.
 */
package com.lannotia.dialog;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class InputWindowAdapter extends WindowAdapter {

    final PassphraseDialog owner;

    InputWindowAdapter(PassphraseDialog owner) {
        this.owner = owner;
    }

    @Override
    public void windowClosing(WindowEvent evt) {
        owner.onWindowClosing(evt);
    }
}
