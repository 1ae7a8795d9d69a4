/*
 * Static helpers for VaultletMail data. They pick apart MIME content-type strings for attachment
 * names, base types and charsets, split addresses at the @, wrap and join text lines, and unwrap
 * the subject and name lists of VaultletMailData according to its version. getWorkingCharset
 * chains getCharset, normalizeCharset and a supported-charset check, and the name getters and
 * setters pass such a charset to the private Base64 helpers. Address-book helpers filter
 * recipients by domain suffix, concatenate contact arrays and project them to names or addresses.
 * The only shared state is the debug flag.
 */
package com.lannotia.vaultletsuite.vaultletmail;

import com.lannotia.io.IoUtils;
import com.lannotia.util.KeyValueUtils;
import com.lannotia.vaultletsuite.SuiteUtils;
import com.lannotia.vaultletsuite.ejb.interfaces.VaultletMailData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Properties;
import java.util.Vector;
import org.bouncycastle.util.encoders.Base64;

public class VaultletMailUtils {

	// returned when no attachment name could be determined
	public static String noAttachmentName = "no.attachment.name.found";

	private static String lineSeparator = System.getProperty( "line.separator", "\n" );

	// set debug mode global switch
	private static boolean debug = false;

	// don't allow construction
	private VaultletMailUtils( ) { }

	/**
	 * A substring test, so text/ matches anywhere in the string, parameters included, and a null
	 * contentType throws NullPointerException. isImageType and isPdfType follow the same rule.
	 */
	public static boolean isTextType( String contentType ) {
		return contentType.indexOf( "text/" ) > -1;
	}
	
	public static boolean isImageType( String contentType ) {
		return contentType.indexOf( "image/" ) > -1;
	}

	public static boolean isPdfType( String contentType ) {
		return contentType.indexOf( "application/pdf" ) > -1;
	}
	
	/**
	 * Maps the name's extension through mappings, with unknown/octet-stream as the default, then
	 * appends the name as a quoted parameter and an empty charset. For report.pdf with its
	 * extension mapped to application/pdf, the result is application/pdf; name="report.pdf";
	 * charset="";.
	 */
	public static String buildContentType( AttachmentFile a, Properties mappings ) {

		StringBuffer s = new StringBuffer( mappings.getProperty( IoUtils.getFileExtension( a.getAttachmentName( ) ), "unknown/octet-stream" ) );
		s.append( "; name=\"" );
		s.append( a.getAttachmentName( ) );
		s.append( "\"; charset=\"\";" );
		return s.toString( );
		
	}

	public static String getDomainPart( String address ) {

		int pos = address.indexOf( '@' );
		if ( pos != -1 ) {
			return address.substring( pos );
		} else {
			return "";
		}

	}

	/**
	 * Tries a name= parameter first, found case-insensitively, and sanitizes whatever it yields. A
	 * value of null in any letter case, or a quoted value with no closing quote, falls through to
	 * a name chosen from the base type.
	 */
	public static String getAttachmentFileName( String contentType ) {

		String fileName = null;

		// make case insensitive check for name=
		int nameIndex = contentType.toLowerCase( ).indexOf( "name=" );
		if ( nameIndex > -1 ) {

			if ( contentType.toLowerCase( ).indexOf( "name=\"" ) > -1 ) {

				// look for closing quote at first char after lead-in quote
				int pos = contentType.indexOf( "\"", nameIndex + 5 + 1 );
				if ( pos > -1 ) {
					fileName = contentType.substring( nameIndex + 5 + 1, pos );
					if ( ! fileName.equalsIgnoreCase( "null" ) ) {
						return SuiteUtils.sanitizeName( fileName );
					}
				}

			} else {

				// An unquoted value ends at whichever comes first, a space or a semicolon, or at
				// the end of the string if neither follows. For name=a.txt; x the semicolon at 10
				// comes first and the value is a.txt.
				int spaceIndex = contentType.indexOf( " ", nameIndex + "name=".length( ) );
				int semicolonIndex = contentType.indexOf( ";", nameIndex + "name=".length( ) );

				if ( ( spaceIndex > -1 ) && ( semicolonIndex > -1 ) ) {
					fileName = contentType.substring( nameIndex + "name=".length( ), Math.min( spaceIndex, semicolonIndex ) );
					if ( ! fileName.equalsIgnoreCase( "null" ) ) {
						return SuiteUtils.sanitizeName( fileName );
					}
				} else if ( ( ( spaceIndex == -1 ) && ( semicolonIndex == -1 ) ) ) {
					fileName = contentType.substring( nameIndex + "name=".length( ) );
					if ( ! fileName.equalsIgnoreCase( "null" ) ) {
						return SuiteUtils.sanitizeName( fileName );
					}
				} else if ( spaceIndex > -1 ) {
					fileName = contentType.substring( nameIndex + "name=".length( ), spaceIndex );
					if ( ! fileName.equalsIgnoreCase( "null" ) ) {
						return SuiteUtils.sanitizeName( fileName );
					}
				} else if ( semicolonIndex > -1 ) {
					fileName = contentType.substring( nameIndex + "name=".length( ), semicolonIndex );
					if ( ! fileName.equalsIgnoreCase( "null" ) ) {
						return SuiteUtils.sanitizeName( fileName );
					}
				}

			}

		}

		// Without a usable name, text/plain and message/ types become attachment.txt, text/html
		// and text/xml get their own extensions, other text/ types become attachment.txt, and
		// anything else gets the sentinel.
		String baseContentType = getBaseContentType( contentType );

		if( baseContentType.indexOf( "text/plain" ) > -1 ||
		    baseContentType.indexOf( "message/" ) > -1 ) {
			fileName = "attachment.txt";

		} else if( baseContentType.indexOf( "text/html" ) > -1 ) {
			fileName = "attachment.html";

		} else if( baseContentType.indexOf( "text/xml" ) > -1 ) {
			fileName = "attachment.xml";

		} else if( baseContentType.indexOf( "text/" ) > -1 ) {
			fileName = "attachment.txt";

		} else {
			return noAttachmentName;

		}
		return fileName;

	}

