package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards action events to the applet's handleWriteAction, which is separate from the
 * handleAction used by SpecialDeliveryLiteActionListener.
 */
class SpecialDeliveryLiteWActionListener
   implements ActionListener
{

   final SpecialDeliveryLiteJApplet applet;

   SpecialDeliveryLiteWActionListener( SpecialDeliveryLiteJApplet applet )
   {

      this.applet       = applet;

   } // SpecialDeliveryLiteWActionListener( applet )


   public
   void actionPerformed( ActionEvent evt )
   {

      applet.handleWriteAction( evt );

   } // actionPerformed ( evt )

} // SpecialDeliveryLiteWActionListener
