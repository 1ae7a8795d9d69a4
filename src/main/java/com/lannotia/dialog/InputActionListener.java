package com.lannotia.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Passes the cancel button's action to the passphrase dialog's onCancelClicked, which dismisses it.
 */
class InputActionListener implements ActionListener {

    final PassphraseDialog owner;

    InputActionListener(PassphraseDialog owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent evt) {
        owner.onCancelClicked(evt);
    }
}
