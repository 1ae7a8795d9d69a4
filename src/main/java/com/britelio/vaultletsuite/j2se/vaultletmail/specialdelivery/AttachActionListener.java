/*
 * Forwards every action event it receives, unchanged, to the applet's onAttachAction method; the
 * applet reference is its only state.
 */
package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

class AttachActionListener implements java.awt.event.ActionListener
{	
	final SpecialDeliveryLiteJApplet mApplication;
	
	AttachActionListener(SpecialDeliveryLiteJApplet inApplication){
		mApplication = inApplication;
	}	
	
	@Override
	public void actionPerformed(java.awt.event.ActionEvent inActionEvent){
		mApplication.onAttachAction(inActionEvent);
	}	
}
