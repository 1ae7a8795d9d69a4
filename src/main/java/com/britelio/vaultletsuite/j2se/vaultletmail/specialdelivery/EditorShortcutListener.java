package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

/**
 * Sends key presses on the cancel button to the dialog, which checks them for Enter.
 */
class EditorShortcutListener extends java.awt.event.KeyAdapter
{
	final NewAccountDialog keyHandler;
	
	EditorShortcutListener(NewAccountDialog inKeyHandler){
		keyHandler = inKeyHandler;
	}

	
	@Override
	public void keyPressed(java.awt.event.KeyEvent inKeyEvent){
		
		keyHandler.cancelOnEnter(inKeyEvent);
		
	}
}
