/*
 * Sends each key press to the dialog's validateAndAcceptOnEnter method; only keyPressed is
 * overridden, so releases and typed keys do nothing.
 */
package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

class EditorKeyListener extends java.awt.event.KeyAdapter
{
	final NewAccountDialog keyHandler;
	
	EditorKeyListener(NewAccountDialog inKeyHandler){
		keyHandler = inKeyHandler;
	}

	
	@Override
	public void keyPressed(java.awt.event.KeyEvent inKeyEvent){
		
		keyHandler.validateAndAcceptOnEnter(inKeyEvent);
		
	}
}
