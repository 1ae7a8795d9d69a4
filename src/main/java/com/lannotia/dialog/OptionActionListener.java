/*
 * Action listener that forwards each action event it receives, unchanged, to the
 * AnimatedProgressDialog's handleCancelAction method.
 */
package com.lannotia.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class OptionActionListener implements ActionListener {

    final AnimatedProgressDialog owner;

    OptionActionListener(AnimatedProgressDialog owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent evt) {
        owner.handleCancelAction(evt);
    }
}
