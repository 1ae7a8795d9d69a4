/*
 * Window focus listener that ignores focus gains and hands each focus-loss event to the
 * application's handleFocusLost, using the application passed to the constructor.
 */
package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

class AppWindowFocusListener implements WindowFocusListener {

	final SpecialDeliveryApplication application;

	  AppWindowFocusListener(SpecialDeliveryApplication application) {
	    this.application = application;
	  }
	  
		public void windowGainedFocus(WindowEvent e) {}

		public void windowLostFocus(WindowEvent e){application.handleFocusLost(e);}
	
}
