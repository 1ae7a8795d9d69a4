/*
 * Swing action that dismisses an EscapableDialog when it fires, but only while that dialog's
 * escapeEnabled flag is set.
 */
package com.lannotia.dialog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class CloseAction extends AbstractAction {

    final EscapableDialog dialog;

    public CloseAction(EscapableDialog dialog) {
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent evt) {
        if (dialog.escapeEnabled) {
            dialog.dismiss();
        }
    }
}
