package com.lannotia.vaultletsuite.attachment.editor;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Passes key presses on OK to the editor, which calls closeDialog(false) only when isEnterKey
 * accepts them.
 */
class OkKeyListener extends KeyAdapter{
  final AttachmentEditor owner;
  OkKeyListener(AttachmentEditor owner){
    this.owner = owner;
  }
  @Override
  public void keyPressed(KeyEvent e) {
      owner.onOkKey(e);
    }
}
