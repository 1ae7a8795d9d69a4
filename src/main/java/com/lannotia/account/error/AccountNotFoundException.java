/*
 * AccountException subtype with an optional message; catching AccountException also catches it,
 * and toString adds nothing.
 */
package com.lannotia.account.error;

public class AccountNotFoundException extends AccountException {

    public AccountNotFoundException() {
	super();
    }

    public AccountNotFoundException(String msg) {
	super(msg);
    }

    public String toString() {
	return super.toString();
    }
}
