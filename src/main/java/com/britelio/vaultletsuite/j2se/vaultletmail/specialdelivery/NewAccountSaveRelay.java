/*
 * Connects a component's action events to the new-account dialog's focusCreateButton method; each
 * event passes through unchanged, and the dialog reference is fixed when the relay is built.
 */
package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

  /**
   * Forwards every action event to the new-account dialog's focusCreateButton.
   */
  class NewAccountSaveRelay implements ActionListener
  {
    final NewAccountDialog target;

    NewAccountSaveRelay(final NewAccountDialog target)
    {this.target = target;}

    public void actionPerformed(ActionEvent event)
    {target.focusCreateButton(event);}
  }
