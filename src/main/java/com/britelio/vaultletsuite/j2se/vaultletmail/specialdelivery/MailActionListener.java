package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

/**
 * Forwards login button actions to the authentication dialog.
 */
class MailActionListener implements java.awt.event.ActionListener
{
	final AuthenticationDialog mailHandler;
	
	MailActionListener(AuthenticationDialog inMailHandler){
		mailHandler = inMailHandler;
	}	
	
	@Override
	public void actionPerformed(java.awt.event.ActionEvent inActionEvent){
		mailHandler.onLoginClicked(inActionEvent);		
	}	
}
