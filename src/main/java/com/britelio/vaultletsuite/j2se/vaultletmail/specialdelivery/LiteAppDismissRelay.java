/*
 * ActionListener adapter that passes each action event, unchanged, to the lite applet's
 * handleDismiss method, using the target fixed at construction.
 */
package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

  class LiteAppDismissRelay implements ActionListener
  {
    final SpecialDeliveryLiteJApplet target;

    LiteAppDismissRelay(final SpecialDeliveryLiteJApplet target)
    {this.target = target;}

    public void actionPerformed(ActionEvent event)
    {target.handleDismiss(event);}
  }
