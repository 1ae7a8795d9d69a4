/*
 * Sends each action event from the dialog's close button to HtmlViewerDialog.handleAction, which
 * closes the dialog without looking at the event.
 */
package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class HtmlViewerCloseListener
   implements ActionListener
{

   final HtmlViewerDialog dialog;

   HtmlViewerCloseListener( HtmlViewerDialog dialog )
   {

      this.dialog = dialog;

   } // HtmlViewerCloseListener( dialog )


   public
   void actionPerformed( ActionEvent evt )
   {

      dialog.handleAction( evt );

   } // actionPerformed ( evt )

} // HtmlViewerCloseListener
