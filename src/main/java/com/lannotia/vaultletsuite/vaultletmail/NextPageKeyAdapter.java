package com.lannotia.vaultletsuite.vaultletmail;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * This class handles keyboard (key press) input.
 * 
 */
class NextPageKeyAdapter extends KeyAdapter {
	/**
	 * Every key press is passed on to this owner, which must not be null.
	 */
	final PdfViewerFrame owner;

	/**
	 * The owner is stored as given. A null owner is not caught here and fails only at the first
	 * key press.
	 */
	NextPageKeyAdapter(PdfViewerFrame owner) {
		super();

		this.owner = owner;
	}// end constructor

	/**
	 * Override the "key pressed" handler.
	 * 
	 * @param e
	 *            the key event object
	 */
	@Override
	public void keyPressed(KeyEvent e) {
		// call the dispatch handler
		owner.onNextPageKey(e);

	}// end keyPressed() method
}// end NextPageKeyAdapter class
