/*
 * Passes every hyperlink event, whatever its type, to the dialog's handleHyperlink method; the
 * dialog reference is its only state.
 */
package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

class HyperlinkForwarder implements javax.swing.event.HyperlinkListener
{
	final HtmlViewerDialog	linkHandler;

	HyperlinkForwarder(HtmlViewerDialog inLinkHandler){
		linkHandler = inLinkHandler;
	}
	
	@Override
	public void hyperlinkUpdate(javax.swing.event.HyperlinkEvent inHyperEvent){
		linkHandler.handleHyperlink(inHyperEvent);
	}
}
