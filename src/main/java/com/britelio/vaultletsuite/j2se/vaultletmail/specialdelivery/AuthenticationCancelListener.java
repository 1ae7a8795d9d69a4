package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

/**
 * Forwards the cancel button's actions to the authentication dialog.
 */
class AuthenticationCancelListener implements java.awt.event.ActionListener
{
	/**
	 * Final, so the listener always serves the dialog it was built with.
	 */
	final AuthenticationDialog dialog;
	
	AuthenticationCancelListener(AuthenticationDialog inDialog){
		dialog = inDialog;
	}	
	
	@Override
	public void actionPerformed(java.awt.event.ActionEvent inActionEvent){
		dialog.onCancelClicked(inActionEvent);		
	}	
}
