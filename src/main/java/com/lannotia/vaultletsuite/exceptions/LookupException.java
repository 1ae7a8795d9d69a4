package com.lannotia.vaultletsuite.exceptions;

/**
 * LookupException.java
 * 
 * This class represents an exception thrown when a look-up
 * method responds in an unknown/unexpected manner.  The 
 * accompanying message describes additional information.
 * 
 */
public class LookupException extends Exception {
	public LookupException() {
		super();
	}
	/**
	 * @param message
	 */
	public LookupException(String message) {
		super(message);
	}
}