	/**
	 * Cuts at the first semicolon; null or empty input becomes unknown/octet-stream, the same
	 * default buildContentType uses.
	 */
	public static String getBaseContentType( String contentType ) {
		
		if ( contentType == null || contentType.length( ) == 0 ) {
			return "unknown/octet-stream";
		}
		int index = contentType.indexOf( ";" );
		if ( index != -1 ) {
			return contentType.substring( 0, index );
		}

		return contentType;

	}
	
	// seriously nasty algorithm that's even worse than it looks
	public static String getCharset( String contentType ) {

		// Null or empty input, or a string without charset= (matched case-sensitively), gives an
		// empty string.
		if ( contentType == null || contentType.length( ) == 0 ) {
			return "";
		}

		// does contentType string have charset= substring?
		String valueToFind = "charset=";
		int startIndex = contentType.indexOf( valueToFind );
		if ( startIndex == -1 ) {
			return "";
		}

		// does contentType substring have a terminating character after charset?
		int endIndex = contentType.indexOf( ";", startIndex + valueToFind.length( ) );
		if ( endIndex == -1 ) {
			// tricky, have to account for quote within quoted content type string
			endIndex = contentType.indexOf( '\"', startIndex + valueToFind.length( ) + 1 );
			// if no return char or quote between charset and end of string...
			if ( endIndex == -1 ) {
				// then default end of charset to end of string
				endIndex = contentType.length( );
			}
		}

		// did substring ending algorithm produce sane results?
		if ( endIndex == -1 || endIndex <= startIndex ) {
			return "";
		}

		String tempCharset = contentType.substring( startIndex, endIndex );

		// A slice without quotes is only trimmed.
		if ( tempCharset.indexOf( '\"' ) == -1 ) {
			return tempCharset.trim( );
		}

		// otherwise, charset string is quoted, need to strip quotes.
		StringBuffer buff = new StringBuffer( tempCharset );

		// Removing the first quote shifts the rest left by one, so the search for the closing
		// quote starts just before where the removed one was.
		int index = buff.indexOf( "\"" );

		//remove opening quote.
		buff.deleteCharAt( index );

		// look for closing quote.
		index = buff.indexOf( "\"", index - 1 );

		// if there is a closing quote, remove it.
		if ( index != -1 ) {
			buff.deleteCharAt( index );
		}

		// return final charset string.
		return buff.toString( ).trim( );

	}

	/**
	 * Null or empty input gives an empty string without a lookup; otherwise the result comes from
	 * KeyValueUtils with an empty default.
	 */
	public static String normalizeCharset( String charset ) {

		if ( charset == null || charset.length( ) == 0 ) {
			return "";
		}

		// map the given charset name to its normalized name.
		return KeyValueUtils.getValueOrDefault( charset, "" );

	}

