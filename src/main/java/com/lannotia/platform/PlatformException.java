/*
 * Checked exception for platform errors, with or without a message.
 */
package com.lannotia.platform;

public class PlatformException extends Exception {

    public PlatformException() {
        super();
    }

    public PlatformException(String message) {
        super(message);
    }
}
