/*
 * Forwards every action event to handleAction of the SpecialDeliveryLiteJApplet given at
 * construction, and keeps no state of its own besides that reference.
 */
package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SpecialDeliveryLiteActionListener
   implements ActionListener
{

   final SpecialDeliveryLiteJApplet applet;

   SpecialDeliveryLiteActionListener( SpecialDeliveryLiteJApplet applet )
   {

      this.applet    = applet;

   } // SpecialDeliveryLiteActionListener( applet )


   public
   void actionPerformed( ActionEvent evt )
   {

      applet.handleAction( evt );

   } // actionPerformed ( evt )

} // SpecialDeliveryLiteActionListener
