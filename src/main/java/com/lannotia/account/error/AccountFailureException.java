/*
 * Checked exception without a message constructor, outside the AccountException hierarchy.
 */
package com.lannotia.account.error;

public class AccountFailureException extends Exception {

    public String toString() {
	return super.toString();
    }
}
