/*
 * ActionListener adapter that passes each action event, unchanged, to the lite applet's
 * handleNewAccountAction method; the target applet is fixed when the relay is built.
 */
package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

  class LiteAppNewAccountRelay implements ActionListener
  {
    final SpecialDeliveryLiteJApplet target;

    LiteAppNewAccountRelay(final SpecialDeliveryLiteJApplet target)
    {this.target = target;}

    public void actionPerformed(ActionEvent event)
    {target.handleNewAccountAction(event);}
  }
