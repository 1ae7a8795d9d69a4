/*
 * Forwards every action event to the applet's onSendAction method unchanged; its only state is the
 * applet reference set at construction.
 */
package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

class SendActionListener implements java.awt.event.ActionListener
{
	
	final SpecialDeliveryLiteJApplet mApplication;
	
	SendActionListener(SpecialDeliveryLiteJApplet inApplication){
		mApplication = inApplication;
	}	
	
	@Override
	public void actionPerformed(java.awt.event.ActionEvent inActionEvent){
		mApplication.onSendAction(inActionEvent);
	}	
}
