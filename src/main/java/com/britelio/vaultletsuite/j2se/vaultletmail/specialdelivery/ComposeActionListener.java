/*
 * Hands every action event it receives to the applet's onComposeAction method unchanged; its only
 * state is the applet reference set at construction.
 */
package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

class ComposeActionListener implements java.awt.event.ActionListener
{
	
	final SpecialDeliveryLiteJApplet mApplication;
	
	ComposeActionListener(SpecialDeliveryLiteJApplet inApplication){
		mApplication = inApplication;
	}	
	
	@Override
	public void actionPerformed(java.awt.event.ActionEvent inActionEvent){
		mApplication.onComposeAction(inActionEvent);
	}	
}
