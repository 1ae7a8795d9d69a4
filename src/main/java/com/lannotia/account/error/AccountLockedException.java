/*
 * Subclass of AccountException, so any handler catching AccountException or Exception also
 * receives it.
 */
package com.lannotia.account.error;

public class AccountLockedException extends AccountException {

    public AccountLockedException() {
	super();
    }

    public AccountLockedException(String msg) {
	super(msg);
    }

    public String toString() {
	return super.toString();
    }
}
