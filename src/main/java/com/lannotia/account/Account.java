/*
 * Serializable bean for one account: id, enabled flag, account string, key pair id, email,
 * beta-tester flag, username and the first and last names. The names are held Base64-encoded:
 * setEncodedFirstName and setEncodedLastName store the text as given, and getFirstName and
 * getLastName decode it on each call, so toString shows readable names.
 */
package com.lannotia.account;

import org.bouncycastle.util.encoders.Base64;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class Account implements Serializable {

    private long id;
    private boolean accountEnabled;
    private String username;
    private String account;
    /**
     * Starts as "" rather than null, so the name getters return "" before any setter runs. Passing
     * null to a setter makes the matching getter throw NullPointerException at its equals check.
     */
    private String encodedFirstName = "";
    private String encodedLastName = "";
    private long keyPairId;
    private String email;
    private boolean betaTester;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }


    public boolean isAccountEnabled() {
        return accountEnabled;
    }

    public void setAccountEnabled(boolean accountEnabled) {
        this.accountEnabled = accountEnabled;
    }


    public void setBetaTester(boolean betaTester) {
        this.betaTester = betaTester;
    }


    public void setUsername(String username){
	    this.username = username;
    }


    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }


    /**
     * Returns "" when nothing is stored or UTF8 is unsupported; otherwise it decodes the stored
     * text as Base64 and reads the result as UTF8.
     */
    public String getFirstName() {
        if(!encodedFirstName.equals(""))
        try {
			// Only UnsupportedEncodingException is caught, so an error from Base64.decode on text
			// that is not valid Base64 reaches the caller.
			return new String(Base64.decode(encodedFirstName.getBytes("UTF8")), "UTF8");
		} catch (UnsupportedEncodingException e) {
			return "";
		} else return "";
    }

    /**
     * Expects text already in Base64 and encodes nothing, so storing "Sm9l" makes getFirstName
     * return "Joe".
     */
    public void setEncodedFirstName(String firstName) {
        this.encodedFirstName = firstName;
    }


    public void setEncodedLastName(String name) {
        this.encodedLastName = name;
    }

    
    /**
     * Mirrors getFirstName for the last name, with the same empty, null and decoding behavior.
     */
    public String getLastName() {
        if(!encodedLastName.equals(""))
        try {
			return new String(Base64.decode(encodedLastName.getBytes("UTF8")), "UTF8");
		} catch (UnsupportedEncodingException e) {
			return "";
		} else return "";
    }

    public long getKeyPairId() {
	return keyPairId;
    }

    public void setKeyPairId(long keyPairId) {
	this.keyPairId = keyPairId;
    }
    

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

        /**
         * Uses the decoded names, so every call decodes both fields again. The betaTester and
         * username fields are not printed.
         */
        public String toString() {
	StringBuffer sb = new StringBuffer("{");
	sb.append(new StringBuilder().append("id=").append(getId()).append(" ").append("accountEnabled=").append(isAccountEnabled()).append(" ").append("account=").append(getAccount()).append(" ").append("firstName=").append(getFirstName()).append(" ").append("lastName=").append(getLastName()).append(" ").append("keyPairId=").append(getKeyPairId()).append(" ").append("email=").append(getEmail()).toString());
	sb.append('}');
	return sb.toString();
    }
}
