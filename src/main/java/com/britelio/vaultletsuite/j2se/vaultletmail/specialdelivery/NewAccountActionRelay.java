/*
 * Connects a component's action events to the new-account dialog's focusPassphrase method, passing
 * each event through unchanged; the dialog reference cannot change after construction.
 */
package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

  /**
   * Forwards every action event to the dialog's focusPassphrase.
   */
  class NewAccountActionRelay implements ActionListener
  {
    final NewAccountDialog target;

    NewAccountActionRelay(final NewAccountDialog target)
    {this.target = target;}

    public void actionPerformed(ActionEvent event)
    {target.focusPassphrase(event);}
  }
