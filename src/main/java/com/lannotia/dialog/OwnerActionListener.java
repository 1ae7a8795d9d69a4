package com.lannotia.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Passes action events on to the owning TimedMessageDialog's onCancel.
 */
class OwnerActionListener implements ActionListener {
    final TimedMessageDialog owner;

    OwnerActionListener(TimedMessageDialog owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent actionEvent) {
        owner.onCancel(actionEvent);
    }
}
