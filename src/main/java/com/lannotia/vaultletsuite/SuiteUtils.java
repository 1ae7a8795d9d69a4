package com.lannotia.vaultletsuite;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * SuiteUtils.java
 * 
 * Miscellaneous utility methods.
 * 
 */
public class SuiteUtils {

    private static boolean DEBUG;

    private static ResourceBundle bundle =
            ResourceBundle.getBundle("VSUtilsBundle");

    /**
     * This method removes spaces and other inappropriate
     * characters for use in the name of a file.
     * 
     * @param proposedName
     */
    public static String sanitizeName(String proposedName) {

    	// Letters and digits are lower-cased, spaces become hyphens, and underscore, hyphen and
    	// period are kept. Everything else is dropped, so "My File!.TXT" becomes "my-file.txt".
    	StringBuffer buff = new StringBuffer(proposedName.length());
    	for (int i=0; i<proposedName.length(); i++) {
    		char c = proposedName.charAt(i);
    		if (Character.isLetterOrDigit(c)) {
    			buff.append(Character.toLowerCase(c));
    		} else if (c == ' ' ) {
    			buff.append('-');
    		} else if (c == '_' ){
    			buff.append(c);
    		} else if (c == '-' ){
    			buff.append(c);
    		} else if (c == '.' ){
    			buff.append(c);
    		}
    	}

        // If every character was dropped, including for empty input, the result falls back to a
        // fixed name so it is never empty.
        if (buff.length() == 0) {
        	return "default-name";
        }

        return buff.toString();

    }


    /**
     * Picks a buffer size scaled to the given content length.
     *
     * @param contentLength
     */
    public static int bufferSizeFor(long contentLength) {

        int bufSize = 1024;

        // Content of up to 10240 bytes gets a buffer of exactly its length; zero or an unknown
        // (negative) length keeps the 1024-byte default.
        if (contentLength <= 10*bufSize) {
            bufSize = contentLength > 0 ? (int)contentLength : bufSize;
        } else if (contentLength > 10*bufSize
                    && contentLength < 250000) {
            // From 10241 up to 249999 bytes, the buffer is one tenth of the length; 100000 gives
            // 10000.
            bufSize = (int)(contentLength/10);
        } else if (contentLength > 250000
                && contentLength < 5000000) {
        	// From 250001 up to 4999999 bytes, the buffer is one twentieth; 1000000 gives 50000.
        	// Exactly 250000 falls through to the else branch below.
        	bufSize = (int)(contentLength/20);
        } else {
            // Everything else, including 5000000 and above, uses a fixed 250000-byte buffer.
            bufSize = 250000;
        }

        return bufSize;

    }


    /**
     * Returns the lower-cased extension (the last period
     * and the chars that follow it), or the whole name
     * if it contains no period.
     * 
     * @param strippedName
     */
    public static String getExtension(String strippedName) {
    	int idx = strippedName.lastIndexOf(".");
    	String ext = null;
    	if (idx != -1 ) {
    		// The whole name is lower-cased before taking the substring, so the index stays valid.
    		// "a.B.TXT" gives ".txt".
    		ext = strippedName.toLowerCase().substring(idx);
    	} else {
    		// With no period, the name comes back unchanged and not lower-cased.
    		ext = strippedName;
    	}
    	return ext;
    }


    /**
     * Builds and returns multi-lingual text
     * 
     * @param textStubNo
     * @param localizedNameStub
     * @param _bundle
     * @param prefix
     * @param startIndex
     */
    public static String buildLocalizedText(String textStubNo, String localizedNameStub,
            ResourceBundle _bundle, String prefix, int startIndex) {

        // The count key must hold an integer, or parseInt throws NumberFormatException. The stubs
        // read are localizedNameStub plus startIndex through startIndex plus count minus one.
        int textStubCount = Integer.parseInt(_bundle.getString(textStubNo));
        StringBuffer buff = new StringBuffer(128*textStubCount);
        buff.append(prefix);

        boolean htmlFormat = false;
        for (int i = startIndex; i < (textStubCount+startIndex); i++) {

            String localizedName = null;
            try {
                localizedName =
                    _bundle.getString(localizedNameStub+i);
                if (DEBUG) {
                    System.out.println("["+localizedNameStub+"]["+i+"] ["+localizedName+"]");
                }
            } catch (MissingResourceException x) {
                if (DEBUG) {
                    System.out.println("localizedNameStub"+i+" DOES NOT exist in bundle ["+_bundle.toString()+"]");
                }
                // A missing stub contributes an empty piece instead of failing the whole text.
                localizedName = "";
            }

            String localizedNameString = (localizedName == null ? "" : localizedName).trim();

            buff.append(localizedNameString);

            // HTML mode is decided only on the first piece: either the prefix or that first piece
            // starts with "<html". Once on, it stays on for the rest of the loop.
            if (i==startIndex && (prefix.toLowerCase(Locale.ENGLISH).startsWith("<html") || localizedNameString.toLowerCase(Locale.ENGLISH).startsWith("<html"))) {
                htmlFormat = true;
            }
            // In HTML mode, pieces not ending in "<br>" get a non-breaking space so adjacent
            // pieces do not run together.
            if (htmlFormat && !localizedNameString.endsWith("<br>")) {
                buff.append("&nbsp;");
            }
        }

        // The closing tags are added only when the prefix, not the first piece, opened the HTML.
        if (prefix.toLowerCase(Locale.ENGLISH).startsWith("<html")) {
            buff.append("</p></html>");
        }

        return buff.toString();

    }


    private SuiteUtils() {}

}
