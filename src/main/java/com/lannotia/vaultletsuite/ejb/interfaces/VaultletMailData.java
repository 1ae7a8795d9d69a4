/*
 * Carries one mail's addressing, content, signing and encryption details, view counts and
 * timestamps as a plain mutable bean with a public no-argument constructor and a get/set pair per
 * field. Setters store values as given with no checks, and reference fields (arrays, the
 * attachment list, the Properties) are kept by reference rather than copied. Nothing is derived:
 * every getter returns its field, which stays null, zero or false until its setter runs.
 */
package com.lannotia.vaultletsuite.ejb.interfaces;

import com.lannotia.vaultletsuite.vaultletmail.Attachment;

import java.util.ArrayList;
import java.util.Properties;

/**
 * One mail as it travels to and from the mail service, written and read as java.beans.XMLEncoder
 * XML (VaultletMailXml); the class, package and property names are that wire format.
 */
public class VaultletMailData {

    /**
     * Numeric fields start at zero; XMLEncoder writes only properties that differ from a freshly
     * constructed instance, so a zero or unset value is simply absent from the XML and decodes
     * back to the same default.
     */
    private long id;
    private int version;
    private int typeId;
    private int subtypeId;
    private int statusId;
    private String subject;
    private String content;
    private String contentType;
    private String oddBytesContent;
    private String challengeToken;
    private String signature;
    /**
     * Typed as ArrayList, so setBodyParts and getBodyParts use that concrete type; XMLEncoder
     * writes the list and then each Attachment in it as its own object.
     */
    private ArrayList<Attachment> bodyParts;
    private long senderId;
    private long recipientId;
    private String recipient;
    private long signingKeyPairId;
    private long encryptingKeyPairId;
    private int encryptionVersionId;
    private int signatureVersionId;
    private String signingKeySignature;
    private String encryptingKeySignature;
    /**
     * Read through getEncrypted rather than an is-prefixed getter; the bean introspector accepts
     * get for booleans too, so the property is named encrypted, and the same holds for
     * scopeControl and receiptRequested.
     */
    private boolean encrypted;
    /**
     * Address and name arrays are independent: no length match is kept between froms and fromNames
     * or tos and toNames, and a null array is left out of the XML while an empty one is written as
     * a zero-length array.
     */
    private String[] froms;
    private String[] tos;
    private String[] ccs;
    private String[] systemRecipients;
    private String[] fromNames;
    private String[] toNames;
    private String[] ccNames;
    private String[] bccNames;
    private boolean scopeControl;
    private boolean receiptRequested;
    /**
     * Nothing here compares views with maxViews or stops either from going negative.
     */
    private int maxViews;
    private int views;
    /**
     * Millisecond values are stored as set, with no check that creation precedes self-destruct or
     * expiration.
     */
    private long creationMillis;
    private long selfDestructMillis;
    private long expirationMillis;
    /**
     * Held by reference, so entries the caller adds after setExtendedProperties show up here and
     * in any later encoding.
     */
    private Properties extendedProperties;

