/*
 * Returns the text between the first <name> and the next </name> after it, or null if either is
 * missing; an opening tag with attributes does not match.
 */
package com.lannotia.xml;

public final class TagExtractor {
	public static final String extractTag(String tagName, String text) {
		int startIndex = 0;
		int endIndex = 0;
		
		startIndex = text.indexOf("<" + tagName + ">");
		if (startIndex == -1) {
			return null;
		}
		startIndex += ("<" + tagName + ">").length();
		endIndex = text.indexOf("</" + tagName + ">", startIndex);
		if (endIndex == -1) {
			return null;
		}

		return text.substring(startIndex, endIndex);
	}
}
