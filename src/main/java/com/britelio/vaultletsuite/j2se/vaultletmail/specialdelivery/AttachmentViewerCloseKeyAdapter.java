package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Passes each key press in the viewer on to the frame's handleCloseKey.
 */
class AttachmentViewerCloseKeyAdapter extends KeyAdapter {
    AttachmentViewerFrame frame;

    AttachmentViewerCloseKeyAdapter(AttachmentViewerFrame frame) {
        this.frame = frame;
    }

    /**
     * Every key press goes to the frame; handleCloseKey decides which keys matter.
     */
    public void keyPressed(KeyEvent e) {
        frame.handleCloseKey(e);
    }
}
