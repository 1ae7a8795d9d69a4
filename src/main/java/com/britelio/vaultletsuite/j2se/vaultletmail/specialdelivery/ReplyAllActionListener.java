package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards action events to the applet's handleReplyAllAction, which is separate from the
 * handleAction used by SpecialDeliveryLiteActionListener.
 */
class ReplyAllActionListener
   implements ActionListener
{

   final SpecialDeliveryLiteJApplet applet;

   ReplyAllActionListener( SpecialDeliveryLiteJApplet applet )
   {

      this.applet       = applet;

   } // ReplyAllActionListener( applet )


   public
   void actionPerformed( ActionEvent evt )
   {

      // Reply-all goes through prepareReply with allowReplyAll, so it acts as a plain reply when
      // that flag is false.
      applet.handleReplyAllAction( evt );

   } // actionPerformed ( evt )

} // ReplyAllActionListener
