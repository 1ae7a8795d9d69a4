/*
 * Relays clicks, enters and exits on the component it listens to, to the AuthenticationDialog's
 * onForgotClicked, onForgotEntered and onForgotExited, one call per event; presses, releases and
 * motion keep MouseAdapter's empty defaults.
 */
package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class SpecialDeliveryMouseAdapter
   extends MouseAdapter
{

   final AuthenticationDialog parent;

   SpecialDeliveryMouseAdapter( AuthenticationDialog parent )
   {

      super();

      this.parent = parent;

   } // SpecialDeliveryMouseAdapter()

   @Override
   public void mouseClicked(MouseEvent evt)
   {

      parent.onForgotClicked( evt );

   } // mouseClicked()

   @Override
   public
   void mouseEntered( MouseEvent evt )
   {

      parent.onForgotEntered( evt );

   } // mouseEntered()

   @Override
   public
   void mouseExited( MouseEvent evt )
   {

      parent.onForgotExited( evt );

   } // mouseExited()

} // class SpecialDeliveryMouseAdapter
