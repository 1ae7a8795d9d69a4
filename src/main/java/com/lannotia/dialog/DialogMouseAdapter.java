package com.lannotia.dialog;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Forwards clicks and hover enter and exit on the message to the dialog's link handlers.
 */
class DialogMouseAdapter extends MouseAdapter {

    final ConfirmationDialog3 dialog;

    DialogMouseAdapter(ConfirmationDialog3 dialog) {
        this.dialog = dialog;
    }

    @Override
    public void mouseClicked(MouseEvent evt) {
        dialog.onLinkClick(evt);
    }

    @Override
    public void mouseEntered(MouseEvent evt) {
        dialog.onMouseEnter(evt);
    }

    @Override
    public void mouseExited(MouseEvent evt) {
        dialog.onMouseExit(evt);
    }
}
