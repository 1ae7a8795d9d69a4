/*
 * Subclass of AccountException taking an optional message; its toString only defers to
 * Exception's.
 */
package com.lannotia.account.error;

public class InvalidAccountException extends AccountException {

    public InvalidAccountException() {
	super();
    }

    public InvalidAccountException(String msg) {
	super(msg);
    }

    public String toString() {
	return super.toString();
    }
}
