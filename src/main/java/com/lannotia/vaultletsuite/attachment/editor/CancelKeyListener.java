package com.lannotia.vaultletsuite.attachment.editor;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Forwards key presses on the Cancel button to the editor's onCancelKey.
 */
class CancelKeyListener extends KeyAdapter{
  final AttachmentEditor owner;
  CancelKeyListener(AttachmentEditor owner){
    this.owner = owner;
  }
  @Override
  public void keyPressed(KeyEvent e) {
    owner.onCancelKey(e);
  }
}
