/*
 * Holds one stored key record: owner id, key version, public and private key text with
 * fingerprints, issue, expiration and revocation data, a byte counter and a valid flag. Each
 * setter also raises a matching Set flag, and setId also pushes the id into an EntityId. Equality
 * needs setId to have been called on both records, then compares id plus every other data field
 * through matchesFields. hashCode mixes exactly those fields, so equal records hash alike.
 */
package com.lannotia.account.model;

import java.io.Serializable;

public class KeyRecord implements Serializable {

    private long id;
    /**
     * Each Set flag records whether its setter has run. Only idSet is read in this class, by
     * isIdSet for equals.
     */
    private boolean idSet = false;
    private long userId;
    private boolean userIdSet = false;
    private int keyVersion;
    private boolean keyVersionSet = false;
    private String publicKey;
    private boolean publicKeySet = false;
    private String publicKeyFingerprint;
    private boolean publicKeyFingerprintSet = false;
    private String privateKey;
    private boolean privateKeySet = false;
    private String privateKeyFingerprint;
    private boolean privateKeyFingerprintSet = false;
    private long issueDate;
    private boolean issueDateSet = false;
    private long expirationDate;
    private boolean expirationDateSet = false;
    /**
     * No code in this class assigns the revocation fields below. They are read only by their
     * getters, matchesFields, hashCode and toString.
     */
    private long revocationDate;
    private boolean revocationDateSet = false;
    private int reasonForRevocation;
    private boolean reasonForRevocationSet = false;
    private int revokedBy;
    private boolean revokedBySet = false;
    private String revocationText;
    private boolean revocationTextSet = false;
    private String revokedPrivateKeyPassphraseHint;
    private boolean revokedPrivateKeyPassphraseHintSet = false;
    private long bytesEncrypted;
    private boolean bytesEncryptedSet = false;
    private boolean valid;
    private boolean validSet = false;

