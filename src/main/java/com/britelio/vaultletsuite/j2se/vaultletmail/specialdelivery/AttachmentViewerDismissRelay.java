package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

  /**
   * Forwards events to the viewer frame's handleCloseAction, typically wired to its dismiss
   * control.
   */
  class AttachmentViewerDismissRelay implements ActionListener
  {
    final AttachmentViewerFrame target;

    AttachmentViewerDismissRelay(final AttachmentViewerFrame target)
    {this.target = target;}

    public void actionPerformed(ActionEvent event)
    {target.handleCloseAction(event);}
  }
