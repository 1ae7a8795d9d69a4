/*
 * Sends Add button clicks to the editor, which opens a multi-select file chooser and appends new
 * non-empty files.
 */
package com.lannotia.vaultletsuite.attachment.editor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AddButtonListener implements ActionListener {
  final AttachmentEditor owner;
  AddButtonListener(AttachmentEditor owner) {
    this.owner = owner;
  }
  public void actionPerformed(ActionEvent e) {
    owner.onAddClicked(e);
  }

}
