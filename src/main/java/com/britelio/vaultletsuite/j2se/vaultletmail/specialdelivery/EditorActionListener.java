/*
 * Routes every action event to the dialog's validateAndAccept method, leaving all handling to the
 * dialog; it keeps only that dialog reference.
 */
package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

class EditorActionListener implements java.awt.event.ActionListener
{
	final NewAccountDialog keyHandler;
	
	EditorActionListener(NewAccountDialog inKeyHandler){
		keyHandler = inKeyHandler;
	}

	@Override
	public void actionPerformed(java.awt.event.ActionEvent inActionEvent){
		
		keyHandler.validateAndAccept(inActionEvent);
		
	}
	
}
