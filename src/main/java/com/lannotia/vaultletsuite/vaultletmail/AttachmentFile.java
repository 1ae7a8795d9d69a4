/*
 * Extends File so an attachment keeps its path on disk while also carrying a display name and a
 * declared size, both fixed at construction. A signature and its version are set afterwards
 * through setters. toString formats the absolute path and the on-disk length through a resource
 * bundle pattern.
 */
package com.lannotia.vaultletsuite.vaultletmail;

import java.io.File;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * A File that also carries a display name, a declared size, and a signature with its version.
 */
public class AttachmentFile extends File {

	private byte[] signature;

	private String attachmentName;
	/**
	 * Comes from the constructor, not from disk, so it can differ from length().
	 */
	private long size;
	private int signatureVersion;

	/**
	 * The signature stays null and its version 0 until their setters run.
	 */
	public AttachmentFile( String inlinePath, String attachmentName, long size ) {

		super( inlinePath );
		this.attachmentName = attachmentName;
		this.size = size;

	}

	public String getAttachmentName( ) {
		return this.attachmentName;
	}

	public long getSize( ) {
		return this.size;
	}

	public void setSignature( byte[] signature ) {
		this.signature = signature;
	}

	public byte[] getSignature( ) {
		return this.signature;
	}

	public void setSignatureVersion( int signatureVersion ) {
		this.signatureVersion = signatureVersion;
	}

	public int getSignatureVersion( ) {
		return this.signatureVersion;
	}

	public String toString( ) {

		Object[] objectArray = {
			this.getAbsolutePath( ),
			this.length( ),
		};

		// Looks the bundle up again on every call, and throws MissingResourceException if
		// VaultletMailBundle or its key is absent.
		return MessageFormat.format( ResourceBundle.getBundle( "VaultletMailBundle" ).getString( "attachment.file.to.string" ), objectArray );

	}

}
