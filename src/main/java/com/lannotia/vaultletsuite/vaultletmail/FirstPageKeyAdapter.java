package com.lannotia.vaultletsuite.vaultletmail;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Passes key presses on to the owning PdfViewerFrame through its first-page handler.
 */
class FirstPageKeyAdapter extends KeyAdapter {

	/**
	 * Must not be null: every key press calls it directly.
	 */
	final PdfViewerFrame owner;

	FirstPageKeyAdapter( PdfViewerFrame owner ) {
		this.owner = owner;
	}

	/**
	 * Every key reaches onFirstPageKey; nothing is filtered here.
	 */
	public void keyPressed( KeyEvent ke ) {
		owner.onFirstPageKey( ke );
	}

}
