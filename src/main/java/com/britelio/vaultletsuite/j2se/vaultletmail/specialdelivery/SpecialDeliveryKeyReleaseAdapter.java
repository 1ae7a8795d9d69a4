/*
 * Relays every key release on the component it is attached to, to onPasswordKey of the
 * AuthenticationDialog given at construction; key presses and typed keys are not passed on.
 */
package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class SpecialDeliveryKeyReleaseAdapter
   extends KeyAdapter
{

   final AuthenticationDialog parent;

   SpecialDeliveryKeyReleaseAdapter( AuthenticationDialog parent )
   {

      super();

      this.parent = parent;

   } // SpecialDeliveryKeyReleaseAdapter()

   @Override
   public
   void keyReleased( KeyEvent evt )
   {

      parent.onPasswordKey( evt  );

   } // keyReleased( evt )

} // class SpecialDeliveryKeyReleaseAdapter
