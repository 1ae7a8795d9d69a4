package com.lannotia.vaultletsuite.exceptions;

/**
 * SuiteException.java
 * 
 * This class represents an exception thrown by an action
 * within any of the suite applications.
 * 
 */
public class SuiteException extends Exception {
	public SuiteException() {
		super();
	}
	/**
	 * @param message
	 */
	public SuiteException(String message) {
		super(message);
	}
	public String toString() {
		return super.toString();
	}
}