    /**
     * Each get/set pair names one XML property; renaming either half changes or drops that
     * property, so XML written with the old name would no longer map onto this class.
     */
    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public int getVersion() { return version; }
    public void setVersion(int version) { this.version = version; }
    public int getTypeId() { return typeId; }
    public void setTypeId(int typeId) { this.typeId = typeId; }
    public int getSubtypeId() { return subtypeId; }
    public void setSubtypeId(int subtypeId) { this.subtypeId = subtypeId; }
    public int getStatusId() { return statusId; }
    public void setStatusId(int statusId) { this.statusId = statusId; }
    public String getSubject() { return subject; }
    public void setSubject(String subject) { this.subject = subject; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public String getContentType() { return contentType; }
    public void setContentType(String contentType) { this.contentType = contentType; }
    public String getOddBytesContent() { return oddBytesContent; }
    public void setOddBytesContent(String oddBytesContent) { this.oddBytesContent = oddBytesContent; }
    public String getChallengeToken() { return challengeToken; }
    public void setChallengeToken(String challengeToken) { this.challengeToken = challengeToken; }
    public String getSignature() { return signature; }
    public void setSignature(String signature) { this.signature = signature; }
    /**
     * Returns the stored list itself; callers that add or remove attachments change this bean
     * directly.
     */
    public ArrayList<Attachment> getBodyParts() { return bodyParts; }
    public void setBodyParts(ArrayList<Attachment> bodyParts) { this.bodyParts = bodyParts; }
    public long getSenderId() { return senderId; }
    public void setSenderId(long senderId) { this.senderId = senderId; }
    public long getRecipientId() { return recipientId; }
    public void setRecipientId(long recipientId) { this.recipientId = recipientId; }
    public String getRecipient() { return recipient; }
    public void setRecipient(String recipient) { this.recipient = recipient; }
    public long getSigningKeyPairId() { return signingKeyPairId; }
    public void setSigningKeyPairId(long signingKeyPairId) { this.signingKeyPairId = signingKeyPairId; }
    public long getEncryptingKeyPairId() { return encryptingKeyPairId; }
    public void setEncryptingKeyPairId(long encryptingKeyPairId) { this.encryptingKeyPairId = encryptingKeyPairId; }
    public int getEncryptionVersionId() { return encryptionVersionId; }
    public void setEncryptionVersionId(int encryptionVersionId) { this.encryptionVersionId = encryptionVersionId; }
    public int getSignatureVersionId() { return signatureVersionId; }
    public void setSignatureVersionId(int signatureVersionId) { this.signatureVersionId = signatureVersionId; }
    public String getSigningKeySignature() { return signingKeySignature; }
    public void setSigningKeySignature(String signingKeySignature) { this.signingKeySignature = signingKeySignature; }
    public String getEncryptingKeySignature() { return encryptingKeySignature; }
    public void setEncryptingKeySignature(String encryptingKeySignature) { this.encryptingKeySignature = encryptingKeySignature; }
    public boolean getEncrypted() { return encrypted; }
    public void setEncrypted(boolean encrypted) { this.encrypted = encrypted; }
    /**
     * Array getters hand out the stored array, so writing into an element alters what the bean
     * holds.
     */
    public String[] getFroms() { return froms; }
    public void setFroms(String[] froms) { this.froms = froms; }
    public String[] getTos() { return tos; }
    public void setTos(String[] tos) { this.tos = tos; }
    public String[] getCcs() { return ccs; }
    public void setCcs(String[] ccs) { this.ccs = ccs; }
    public String[] getSystemRecipients() { return systemRecipients; }
    public void setSystemRecipients(String[] systemRecipients) { this.systemRecipients = systemRecipients; }
    public String[] getFromNames() { return fromNames; }
    public void setFromNames(String[] fromNames) { this.fromNames = fromNames; }
    public String[] getToNames() { return toNames; }
    public void setToNames(String[] toNames) { this.toNames = toNames; }
    public String[] getCcNames() { return ccNames; }
    public void setCcNames(String[] ccNames) { this.ccNames = ccNames; }
    public String[] getBccNames() { return bccNames; }
    public void setBccNames(String[] bccNames) { this.bccNames = bccNames; }
    public boolean getScopeControl() { return scopeControl; }
    public void setScopeControl(boolean scopeControl) { this.scopeControl = scopeControl; }
    public boolean getReceiptRequested() { return receiptRequested; }
    public void setReceiptRequested(boolean receiptRequested) { this.receiptRequested = receiptRequested; }
    public int getMaxViews() { return maxViews; }
    public void setMaxViews(int maxViews) { this.maxViews = maxViews; }
    public int getViews() { return views; }
    public void setViews(int views) { this.views = views; }
    public long getCreationMillis() { return creationMillis; }
    public void setCreationMillis(long creationMillis) { this.creationMillis = creationMillis; }
    public long getSelfDestructMillis() { return selfDestructMillis; }
    public void setSelfDestructMillis(long selfDestructMillis) { this.selfDestructMillis = selfDestructMillis; }
    public long getExpirationMillis() { return expirationMillis; }
    public void setExpirationMillis(long expirationMillis) { this.expirationMillis = expirationMillis; }
    /**
     * Returns null until setExtendedProperties has been called with a non-null value.
     */
    public Properties getExtendedProperties() { return extendedProperties; }
    public void setExtendedProperties(Properties extendedProperties) { this.extendedProperties = extendedProperties; }
}
