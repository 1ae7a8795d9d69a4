/*
 * Forwards every action event to the applet's onRespondClick method unchanged, holding only the
 * applet reference from its constructor.
 */
package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

class ReplyActionListener implements java.awt.event.ActionListener
{
	
	final SpecialDeliveryLiteJApplet mApplication;
	
	
	ReplyActionListener(SpecialDeliveryLiteJApplet inApplication){
		mApplication = inApplication;
	}	
	
	@Override
	public void actionPerformed(java.awt.event.ActionEvent inActionEvent){	
		mApplication.onRespondClick(inActionEvent);
	}	
}
