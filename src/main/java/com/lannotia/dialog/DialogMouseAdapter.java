/*
 * Mouse listener for a LinkConfirmationDialog that forwards clicks, pointer entry and pointer exit
 * to onLinkClick, onMouseEnter and onMouseExit; presses, releases and drags are ignored.
 */
package com.lannotia.dialog;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class DialogMouseAdapter extends MouseAdapter {

    final LinkConfirmationDialog dialog;

    DialogMouseAdapter(LinkConfirmationDialog dialog) {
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
