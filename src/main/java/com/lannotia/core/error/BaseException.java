/*
 * Plain checked exception with an optional message and no added fields or behavior.
 */
package com.lannotia.core.error;

public class BaseException extends Exception {

	public BaseException () {}

	public BaseException(String msg) {
		super(msg);
	}

}
