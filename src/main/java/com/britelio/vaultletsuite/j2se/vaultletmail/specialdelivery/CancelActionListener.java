/*
 * Passes every action event it receives straight to the applet's onCancelAction method, keeping no
 * state besides that applet.
 */
package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

class CancelActionListener implements java.awt.event.ActionListener
{	
	final SpecialDeliveryLiteJApplet mApplication;
	
	CancelActionListener(SpecialDeliveryLiteJApplet inApplication){
		mApplication = inApplication;
	}	
	
	@Override
	public void actionPerformed(java.awt.event.ActionEvent inActionEvent){
		mApplication.onCancelAction(inActionEvent);
	}	
}
