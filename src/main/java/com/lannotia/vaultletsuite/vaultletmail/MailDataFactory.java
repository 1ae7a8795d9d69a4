/*
 * Creates a new VaultletMailData at version 3, the level from which VaultletMailUtils decodes the
 * name lists as Base64.
 */
package com.lannotia.vaultletsuite.vaultletmail;

import com.lannotia.vaultletsuite.ejb.interfaces.VaultletMailData;

public class MailDataFactory {

	public VaultletMailData createMailData( ) {
		VaultletMailData mailData = new VaultletMailData( );
		mailData.setVersion( 3 );
		return mailData;
	}

}
