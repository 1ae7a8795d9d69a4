/*
 * Checked exception carrying only an optional message; unlike SoapException, it parses nothing.
 */
package com.lannotia.soap.fault;

public class SoapRequestException extends Exception {

	public SoapRequestException () {}

	public SoapRequestException(String msg) {
		super(msg);
	}

}