	/**
	 * Takes the normalized charset from the data's content type when IoUtils accepts it, and
	 * otherwise falls back to IoUtils.defaultEncoding.
	 */
	public static String getWorkingCharset( VaultletMailData vaultletData ) {

		// try to get charset from vaultlet object.
		String candidateCharset = normalizeCharset( getCharset( vaultletData.getContentType( ) ) );

		// is it a normal charset we know how to support?
		if ( IoUtils.isCharsetSupported( candidateCharset ) ) {
			// if so, return valid charset.
			return candidateCharset;
		}

		// otherwise, return default charset for this platform JVM.
		if ( debug ) {
			System.out.println( "getWorkingCharset() falling back to default platform value [" + IoUtils.defaultEncoding( ) + "] for msgId [" + vaultletData.getId( ) + "]" );
		}

		// if not, fallback to system-default charset.
		return IoUtils.defaultEncoding( );

	}

	public static String getLocalPart( String address ) {

		int pos = address.indexOf( '@' );
		if ( pos != -1 ) {
			return address.substring( 0, pos );
		} else {
			return "";
		}

	}

	/**
	 * Inserts IoUtils.crlf before each nonzero multiple of lineLength, so abcdefg with 3 gives
	 * abc, crlf, def, crlf, g. A lineLength of 0 throws ArithmeticException once the input has two
	 * characters.
	 */
	public static String splitWithSeparator( String incoming, int lineLength ) {

		StringBuffer returnString = new StringBuffer( );
		int length = incoming.length( );
		for ( int count=0; count < length; count++ ) {

			if ( count != 0 ) {
				if ( ( count % lineLength ) == 0 ) {
					returnString.append( IoUtils.crlf );
				}
			}
			returnString.append( incoming.charAt( count ) );

		}

		return returnString.toString( );

	}

	/**
	 * readLine drops LF, CR and CRLF terminators, so the lines are concatenated with nothing
	 * between them: ab CRLF cd LF becomes abcd. The buffer starts at the input length, which the
	 * result never exceeds.
	 */
	public static StringBuffer joinLines( String textData ) throws IOException {

		StringBuffer buff = new StringBuffer( textData.length( ) );

		// read from string, using stringbuffered lines.
		StringReader stringReader  = new StringReader( textData );
		BufferedReader bufferedReader = new BufferedReader( stringReader );

		String currentLine = null;

		// read the string line by line.
		while ( ( currentLine = bufferedReader.readLine( ) ) != null ) {

			// append current line without its line terminator
			buff.append( currentLine );

		}

		// return final buffer object.
		return buff;

	}

	/**
	 * Returns false only when scope control is off and max views, expiration and self-destruct are
	 * all zero or negative; any one of them set gives true.
	 */
	public static boolean hasRestrictions( VaultletMailData vaultletData ) {

		if ( vaultletData.getScopeControl( ) == false &&
		     vaultletData.getMaxViews( ) <= 0 &&
		     vaultletData.getExpirationMillis( ) <= 0 &&
		     vaultletData.getSelfDestructMillis( ) <= 0 ) {
			return false;
		}
		return true;

	}
	
	/**
	 * Null data gives an empty string and an empty subject gives a fixed notice. Version 1 returns
	 * the subject as stored. Version 2 Base64-decodes using the platform default charset for both
	 * the input bytes and the result. Every other version, 3 and above but also 0 or negative,
	 * decodes UTF-8 bytes into the working charset.
	 */
	public static String unwrapSubject( VaultletMailData vaultletData ) {

		if( debug ) {
			System.out.println( "unwrapSubject() called..." );
		}

		String subject = null;

		if ( vaultletData == null ) {
			return "";
		} else if ( vaultletData.getSubject( ) == null ||
		            vaultletData.getSubject( ).getBytes( ).length == 0 ) {
			return "No Subject Provided By Sender";
		}

		int version = vaultletData.getVersion( );
		if ( version == 1 ) {
			return vaultletData.getSubject( );
		}

		String workingCharset = getWorkingCharset( vaultletData );

		// Every exception from decoding yields the same fixed text, so the cause shows only in
		// debug output.
		try {

			if ( version == 2 ) {

				byte[] subjectBytes = Base64.decode( vaultletData.getSubject( ).getBytes( ) );
				subject = new String( subjectBytes );

			} else {

				byte[] subjectBytes = Base64.decode( vaultletData.getSubject( ).getBytes( "UTF-8" ) );
				subject = new String( subjectBytes, workingCharset );

			}

			return subject;

		} catch ( UnsupportedEncodingException ue ) {

			if ( debug ) {
				System.out.println( "UnsupportedEncodingException in VaultletMailUtils.unwrapSubject(), where there shouldn't be one!" );
			}
			return "Unable To Decode Subject Line";

		} catch ( IOException ioe ) {

			if ( debug ) {
				System.out.println( "Unable to Base64.decode( SUBJECT ) [" + ioe.getMessage( ) + "]" );
			}
			return "Unable To Decode Subject Line";

		} catch ( Exception e ) {

			if ( debug ) {
				System.out.println( "Generic exception decoding subject [" + e + "]" );
			}
			return "Unable To Decode Subject Line";

		}

	}

