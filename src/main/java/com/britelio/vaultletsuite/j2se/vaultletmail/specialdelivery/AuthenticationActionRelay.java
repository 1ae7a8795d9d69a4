/*
 * Lets any component that fires action events reach the authentication dialog's language-change
 * handler; the target is fixed at construction and each event passes through unchanged.
 */
package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

  /**
   * Forwards every action event to the authentication dialog's onLanguageChanged.
   */
  class AuthenticationActionRelay implements ActionListener
  {
    final AuthenticationDialog target;

    AuthenticationActionRelay(final AuthenticationDialog target)
    {this.target = target;}

    public void actionPerformed(ActionEvent event)
    {
      target.onLanguageChanged(event);
    }
  }
