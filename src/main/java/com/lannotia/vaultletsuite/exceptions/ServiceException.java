package com.lannotia.vaultletsuite.exceptions;

/**
 * ServiceException.java
 * 
 * This class represents an exception thrown by a service.
 * 
 */
public class ServiceException extends Exception {
	public String toString() {
		return super.toString();
	}
}
