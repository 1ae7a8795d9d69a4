/*
 * Forwards every action event to the applet's onEncryptAction method without inspecting it; the
 * applet reference given at construction is its only state.
 */
package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

class EncryptActionListener implements java.awt.event.ActionListener
{
	
	final SpecialDeliveryLiteJApplet mApplication;
	
	
	EncryptActionListener(SpecialDeliveryLiteJApplet inApplication){
		mApplication = inApplication;
	}	
	
	@Override
	public void actionPerformed(java.awt.event.ActionEvent inActionEvent){	
		mApplication.onEncryptAction(inActionEvent);		
	}	
}
