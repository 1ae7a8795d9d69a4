/*
 * Optional-message subclass of AccountException, caught by any handler written for
 * AccountException or Exception.
 */
package com.lannotia.account.error;

public class KeyRevokedException extends AccountException {

    public KeyRevokedException() {
	super();
    }

    public KeyRevokedException(String msg) {
	super(msg);
    }

    public String toString() {
	return super.toString();
    }
}
