/*
 * AccountException subtype; handlers for AccountException catch it too, and the message is
 * optional.
 */
package com.lannotia.account.error;

public class KeyNotFoundException extends AccountException {

    public KeyNotFoundException() {
	super();
    }

    public KeyNotFoundException(String msg) {
	super(msg);
    }

    public String toString() {
	return super.toString();
    }
}
