package com.lannotia.vaultletsuite.attachment.editor;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Sends key presses in the attachment list to the editor, which, when isEnterKey accepts them,
 * focuses OK, or Cancel while OK is disabled.
 */
class ListKeyListener extends KeyAdapter{
  final AttachmentEditor owner;
  ListKeyListener(AttachmentEditor owner){
    this.owner = owner;
  }
  @Override
  public void keyPressed(KeyEvent e){
    owner.focusOkOrCancel(e);
  }
}
