/*
 * Checked exception with no message, which UrlFetcher.fetchBytes throws when connecting fails.
 */
package com.lannotia.net;

public class FetchException extends Exception {
}
