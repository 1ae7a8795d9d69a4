/*
 * Sends Cancel button clicks to the editor, which calls closeDialog(true), as window closing and
 * dismiss also do.
 */
package com.lannotia.vaultletsuite.attachment.editor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CancelButtonListener implements ActionListener {
  final AttachmentEditor owner;
  CancelButtonListener(AttachmentEditor owner) {
    this.owner = owner;
  }
  public void actionPerformed(ActionEvent e) {
    owner.onCancelClicked(e);
  }
}
