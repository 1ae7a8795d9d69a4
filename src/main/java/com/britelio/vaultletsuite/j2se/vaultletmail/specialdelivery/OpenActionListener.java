/*
 * Forwards every action event to the applet's onOpenAction method unchanged, holding nothing but
 * the applet reference from its constructor.
 */
package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

class OpenActionListener implements java.awt.event.ActionListener
{	
	final SpecialDeliveryLiteJApplet mApplication;
	
	OpenActionListener(SpecialDeliveryLiteJApplet inApplication){
		mApplication = inApplication;
	}	
	
	@Override
	public void actionPerformed(java.awt.event.ActionEvent inActionEvent){
		mApplication.onOpenAction(inActionEvent);
	}	
}
