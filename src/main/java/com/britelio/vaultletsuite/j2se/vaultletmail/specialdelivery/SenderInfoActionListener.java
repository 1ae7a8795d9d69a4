/*
 * Hands every action event to the applet's showSenderInformation method without inspecting it; the
 * applet reference given at construction is its only state.
 */
package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

class SenderInfoActionListener implements java.awt.event.ActionListener
{
	
	final SpecialDeliveryLiteJApplet mApplication;
	
	
	SenderInfoActionListener(SpecialDeliveryLiteJApplet inApplication){
		mApplication = inApplication;
	}	
	
	@Override
	public void actionPerformed(java.awt.event.ActionEvent inActionEvent){	
		mApplication.showSenderInformation(inActionEvent);		
	}	
}
