package com.lannotia.vaultletsuite.attachment.editor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Sends OK button clicks to the editor, which calls closeDialog(false); OK stays disabled while
 * the list is empty.
 */
class OkButtonListener implements ActionListener {
    final AttachmentEditor owner;
    OkButtonListener(AttachmentEditor owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e) {
        owner.onOkClicked(e);
    }
}
