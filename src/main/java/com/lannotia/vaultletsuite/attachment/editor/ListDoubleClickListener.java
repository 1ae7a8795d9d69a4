package com.lannotia.vaultletsuite.attachment.editor;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/** Lets a double-click on the list open the chooser for adding attachments. **/
class ListDoubleClickListener extends MouseAdapter{
  final AttachmentEditor owner;
  ListDoubleClickListener(AttachmentEditor owner){
    this.owner = owner;
  }
  @Override
  public void mouseClicked(MouseEvent evt) {
    // Single clicks are left alone so they only change the selection; only a count of exactly two
    // opens the chooser.
    if(evt.getClickCount() == 2)
      owner.chooseAttachments();
  }
}
