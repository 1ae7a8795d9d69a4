/*
 * Relays every key press on the frame's source toggle, the component it is attached to, to
 * handleToggleKey, which acts only on Enter.
 */
package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class AttachmentViewerKeyAdapter
   extends KeyAdapter
{

   final AttachmentViewerFrame frame;

   AttachmentViewerKeyAdapter( AttachmentViewerFrame frame )
   {

      super();

      this.frame = frame;

   } // AttachmentViewerKeyAdapter( frame )

   @Override
   public
   void keyPressed( KeyEvent evt )
   {

      frame.handleToggleKey( evt );

   } // keyPressed


} // AttachmentViewerKeyAdapter
