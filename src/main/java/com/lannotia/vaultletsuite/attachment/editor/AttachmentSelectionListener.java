/*
 * Relays each selection change on the attachment list to the editor's onSelectionChanged, passing
 * the ListSelectionEvent through unchanged.
 */
package com.lannotia.vaultletsuite.attachment.editor;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class AttachmentSelectionListener implements ListSelectionListener {
  final AttachmentEditor owner;

  AttachmentSelectionListener(AttachmentEditor owner) {
    this.owner = owner;
  }

  public void valueChanged(ListSelectionEvent e) {
    owner.onSelectionChanged(e);
  }
}
