/*
 * Forwards every action event to the applet's onToolbarAction method unchanged; its only state is
 * the applet reference supplied at construction.
 */
package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

class ToolbarActionListener implements java.awt.event.ActionListener
{
	
	final SpecialDeliveryLiteJApplet mApplication;
	
	ToolbarActionListener(SpecialDeliveryLiteJApplet inApplication){
		mApplication = inApplication;
	}	
	
	@Override
	public void actionPerformed(java.awt.event.ActionEvent inActionEvent){
		mApplication.onToolbarAction(inActionEvent);
	}	
}