	/**
	 * Encodes whatever the data's version. Names written here read back through getToNames only
	 * when the version is at least 3, as MailDataFactory sets it, and the same charset is passed.
	 */
	public static void setToNames( VaultletMailData vaultletData, String[] source, String workingCharset ) {

		vaultletData.setToNames( encodeNames( source, workingCharset ) );

	}

	/**
	 * Below version 3 the stored array is returned as it is; from version 3 on it is decoded, so a
	 * null or empty array becomes an empty one. The Cc, Bcc and From getters follow the same rule.
	 */
	public static String[] getToNames( VaultletMailData vaultletData, String workingCharset ) {

		String[] workingToNames;

		if ( vaultletData.getVersion( ) >= 3 ) {
			workingToNames = decodeNames( vaultletData.getToNames( ), workingCharset );
		} else {
			workingToNames = vaultletData.getToNames( );
		}

		return workingToNames;

	}

	public static void setCcNames( VaultletMailData vaultletData, String[] source, String workingCharset ) {

		vaultletData.setCcNames( encodeNames( source, workingCharset ) );

	}

	public static String[] getCcNames( VaultletMailData vaultletData, String workingCharset ) {

		String[] workingCcNames;

		if( vaultletData.getVersion( ) >= 3 ) {
			workingCcNames = decodeNames( vaultletData.getCcNames( ), workingCharset );
		} else {
			workingCcNames = vaultletData.getCcNames( );
		}

		return workingCcNames;

	}

	public static String[] getBccNames( VaultletMailData vaultletData, String workingCharset ) {

		String[] workingBccNames;

		if ( vaultletData.getVersion( ) >= 3 ) {
			workingBccNames = decodeNames( vaultletData.getBccNames( ), workingCharset );
		} else {
			workingBccNames = vaultletData.getBccNames( );
		}

		return workingBccNames;

	}

	public static void setFromNames( VaultletMailData vaultletData, String[] source, String workingCharset ) {

		vaultletData.setFromNames( encodeNames( source, workingCharset ) );

	}

	public static String[] getFromNames( VaultletMailData vaultletData, String workingCharset ) {

		String[] workingFromNames;

		if ( vaultletData.getVersion( ) >= 3 ) {
			workingFromNames = decodeNames( vaultletData.getFromNames( ), workingCharset );
		} else {
			workingFromNames = vaultletData.getFromNames( );
		}

		return workingFromNames;

	}

	/**
	 * Turns each name's bytes in workingCharset into Base64 text, so Ann under UTF-8 becomes QW5u.
	 * Null entries become empty strings, and a null or empty array gives an empty array.
	 */
	private static String[] encodeNames( String[] names, String workingCharset ) {

		// bail out when given a length-zero array to work with.
		if ( names == null || names.length == 0 ) {
			return new String[ 0 ];
		}

		// convert the names' bytes in the given charset through the codec into UTF-8 Strings.
		String[] convertedNames = new String[ names.length ];
		try{
			for ( int index = 0; index < names.length; index++ ) {

				if ( names[ index ] != null ) {
					convertedNames[ index ] = new String( Base64.encode( names[ index ].getBytes( workingCharset ) ), "UTF-8" );
				} else {
					convertedNames[ index ] = "";
				}

			}
		} catch ( UnsupportedEncodingException uee ) {
			// ignored, remaining names stay unset
		}

		return convertedNames;

	}

	/**
	 * The inverse of encodeNames: QW5u read under UTF-8 gives Ann. Null or empty entries become
	 * empty strings instead of being decoded.
	 */
	private static String[] decodeNames( String[] names, String workingCharset ) {

		// bail out when given a length-zero array to work with.
		if ( names == null || names.length == 0 ) {
			return new String[ 0 ];
		}

		// convert the names' UTF-8 bytes through the codec into Strings in the given charset.
		String[] convertedNames = new String[ names.length ];
		try{
			for ( int index = 0; index < names.length; index++ ) {

				if ( names[ index ] != null && ! names[ index ].equals( "" ) ) {
					convertedNames[ index ] = new String( Base64.decode( names[ index ].getBytes( "UTF-8" ) ), workingCharset );
				} else {
					convertedNames[ index ] = "";
				}

			}
		} catch ( UnsupportedEncodingException uee ) {
			// ignored, remaining names stay unset
		}

		return convertedNames;

	}

