package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

  /**
   * Forwards every action event to the attachment viewer frame's handleToggleAction.
   */
  class AttachmentViewerActionRelay implements ActionListener
  {
    final AttachmentViewerFrame target;

    AttachmentViewerActionRelay(final AttachmentViewerFrame target)
    {this.target = target;}

    public void actionPerformed(ActionEvent event)
    {target.handleToggleAction(event);}
  }
