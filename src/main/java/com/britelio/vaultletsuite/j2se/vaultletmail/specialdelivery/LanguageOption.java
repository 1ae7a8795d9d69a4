/*
 * Holds a language code and display name; toString returns the display name, so list widgets show
 * it.
 */
package com.britelio.vaultletsuite.j2se.vaultletmail.specialdelivery;

public class LanguageOption {

	public String code, displayName;

	public String toString() {
	  return displayName;
	}
}