    /**
     * Created eagerly so setId never meets null, and kept equal to id by setId. It plays no part
     * in equals, hashCode or toString.
     */
    private EntityId entityId = new EntityId();

    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
        this.idSet = true;
        this.entityId.setId(id);
    }

    public long getUserId() {
        return this.userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
        this.userIdSet = true;
    }

    public int getKeyVersion() {
        return this.keyVersion;
    }

    public void setKeyVersion(int keyVersion) {
        this.keyVersion = keyVersion;
        this.keyVersionSet = true;
    }

    public String getPublicKey() {
        return this.publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
        this.publicKeySet = true;
    }

    public String getPublicKeyFingerprint() {
        return this.publicKeyFingerprint;
    }

    public void setPublicKeyFingerprint(String publicKeyFingerprint) {
        this.publicKeyFingerprint = publicKeyFingerprint;
        this.publicKeyFingerprintSet = true;
    }

    public String getPrivateKey() {
        return this.privateKey;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
        this.privateKeySet = true;
    }

    public String getPrivateKeyFingerprint() {
        return this.privateKeyFingerprint;
    }

    public void setPrivateKeyFingerprint(String privateKeyFingerprint) {
        this.privateKeyFingerprint = privateKeyFingerprint;
        this.privateKeyFingerprintSet = true;
    }

    public long getIssueDate() {
        return this.issueDate;
    }

    public void setIssueDate(long issueDate) {
        this.issueDate = issueDate;
        this.issueDateSet = true;
    }

    public long getExpirationDate() {
        return this.expirationDate;
    }

    public void setExpirationDate(long expirationDate) {
        this.expirationDate = expirationDate;
        this.expirationDateSet = true;
    }

    public long getRevocationDate() {
        return this.revocationDate;
    }

    public int getReasonForRevocation() {
        return this.reasonForRevocation;
    }

    public int getRevokedBy() {
        return this.revokedBy;
    }

    public String getRevocationText() {
        return this.revocationText;
    }

    public String getRevokedPrivateKeyPassphraseHint() {
        return this.revokedPrivateKeyPassphraseHint;
    }

    public long getBytesEncrypted() {
	return this.bytesEncrypted;
    }

    public void setBytesEncrypted(long bytesEncrypted) {
        this.bytesEncrypted = bytesEncrypted;
        this.bytesEncryptedSet = true;
    }

    public boolean isValid() {
	return this.valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
        this.validSet = true;
    }


    public String toString() {
        StringBuffer sb = new StringBuffer("{");
        // Prints every data field in declaration order, including the private key text and
        // passphrase hint. The Set flags and entityId are left out.
        sb.append(new StringBuilder().append("id=").append(getId()).append(" ").append("userId=").append(getUserId()).append(" ").append("keyVersion=").append(getKeyVersion()).append(" ").append("publicKey=").append(getPublicKey()).append(" ").append("publicKeyFingerprint=").append(getPublicKeyFingerprint()) .append(" ").append("privateKey=").append(getPrivateKey()).append(" ").append("privateKeyFingerprint=").append(getPrivateKeyFingerprint()).append(" ").append("issueDate=").append(getIssueDate()).append(" ").append("expirationDate=").append(getExpirationDate()).append(" ").append("revocationDate=").append(getRevocationDate()).append(" ").append("reasonForRevocation=").append(getReasonForRevocation()).append(" ").append("revokedBy=").append(getRevokedBy()).append(" ").append("revocationText=").append(getRevocationText()).append(" ").append("revokedPrivateKeyPassphraseHint=").append(getRevokedPrivateKeyPassphraseHint()).append(" ").append("bytesEncrypted=").append(getBytesEncrypted()).append(" ").append("valid=").append(isValid()).toString());
        sb.append('}');
        return sb.toString();
    }

    protected boolean isIdSet() {
	// Reads idSet, not id, so a record given id 0 through setId counts as set while a fresh record
	// does not.
	return (true && idSet);
    }

    public boolean equals(final Object other) {
	// The identity check comes first so that even a record with no id set equals itself; without
	// it, the next line would make x.equals(x) false.
	if (this == other) return true;
	// A record whose id was never set equals no other record, even a copy with identical fields.
	if (!isIdSet()) return false;

            if (other instanceof KeyRecord) {
		final KeyRecord that = (KeyRecord) other;
                if (!that.isIdSet()) return false;
                boolean result = true;
		// The id is compared here because matchesFields skips it.
		result = result && (id == that.id);
		return result && this.matchesFields(that);
	}
	return false;
    }

	/**
	 * Compares every data field except id, so records for the same key under different ids can
	 * match. It ignores the Set flags, so an unset 0 and a set 0 look alike. Any argument that is
	 * not a KeyRecord gives false.
	 */
	public boolean matchesFields(final Object other) {
	    if (other instanceof KeyRecord) {
		final KeyRecord that = (KeyRecord) other;
		boolean result = true;
		result = result && (userId == that.userId);
		result = result && (keyVersion == that.keyVersion);
		// Null-safe string test: null matches only null, and otherwise String.equals decides. The
		// same pattern repeats for each string field.
		if (publicKey == null) {
		    result = result && (that.publicKey == null);
		} else {
		    result = result && (publicKey.equals(that.publicKey));
		}
		if (publicKeyFingerprint == null) {
		    result = result && (that.publicKeyFingerprint == null);
		} else {
		    result = result && (publicKeyFingerprint.equals(that.publicKeyFingerprint));
		}
		if (privateKey == null) {
		    result = result && (that.privateKey == null);
		} else {
		    result = result && (privateKey.equals(that.privateKey));
		}
		if (privateKeyFingerprint == null) {
		    result = result && (that.privateKeyFingerprint == null);
		} else {
		    result = result && (privateKeyFingerprint.equals(that.privateKeyFingerprint));
		}
		result = result && (issueDate == that.issueDate);
		result = result && (expirationDate == that.expirationDate);
		result = result && (revocationDate == that.revocationDate);
		result = result && (reasonForRevocation == that.reasonForRevocation);
		result = result && (revokedBy == that.revokedBy);
		if (revocationText == null) {
		    result = result && (that.revocationText == null);
		} else {
		    result = result && (revocationText.equals(that.revocationText));
		}
		if (revokedPrivateKeyPassphraseHint == null) {
		    result = result && (that.revokedPrivateKeyPassphraseHint == null);
		} else {
		    result = result && (revokedPrivateKeyPassphraseHint.equals(that.revokedPrivateKeyPassphraseHint));
		}
		result = result && (bytesEncrypted == that.bytesEncrypted);
		result = result && (valid == that.valid);
		return result;
	}
	return false;
    }

    /**
     * Uses exactly the fields equals compares (id plus those in matchesFields), so equal records
     * always get equal hashes. The Set flags are excluded, so a record with no id set hashes as if
     * its id were 0.
     */
    public int hashCode() {
	// Starts at 17 and multiplies by 37 before adding each field; with id 1 the first step gives
	// 37*17+1 = 630. Overflow simply wraps.
	int result = 17;
        // Each long is folded by xoring its high 32 bits into the low ones before the int cast: id
        // 4294967297 (2^32+1) becomes 2^32, which casts to 0.
        result = 37 * result + (int) (id ^ (id >>> 32));
        result = 37 * result + (int) (userId ^ (userId >>> 32));
        result = 37 * result + keyVersion;
        result = 37 * result + (publicKey != null ? publicKey.hashCode() : 0);
        result = 37 * result + (publicKeyFingerprint != null ? publicKeyFingerprint.hashCode() : 0);
        result = 37 * result + (privateKey != null ? privateKey.hashCode() : 0);
        result = 37 * result + (privateKeyFingerprint != null ? privateKeyFingerprint.hashCode() : 0);
        result = 37 * result + (int) (issueDate ^ (issueDate >>> 32));
        result = 37 * result + (int) (expirationDate ^ (expirationDate >>> 32));
        result = 37 * result + (int) (revocationDate ^ (revocationDate >>> 32));
        result = 37 * result + reasonForRevocation;
        result = 37 * result + revokedBy;
        result = 37 * result + (revocationText != null ? revocationText.hashCode() : 0);
        result = 37 * result + (revokedPrivateKeyPassphraseHint != null ? revokedPrivateKeyPassphraseHint.hashCode() : 0);
        result = 37 * result + (int) (bytesEncrypted ^ (bytesEncrypted >>> 32));
        // true maps to 0 and false to 1; any fixed mapping keeps equal records hashing alike.
        result = 37 * result + (valid ? 0 : 1);
        return result;
    }

}
