/*
 * Turns an XML fault string into a checked exception by reading its type and msg tags with
 * TagExtractor. toString and getMessage report these parsed values instead of Exception's own
 * message.
 */
package com.lannotia.soap.fault;

import com.lannotia.xml.TagExtractor;

public class SoapException extends Exception {

	String type;
	String message;

	
	public SoapException(String xmlException) {
		// A missing tag falls back: the type becomes GenericSoapException and the message becomes
		// the whole XML text.
		if ( TagExtractor.extractTag("type", xmlException) == null ) {
			this.type = "GenericSoapException";
		} else {
			this.type = TagExtractor.extractTag("type", xmlException);
		}
		
		if ( TagExtractor.extractTag("msg", xmlException) == null ) {
			this.message = xmlException;
		} else {
			this.message = TagExtractor.extractTag("msg", xmlException);
		}
	}
	
	
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer("SoapException of type [");
		buf.append(type);
		buf.append("] says [");
		buf.append(message);
		buf.append("]");
		return buf.toString();
	}

	
	@Override
	public String getMessage() {
		return this.message;
	}
	
	
	public boolean isOfType(String t) {
		// Matching ignores case. An empty stored type or a null argument gives false.
		if (this.type.length() == 0) return false;
		try {
			if ( ! this.type.toLowerCase().equals(t.toLowerCase()) ) return false;
		} catch (NullPointerException e) {
			// No type given to compare against
			return false;
		}

		return true;
		
	}
	
}
