package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

/**
 * Sends key presses in the passphrase field to the dialog.
 */
class EditorShortcutListener extends java.awt.event.KeyAdapter
{
	final NewAccountDialog keyHandler;
	
	EditorShortcutListener(NewAccountDialog inKeyHandler){
		keyHandler = inKeyHandler;
	}

	
	@Override
	public void keyPressed(java.awt.event.KeyEvent inKeyEvent){
		
		keyHandler.onPassphraseKey(inKeyEvent);
		
	}
}
