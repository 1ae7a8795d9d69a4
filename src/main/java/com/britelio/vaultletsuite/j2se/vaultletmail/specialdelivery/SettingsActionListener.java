package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

/**
 * Forwards button actions to the application's sender-information display.
 */
class SettingsActionListener implements java.awt.event.ActionListener
{
	
	final SpecialDeliveryLiteJApplet mApplication;
	
	
	SettingsActionListener(SpecialDeliveryLiteJApplet inApplication){
		mApplication = inApplication;
	}	
	
	@Override
	public void actionPerformed(java.awt.event.ActionEvent inActionEvent){	
		mApplication.showSenderInformation(inActionEvent);		
	}	
}
