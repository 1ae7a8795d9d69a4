package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

/**
 * Hides the text and HTML scroll pane of the decryptor's application. It is meant to run through
 * the event queue.
 */
class HideWindowTask implements java.lang.Runnable
{
	final ThreadedDecryptor	owner;

	HideWindowTask(ThreadedDecryptor inOwner){
		owner = inOwner;
	}
	
	public void run(){
		owner.applet.mTextAndHtmlScrollPane.setVisible(false);
	}
}
