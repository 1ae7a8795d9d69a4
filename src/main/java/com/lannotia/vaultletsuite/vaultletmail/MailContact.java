/*
 * Holds an address-book contact whose name and notes are kept Base64-encoded and decoded as UTF-8
 * by their getters. Contacts sort by a case-insensitive comparison of their toString display text.
 */
package com.lannotia.vaultletsuite.vaultletmail;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

import org.bouncycastle.util.encoders.Base64;

public class MailContact implements Serializable, Comparable {

    private final String CHARSET_NAME = "UTF-8";
    private final String ENCODING_NAME = "UTF-8";
    private long id;
    private long ownerId;
    private long recipientId;
    private String emailAddress;
    private String name = "";
    private String notes = "";
    private int statusId;

    public long getId() {
	return id;
    }

    public long getOwnerId() {
	return ownerId;
    }

    public long getRecipientId() {
	return recipientId;
    }

    /**
     * setName stores its argument unchanged, so it must already be Base64 text for this decode to
     * work. An empty field returns empty without decoding.
     */
    public String getName() {
	String rval = "";
	if (!name.equals("")) {
	    try {
		rval = new String(Base64.decode(name.getBytes(CHARSET_NAME)), ENCODING_NAME);
	    } catch (UnsupportedEncodingException ex) {
		// Falls back to the stored text if UTF-8 is reported as unsupported.
		rval = name;
	    }
	}
	return rval;
    }

    public String getEmailAddress() {
	return emailAddress;
    }

    public String getNotes() {
	String rval = "";
	if (!notes.equals("")) {
	    try {
		rval = new String(Base64.decode(notes.getBytes(CHARSET_NAME)), ENCODING_NAME);
	    } catch (UnsupportedEncodingException ex) {
		rval = notes;
	    }
	}
	return rval;
    }

    public int getStatusId() {
	return statusId;
    }

    public void setRecipientId(long recipientId) {
	this.recipientId = recipientId;
    }

    public void setName(String name) {
	this.name = name;
    }

    public void setEmailAddress(String email) {
	this.emailAddress = email;
    }

    @Override
    public String toString() {
	String rval = emailAddress;
	// Tests the stored encoded name but shows the decoded one, in the form Name <address>; with no
	// name only the address is returned.
	if (name.trim().length() > 0) {
	    rval = (getName() + " <" + emailAddress + ">").trim();
	}
	return rval;
    }

    public String describe() {
	return
	    "{id=" + getId() + " " +
	    "ownerId=" + getOwnerId() + " " +
	    "recipientId=" + getRecipientId() + " " +
	    "emailAddress=" + getEmailAddress() + " " +
	    "name=" + getName() + " notes=" + getNotes() + " " +
	    "statusId=" + getStatusId() + "}";
    }

    /**
     * Compares the lowercased display texts char by char and returns the difference of the first
     * unequal chars, else the length difference. For example, ann against anna gives 3 - 4 = -1.
     */
    public int compareDisplayText(MailContact o) {
	String thisText = this.toString().toLowerCase();
	String otherText = o.toString().toLowerCase();
	int thisLength = thisText.toCharArray().length;
	int otherLength = otherText.toCharArray().length;
	int commonLength;

	commonLength = Math.min(thisLength, otherLength);
	char thisChar;
	char otherChar;
	char[] thisChars = thisText.toCharArray();
	char[] otherChars = otherText.toCharArray();

	for (int i = 0; i < commonLength; i++) {
	    thisChar = thisChars[i];
	    otherChar = otherChars[i];
	    if (thisChar != otherChar) {
		return (thisChar - otherChar);
	    }
	}
	return thisLength - otherLength;
    }

    @Override
    public int compareTo(Object t) {
	// An argument that is not a MailContact throws ClassCastException.
	return this.compareDisplayText((MailContact) t);
    }
}
