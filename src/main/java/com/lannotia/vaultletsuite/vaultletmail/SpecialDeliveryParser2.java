package com.lannotia.vaultletsuite.vaultletmail;

import com.lannotia.core.crypto.error.EncryptionException;
import com.lannotia.passphrase.PassphraseDecrypter;
import com.lannotia.core.error.BaseException;
import com.lannotia.vaultletsuite.exceptions.LookupException;

import org.bouncycastle.util.encoders.Hex;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpecialDeliveryParser2 {
	public static boolean debug = false;
	public static boolean verbose = false;

	//------------------------------------------------------------------------------------
	// UTILITY METHODS...
	//------------------------------------------------------------------------------------
	/**
	 * Extracts the SpecialDelivery Message from the given bulk text.
	 * 
	 * @param bulkTextIn
	 *            the text containing the SpecialDelivery Message
	 * @return String representing the SD Message
	 * @throws LookupException
	 *             if the text holds no SD message block
	 */
	public static String extractSpecialDeliveryMessage(String bulkTextIn) throws LookupException, IOException {
		// millis is only read when debug is set, so the timing shown at the end assumes debug did
		// not change during the call.
		long millis = 0L;
		if (debug) {
			millis = System.currentTimeMillis();
		}

		// check for valid SD block
		if (!hasSpecialDeliveryBlock(bulkTextIn)) {
			// This check makes the bare find() calls below safe; without it, end() and start()
			// would throw IllegalStateException when a tag is missing.
			throw new LookupException("Unable to find SpecialDelivery message block");
		}// end if

		//------------------------------------
		// find the opening SD tag's ends index
		//------------------------------------
		Pattern openingTagPattern = Pattern
				.compile("\\[[\\s]{0,}B[\\s]{0,}e[\\s]{0,}g[\\s]{0,}i[\\s]{0,}n[\\s]{0,}V[\\s]{0,}a[\\s]{0,}u[\\s]{0,}l[\\s]{0,}t[\\s]{0,}l[\\s]{0,}e[\\s]{0,}t[\\s]{0,}M[\\s]{0,}a[\\s]{0,}i[\\s]{0,}l[\\s]{0,}S[\\s]{0,}p[\\s]{0,}e[\\s]{0,}c[\\s]{0,}i[\\s]{0,}a[\\s]{0,}l[\\s]{0,}D[\\s]{0,}e[\\s]{0,}l[\\s]{0,}i[\\s]{0,}v[\\s]{0,}e[\\s]{0,}r[\\s]{0,}y[\\s]{0,}M[\\s]{0,}e[\\s]{0,}s[\\s]{0,}s[\\s]{0,}a[\\s]{0,}g[\\s]{0,}e[\\s]{0,}\\]");
		if (debug)
			System.out.println("bulkText [" + bulkTextIn + "]");
		String bulkText = bulkTextIn;

		// Each tag pattern allows any amount of whitespace, including line breaks, between its
		// letters, so a tag split across wrapped lines still matches.
		Matcher openingTagMatcher = openingTagPattern.matcher(bulkText);
		// Only the first opening tag counts; with several blocks in the text, the rest are
		// ignored.
		openingTagMatcher.find();
		int openTagEndsIndex = openingTagMatcher.end();
		if (debug)
			System.out.println("openTagEndsIndex [" + openTagEndsIndex + "]");

		//------------------------------------
		// find the closing SD tag's begins index
		//------------------------------------
		Pattern closingTagPattern = Pattern
				.compile("\\[[\\s]{0,}E[\\s]{0,}n[\\s]{0,}d[\\s]{0,}V[\\s]{0,}a[\\s]{0,}u[\\s]{0,}l[\\s]{0,}t[\\s]{0,}l[\\s]{0,}e[\\s]{0,}t[\\s]{0,}M[\\s]{0,}a[\\s]{0,}i[\\s]{0,}l[\\s]{0,}S[\\s]{0,}p[\\s]{0,}e[\\s]{0,}c[\\s]{0,}i[\\s]{0,}a[\\s]{0,}l[\\s]{0,}D[\\s]{0,}e[\\s]{0,}l[\\s]{0,}i[\\s]{0,}v[\\s]{0,}e[\\s]{0,}r[\\s]{0,}y[\\s]{0,}M[\\s]{0,}e[\\s]{0,}s[\\s]{0,}s[\\s]{0,}a[\\s]{0,}g[\\s]{0,}e[\\s]{0,}\\]");
		Matcher closingTagMatcher = closingTagPattern.matcher(bulkText);
		// The first closing tag after the opening tag is taken, so a closing tag quoted before it
		// is skipped.
		closingTagMatcher.find(openTagEndsIndex);
		int closeTagBeginsIndex = closingTagMatcher.start();

		if (debug) {
			System.out.println("openTagEndsIndex [" + openTagEndsIndex + "]");
			System.out.println("closeTagBeginsIndex [" + closeTagBeginsIndex + "]");
			System.out.println("bulkText.length() [" + bulkTextIn.length() + "]");
		}

		//------------------------------------
		// return the extracted text
		//------------------------------------
		// trims out the extraneous whitespace, if any
		String taggedContent = bulkTextIn.substring(openTagEndsIndex, closeTagBeginsIndex).trim();

		// replaces any obfuscated tags
		taggedContent = taggedContent.replaceAll("\\[AT\\]", "@");
		// replaceAll takes the bracketed placeholders as regex patterns, which is why the brackets
		// are escaped; the replacements contain no $ or backslash and go in literally.
		taggedContent = taggedContent.replaceAll("\\[DOT\\]", ".");
		taggedContent = taggedContent.replaceAll("\\[Q\\]", "\"");

		if (debug) {
			System.out.println("taggedContent [" + taggedContent + "]");
			long deltaMillis = System.currentTimeMillis() - millis;
			System.out.println("Time to extract SD block [" + deltaMillis + "]ms");
		}

		// The [AT], [DOT] and [Q] placeholders are replaced above, before decodeTaggedContent
		// turns every remaining square bracket into an angle bracket.
		return decodeTaggedContent(taggedContent);
	}// end extractSpecialDeliveryMessage() method

	/**
	 * Decodes the binarize SD block
	 * 
	 * @param content
	 *            containing the stuff we want to decode
	 */
	public static String decodeTaggedContent(String content) throws IOException {
		/*
		 * Join the lines first, then change [ and ] to angle brackets and
		 * drop the whitespace after the first closing bracket.
		 */
		StringBuffer in = VaultletMailUtils.joinLines(content);
		// Brackets are swapped in place, so the length stays the same for the whole loop.
		int len = in.length();
		for (int i = 0; i < len; i++) {
			if (in.charAt(i) == '[')
				in.setCharAt(i, '<');
			else if (in.charAt(i) == ']')
				in.setCharAt(i, '>');
		}
		// If no '>' exists, indexOf returns -1 and charAt(-1) throws; a block with no closing
		// bracket fails here.
		int x = in.indexOf(">");
		// From the first '>' to the end, all whitespace is removed, not only the run right after
		// it. Example: "<a> b c" becomes "<a>bc". The index only moves forward when nothing is
		// deleted.
		while (x < in.length()) {
			if (Character.isWhitespace(in.charAt(x))) {
				in.deleteCharAt(x);
			} else {
				++x;
			}
		}

		/* Our encoding is based in UTF-8. So convert back before returning */
		byte[] bytes = in.toString().getBytes("UTF-8");
		// Encoding to UTF-8 and decoding it again gives back the same text for well-formed
		// strings.
		return new String(bytes, "UTF-8");
	}// end decodeTaggedContent() methods

	//------------------------------------------------------------------------------------
	// UTILITY METHODS...
	//------------------------------------------------------------------------------------
	private final static Pattern openingTagPattern = Pattern
			.compile("\\[[\\s]{0,}B[\\s]{0,}e[\\s]{0,}g[\\s]{0,}i[\\s]{0,}n[\\s]{0,}V[\\s]{0,}a[\\s]{0,}u[\\s]{0,}l[\\s]{0,}t[\\s]{0,}l[\\s]{0,}e[\\s]{0,}t[\\s]{0,}M[\\s]{0,}a[\\s]{0,}i[\\s]{0,}l[\\s]{0,}S[\\s]{0,}p[\\s]{0,}e[\\s]{0,}c[\\s]{0,}i[\\s]{0,}a[\\s]{0,}l[\\s]{0,}D[\\s]{0,}e[\\s]{0,}l[\\s]{0,}i[\\s]{0,}v[\\s]{0,}e[\\s]{0,}r[\\s]{0,}y[\\s]{0,}M[\\s]{0,}e[\\s]{0,}s[\\s]{0,}s[\\s]{0,}a[\\s]{0,}g[\\s]{0,}e[\\s]{0,}\\]");
	private final static Pattern closingTagPattern = Pattern
			.compile("\\[[\\s]{0,}E[\\s]{0,}n[\\s]{0,}d[\\s]{0,}V[\\s]{0,}a[\\s]{0,}u[\\s]{0,}l[\\s]{0,}t[\\s]{0,}l[\\s]{0,}e[\\s]{0,}t[\\s]{0,}M[\\s]{0,}a[\\s]{0,}i[\\s]{0,}l[\\s]{0,}S[\\s]{0,}p[\\s]{0,}e[\\s]{0,}c[\\s]{0,}i[\\s]{0,}a[\\s]{0,}l[\\s]{0,}D[\\s]{0,}e[\\s]{0,}l[\\s]{0,}i[\\s]{0,}v[\\s]{0,}e[\\s]{0,}r[\\s]{0,}y[\\s]{0,}M[\\s]{0,}e[\\s]{0,}s[\\s]{0,}s[\\s]{0,}a[\\s]{0,}g[\\s]{0,}e[\\s]{0,}\\]");

	/**
	 * Examines the given bulk text to determine if the text contains the opening and closing Special Delivery message tags.
	 * 
	 * @param bulkText
	 *            the text to examine for the SD tags
	 * @return true if the supplied bulk text contains the opening and closing SD tags
	 */
	public static boolean hasSpecialDeliveryBlock(String bulkText) {
		//------------------------------------
		// find the opening SD tag
		//------------------------------------
		Matcher openingTagMatcher = openingTagPattern.matcher(bulkText);
		// This static pattern is the same expression as the local one in
		// extractSpecialDeliveryMessage; the two must be changed together or this check and the
		// extraction will disagree.
		boolean openingTagBeginFound = openingTagMatcher.find();
		if (debug)
			System.out.println("openingTagPattern openingMatchFound [" + openingTagBeginFound + "]");
		// if no match, then no block in the incoming text
		if (openingTagBeginFound == false) {
			return false;
		}//end if

		//------------------------------------
		// find the closing SD tag
		//------------------------------------
		Matcher closeTagMatcher = closingTagPattern.matcher(bulkText);
		boolean closingTagFound = closeTagMatcher.find();
		// Unlike the other traces, this line prints even when debug is off.
		System.out.println("closingTagPattern closingMatchFound [" + closingTagFound + "]");

		// return true if block found, else false
		return closingTagFound;
	}// end hasSpecialDeliveryBlock() method

	//------------------------------------------------------------------------------------
	// UTILITY METHODS...
	//------------------------------------------------------------------------------------
	public static int getSdOpenTagBeginIndex(String bulkText) {
		//------------------------------------
		// find the opening SD tag's begin index
		//------------------------------------
		if (debug)
			System.out.println("getSdOpenTagBeginIndex() called...");
		Pattern openingTagPattern = Pattern
				.compile("\\[[\\s]{0,}B[\\s]{0,}e[\\s]{0,}g[\\s]{0,}i[\\s]{0,}n[\\s]{0,}V[\\s]{0,}a[\\s]{0,}u[\\s]{0,}l[\\s]{0,}t[\\s]{0,}l[\\s]{0,}e[\\s]{0,}t[\\s]{0,}M[\\s]{0,}a[\\s]{0,}i[\\s]{0,}l[\\s]{0,}S[\\s]{0,}p[\\s]{0,}e[\\s]{0,}c[\\s]{0,}i[\\s]{0,}a[\\s]{0,}l[\\s]{0,}D[\\s]{0,}e[\\s]{0,}l[\\s]{0,}i[\\s]{0,}v[\\s]{0,}e[\\s]{0,}r[\\s]{0,}y[\\s]{0,}M[\\s]{0,}e[\\s]{0,}s[\\s]{0,}s[\\s]{0,}a[\\s]{0,}g[\\s]{0,}e[\\s]{0,}\\]");

		// With no opening tag, find() fails and start() throws IllegalStateException; callers
		// should first check with hasSpecialDeliveryBlock.
		Matcher openingTagMatcher = openingTagPattern.matcher(bulkText);
		openingTagMatcher.find();
		int openTagBeginsIndex = openingTagMatcher.start();
		if (debug)
			System.out.println("openTagBeginsIndex [" + openTagBeginsIndex + "]");

		return openTagBeginsIndex;
	}// end getSdOpenTagBeginIndex() methods

	public static int getSdCloseTagEndIndex(String bulkText) {
		//------------------------------------
		// find the closing SD tag's ends index
		//------------------------------------
		if (debug)
			System.out.println("getSdCloseTagEndsIndex() called...");
		Pattern closingTagPattern = Pattern
				.compile("\\[[\\s]{0,}E[\\s]{0,}n[\\s]{0,}d[\\s]{0,}V[\\s]{0,}a[\\s]{0,}u[\\s]{0,}l[\\s]{0,}t[\\s]{0,}l[\\s]{0,}e[\\s]{0,}t[\\s]{0,}M[\\s]{0,}a[\\s]{0,}i[\\s]{0,}l[\\s]{0,}S[\\s]{0,}p[\\s]{0,}e[\\s]{0,}c[\\s]{0,}i[\\s]{0,}a[\\s]{0,}l[\\s]{0,}D[\\s]{0,}e[\\s]{0,}l[\\s]{0,}i[\\s]{0,}v[\\s]{0,}e[\\s]{0,}r[\\s]{0,}y[\\s]{0,}M[\\s]{0,}e[\\s]{0,}s[\\s]{0,}s[\\s]{0,}a[\\s]{0,}g[\\s]{0,}e[\\s]{0,}\\]");
		Matcher closingTagMatcher = closingTagPattern.matcher(bulkText);
		// The first closing tag after the opening tag is taken. With none, end() throws
		// IllegalStateException, as with the opening tag.
		closingTagMatcher.find(getSdOpenTagBeginIndex(bulkText));
		int closeTagEndsIndex = closingTagMatcher.end();
		if (debug)
			System.out.println("closeTagEndsIndex [" + closeTagEndsIndex + "]");

		return closeTagEndsIndex;
	}

	public static void cipherRetainedContent(SealedEnvelope envelope, PassphraseDecrypter decrypter, byte[] passphrase) throws EncryptionException, BaseException,
			UnsupportedEncodingException {

		// A null or empty header is left as it is, and nothing is decrypted.
		if (envelope.retainedContentLocator != null && envelope.retainedContentLocator.length() > 0) {

			// The header is expected to be hex text that decodes to the encrypted bytes;
			// the decrypted bytes are read back as UTF-8 below.
			decrypter.setInput(Hex.decode(envelope.retainedContentLocator.getBytes("UTF-8")));
			decrypter.setPassphrase(passphrase);
			byte[] plainText = decrypter.decrypt();

			// The header is overwritten in place, so calling this twice would try to decrypt plain
			// text.
			envelope.retainedContentLocator = new String(plainText, "UTF-8");

			if (debug == true && verbose == true) {
				System.out.println("ENCRYPTED retainedContentLocator            [" + envelope.retainedContentLocator + "]");
				System.out.println("ENCRYPTED retainedContentLocator.length()   [" + envelope.retainedContentLocator.length() + "]");
				System.out.println("DECRYPTED retainedContentLocator            [" + envelope.retainedContentLocator + "]");
				System.out.println("DECRYPTED retainedContentLocator.length()   [" + envelope.retainedContentLocator.length() + "]");
			}
		} else {
			if (debug == true && verbose == true) {
				System.out.println("No retainedContentLocatorMetadata detected for this message");
			}
		}

	}

	/**
	 * Builds the download URL address for the specified file
	 * 
	 * @param downloadUrl
	 *            the baseDownloadURL used to fetch the file
	 * @param fileName
	 *            the fileName of the file to be downloaded
	 * @param challengeToken
	 *            the challengeToken used to secure the file
	 * @return the complete URL
	 */
	public static String buildFileUrl(String downloadUrl, String fileName, String challengeToken) throws UnsupportedEncodingException {
		StringBuffer sb = new StringBuffer(1024);
		sb.append(downloadUrl);
		sb.append("?file=");
		// Both values are form-encoded as UTF-8, so spaces become '+' and '&' or '=' in a name
		// cannot break the query. downloadUrl is appended as given.
		sb.append(URLEncoder.encode(fileName, "UTF-8"));
		sb.append("&challengeToken=");
		sb.append(URLEncoder.encode(challengeToken, "UTF-8"));

		return sb.toString();
	}// end buildFileUrl() method

	/**
	 * Only static members; the private constructor keeps the class from being instantiated.
	 */
	private SpecialDeliveryParser2() {
	}
}// end SpecialDeliveryParser2 class...
