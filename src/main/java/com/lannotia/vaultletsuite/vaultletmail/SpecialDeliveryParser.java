/*
 * Turns an XML string into a SealedEnvelope in two steps. parseDocument builds the parsed
 * document. parseSpecialDelivery then reads from its root the envelope metadata, the hex-encoded
 * name, signature and passphrase, one MailItem per recipient key, and the content. Both methods
 * are static and share only the debug flag.
 */
package com.lannotia.vaultletsuite.vaultletmail;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.Vector;
import org.bouncycastle.util.encoders.Hex;

public class SpecialDeliveryParser {

	// set debug mode
	private static boolean debug = false;

	// private constructor to force static access
	private SpecialDeliveryParser( ) { }

	// set debug mode
	public static void setDebug( boolean state ) {
		debug = state;
	}

	/**
	 * Expects the result of parseDocument. It reads the top-level values first, then key-count,
	 * then builds one MailItem per index. Non-numeric versions, counts, key ids, types and
	 * versions throw NumberFormatException.
	 */
	public static SealedEnvelope parseSpecialDelivery( a.d.c.c kxmlsDOM ) throws UnsupportedEncodingException {

		if ( debug ) {
			System.out.println( "getSpecialDeliveryMsg() called..." );
		}

		// container for all ibe message sections
		SealedEnvelope envelope = new SealedEnvelope( );
		// ibe sections for message keys
		MailItem[] ibeEntries = null;
		MailItem currentIbeEntry = null;

		a.d.c.a_2 rootNode = kxmlsDOM.a( );

		// grabbing metadata parameters
		String tempString = rootNode.a( "id" ).f( );
		// An id that is null or empty becomes 0; any other value must parse as a long.
		if ( tempString != null && tempString.length( ) > 0 ) {
			envelope.id = Long.parseLong( tempString );
		} else {
			envelope.id = 0L;
		}

		// Unlike id, ver has no default, so a null or non-numeric value throws here.
		envelope.version = Integer.parseInt( rootNode.a( "ver" ).f( ) );
		// The name arrives as hex text of UTF-8 bytes, two characters per byte; 4162, for example,
		// decodes to 0x41 0x62 and the name Ab.
		envelope.name = new String( Hex.decode( rootNode.a( "name" ).f( ).getBytes( "UTF-8" ) ), "UTF-8" );
		envelope.notificationAddress = rootNode.a( "from" ).f( );

		// Any exception while reading rcl, not only a missing value, leaves the locator as an
		// empty string.
		try {
			envelope.retainedContentLocator = rootNode.a( "rcl" ).f( );
		} catch ( Exception e ) {
			if ( debug ) {
				System.out.println( "Retained content locator not found." );
			}
			envelope.retainedContentLocator = "";
		}

		// grabbing privileged parameters
		tempString = rootNode.a( "sig" ).f( );

		// A null or empty signature yields a zero-length array rather than null; pp below follows
		// the same rule.
		byte[] tempArray = new byte[0];
		if ( tempString != null && tempString.length( ) > 0 ) {
			tempArray = Hex.decode( tempString.getBytes( "UTF-8" ) );
		}
		envelope.signature = tempArray;

		tempString = rootNode.a( "pp" ).f( );

		tempArray = new byte[0];
		if ( tempString != null && tempString.length( ) > 0 ) {
			tempArray = Hex.decode( tempString.getBytes( "UTF-8" ) );
		}
		envelope.preSharedPassphrase = tempArray;

		// per-recipient key handling
		int recipientCount = Integer.parseInt( rootNode.a( "key-count" ).f( ) );
		if ( debug ) {
			System.out.println( "recipientCount [" + recipientCount + "]" );
		}

		// entries grow with the key nodes actually present in the document
		Vector ibeEntryVector = new Vector( );

		// One argument array is reused for every MessageFormat call in the loop, and slot 0 holds
		// the current index.
		Object[] objectArray = { null };
		String ibeEntryString, nodeString = null;
		// Runs exactly key-count times. For x = 0 it reads key0meta from the root, then key0id,
		// key0type, key0ver, key0address, key0name and key0 from that node.
		for ( int x = 0; x < recipientCount; x++ ) {

			// create aliased node as instance to reuse.
			objectArray[0] = new Integer( x );
			a.d.c.a_2 aliasNode = rootNode.a( MessageFormat.format( "key{0}meta", objectArray ) );

			currentIbeEntry = new MailItem( );

			// grab aliased metadata parameters.
			ibeEntryString = aliasNode.a( MessageFormat.format( "key{0}id", objectArray ) ).f( );
			currentIbeEntry.keyId = Long.parseLong( ibeEntryString );

			ibeEntryString = aliasNode.a( MessageFormat.format( "key{0}type", objectArray ) ).f( );
			currentIbeEntry.keyType = Integer.parseInt( ibeEntryString );

			ibeEntryString = aliasNode.a( MessageFormat.format( "key{0}ver", objectArray ) ).f( );
			currentIbeEntry.keyVersion = Integer.parseInt( ibeEntryString );

			nodeString = aliasNode.a( MessageFormat.format( "key{0}address", objectArray ) ).f( );
			currentIbeEntry.address = nodeString;

			nodeString = aliasNode.a( MessageFormat.format( "key{0}name", objectArray ) ).f( );
			currentIbeEntry.name = nodeString;

			nodeString = aliasNode.a( MessageFormat.format( "key{0}", objectArray ) ).f( );
			// key<n> holds the encrypted key as hex text, which is decoded here to raw bytes.
			currentIbeEntry.encryptedKey = Hex.decode( nodeString.getBytes( "UTF-8" ) );
			ibeEntryVector.add( currentIbeEntry );

			if ( debug ) {
				System.out.println( "currentIbeEntry [" + currentIbeEntry + "]" );
			}

		}

		// Yields the recipients in key index order, one per pass of the loop.
		ibeEntries = (MailItem[]) ibeEntryVector.toArray( new MailItem[ ibeEntryVector.size( ) ] );

		envelope.recipients = ibeEntries;

		// get text body section.
		tempString = rootNode.a( "content" ).f( );
		envelope.content = tempString;

		return envelope;

	}

	/**
	 * Must run before parseSpecialDelivery, since its result is that method's input.
	 */
	public static a.d.c.c parseDocument( String xmlString ) throws IOException {

		// parse XML string into a DOM document.
		a.d.a.f kSource = new a.d.a.f( new StringReader( xmlString ) );
		a.d.c.c kxmlsDOM = new a.d.c.c( );
		kxmlsDOM.a( kSource );

		return kxmlsDOM;

	}

}
