/*
 * Checked exception with only the implicit no-argument constructor, so it carries no message.
 */
package com.lannotia.vaultletsuite.exceptions;

/**
 * ValidationException.java
 * 
 */
public class ValidationException extends Exception {
	public String toString() {
		return super.toString();
	}
}
