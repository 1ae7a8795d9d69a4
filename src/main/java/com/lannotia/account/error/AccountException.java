/*
 * Checked exception with an optional message; the locked, not-found, invalid and key exceptions
 * extend it.
 */
package com.lannotia.account.error;

public class AccountException extends Exception {

    public AccountException() {
	super();
    }

    public AccountException(String msg) {
	super(msg);
    }

    public String toString() {
	return super.toString();
    }
}
