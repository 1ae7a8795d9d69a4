package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

/**
 * Hides the attachment list of the decryptor's applet. It is meant to run through
 * the event queue.
 */
class HideAttachmentsTask implements java.lang.Runnable
{
	final ThreadedDecryptor	owner;

	HideAttachmentsTask(ThreadedDecryptor inOwner){
		owner = inOwner;
	}
	
	public void run(){
		// Queued on the event thread because Swing components should not be changed from the
		// decryptor's thread.
		owner.applet.attachmentScrollPane.setVisible(false);
	}
}