	/**
	 * Collects addresses in the order local, private, grouped, keeping only those whose address
	 * ends with domainName, duplicates included. All three arrays must be non-null.
	 */
	public static String[] getSystemRecipients( String domainName,
	                                            MailContact[] localRecipientABEntries,
	                                            MailContact[] privateRecipientABEntries,
	                                            MailContact[] groupedAddressBookEntries )
	{

		int totalEntries = localRecipientABEntries.length + privateRecipientABEntries.length + groupedAddressBookEntries.length;
		if ( totalEntries == 0 ) {
			return new String[ 0 ];
		}

		Vector tempRecipients = new Vector( totalEntries );
		
		for ( int index = 0; index < localRecipientABEntries.length; index++ ) {

			// must only send mail to inside domain.
			if ( localRecipientABEntries[ index ].getEmailAddress( ).endsWith( domainName ) ) {
				tempRecipients.add( localRecipientABEntries[ index ].getEmailAddress( ) );
			}

		}

		for ( int index = 0; index < privateRecipientABEntries.length; index++ ) {

			// must only send mail to inside domain.
			if ( privateRecipientABEntries[ index ].getEmailAddress( ).endsWith( domainName ) )
			{
				tempRecipients.add( privateRecipientABEntries[ index ].getEmailAddress( ) );
			}

		}

		for ( int index = 0; index < groupedAddressBookEntries.length; index++ ) {

			// must only send mail to inside domain.
			if ( groupedAddressBookEntries[ index ].getEmailAddress( ).endsWith( domainName ) ) {
				tempRecipients.add( groupedAddressBookEntries[ index ].getEmailAddress( ) );
			}

		}

		if ( debug ) {
			for ( int index=0; index < tempRecipients.size( ); index++ ) {
				System.out.println( "systemRecipients[" + index + "] [" + tempRecipients.get( index ) + "]" );
			}
		}

		return (String[]) tempRecipients.toArray( new String[ tempRecipients.size( ) ] );

	}

	/**
	 * Concatenates the arrays in parameter order (private, local, external) with no filtering or
	 * removal of duplicates. All three must be non-null.
	 */
	public static MailContact[] mergeAddressBookEntries(
		MailContact[] privateRecipientABEntries,
		MailContact[] localRecipientABEntries,
		MailContact[] externalABEntries )
	{

		int totalEntries = privateRecipientABEntries.length + localRecipientABEntries.length + externalABEntries.length;
		if ( totalEntries == 0 ) {
			return new MailContact[ 0 ];
		}

		Vector externalRecipientABEntriesVector = new Vector( totalEntries );
		
		int index;
		for ( index = 0; index < privateRecipientABEntries.length; index++ ) {
			externalRecipientABEntriesVector.add( privateRecipientABEntries[ index ] );
		}

		for ( index = 0; index < localRecipientABEntries.length; index++ ) {
			externalRecipientABEntriesVector.add( localRecipientABEntries[ index ] );
		}

		for ( index = 0; index < externalABEntries.length; index++ ) {
			externalRecipientABEntriesVector.add( externalABEntries[ index ] );
		}

		if ( debug ) {
			for ( index=0; index < externalRecipientABEntriesVector.size( ); index++ ) {
				System.out.println( "getExternalRecipientABEntries[" + index + "] [" + externalRecipientABEntriesVector.get( index ) + "]" );
			}
		}

		return (MailContact[]) externalRecipientABEntriesVector.toArray( new MailContact[ externalRecipientABEntriesVector.size( ) ] );

	}

	/**
	 * The result is parallel to mailContacts, so index i from getDisplayNames and from
	 * getAddresses describes the same contact.
	 */
	public static String[] getDisplayNames( MailContact[] mailContacts ) {

		if ( mailContacts == null || mailContacts.length == 0 ) {
			return new String[ 0 ];
		}

		String[] displayNames = new String[ mailContacts.length ];
		for ( int count=0; count < mailContacts.length; count++ ) {
			displayNames[ count ] = mailContacts[ count ].getName( );
		}

		return displayNames;

	}

	public static String[] getAddresses( MailContact[] mailContacts ) {

		if ( mailContacts == null || mailContacts.length == 0 ) {
			return new String[ 0 ];
		}

		String[] addresses = new String[ mailContacts.length ];
		for ( int count=0; count < mailContacts.length; count++ ) {
			addresses[count] = mailContacts[ count ].getEmailAddress( );
		}

		return addresses;

	}

	/**
	 * The flag is static, so this switches debug output for every caller of these helpers.
	 */
	public static void setDebug( boolean state ) {
		debug = state;
	}

}
