/*
 * Passes key presses on the Add button to the editor, which opens the chooser only when isEnterKey
 * accepts them.
 */
package com.lannotia.vaultletsuite.attachment.editor;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class AddKeyListener extends KeyAdapter{
  final AttachmentEditor owner;
  AddKeyListener(AttachmentEditor owner){
    this.owner = owner;
  }
  @Override
  public void keyPressed(KeyEvent e) {
    owner.onAddKey(e);
  }
}
