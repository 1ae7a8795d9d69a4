package com.lannotia.vaultletsuite.attachment.editor;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Passes key presses on Remove to the editor, which runs the same removal only when isEnterKey
 * accepts them.
 */
class RemoveKeyListener extends KeyAdapter{
  final AttachmentEditor owner;
  RemoveKeyListener(AttachmentEditor owner){
    this.owner = owner;
  }
  @Override
  public void keyPressed(KeyEvent e) {
    owner.onRemoveKey(e);
  }
}
