package com.lannotia.vaultletsuite.attachment.editor;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Needed because the dialog uses DO_NOTHING_ON_CLOSE: each window-close request goes to the
 * editor, which calls closeDialog(true) like Cancel.
 */
class WindowCloseListener extends WindowAdapter {
  final AttachmentEditor owner;
  WindowCloseListener(AttachmentEditor owner){
    this.owner = owner;
  }
  @Override
  public void windowClosing(WindowEvent e){
    owner.onWindowClosing(e);
  }
}
