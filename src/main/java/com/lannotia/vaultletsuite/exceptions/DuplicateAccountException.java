package com.lannotia.vaultletsuite.exceptions;

/**
 * DuplicateAccountException.java
 * 
 * This class represents an exception thrown when attempting
 * to create an account record that is already in existence. 
 * 
 */
public class DuplicateAccountException extends Exception {
    public DuplicateAccountException() {
        super();
    }
    /**
     * @param message
     */
    public DuplicateAccountException(String message) {
        super(message);
    }
    public String toString() {
        return super.toString();
    }
}
