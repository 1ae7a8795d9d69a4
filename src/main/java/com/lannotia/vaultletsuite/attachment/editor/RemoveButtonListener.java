package com.lannotia.vaultletsuite.attachment.editor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Sends Remove clicks to the editor, which deletes the selected entry, then selects the last
 * remaining one or disables Remove.
 */
class RemoveButtonListener implements ActionListener {
  final AttachmentEditor owner;
  RemoveButtonListener(AttachmentEditor owner) {
    this.owner = owner;
  }
  public void actionPerformed(ActionEvent e) {
    owner.onRemoveClicked(e);
  }
}
