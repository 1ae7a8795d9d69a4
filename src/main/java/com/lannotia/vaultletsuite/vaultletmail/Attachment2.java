package com.lannotia.vaultletsuite.vaultletmail;

import java.io.File;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * A File that also carries a display name, a declared size, a kind and optional in-memory content.
 */
public class Attachment2 extends File {

	private byte[] content;

	private String attachmentName;
	private long size;
	private int kind;

	public Attachment2( String inlinePath, String attachmentName, long size ) {

		super( inlinePath );
		this.attachmentName = attachmentName;
		this.size = size;

	}

	public String getAttachmentName( ) {
		return this.attachmentName;
	}

	/**
	 * The size given at construction, which can differ from the file length on disk.
	 */
	public long getSize( ) {
		return this.size;
	}

	public void setContent( byte[] content ) {
		this.content = content;
	}

	public byte[] getContent( ) {
		return this.content;
	}

	public void setKind( int kind ) {
		this.kind = kind;
	}

	public int getKind( ) {
		return this.kind;
	}

	/**
	 * Uses the on-disk path and length, formatted through a resource bundle pattern.
	 */
	public String toString( ) {

		Object[] objectArray = {
			this.getAbsolutePath( ),
			this.length( ),
		};

		return MessageFormat.format( ResourceBundle.getBundle( "VaultletMailBundle" ).getString( "attachment.file.to.string" ), objectArray );

	}

}
