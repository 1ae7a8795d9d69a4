package com.lannotia.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Passes action events on to the owning TextEntryDialog's onCancel.
 */
class OwnerActionListener implements ActionListener {
    final TextEntryDialog owner;

    OwnerActionListener(TextEntryDialog owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent actionEvent) {
        owner.onCancel(actionEvent);
    }
}
