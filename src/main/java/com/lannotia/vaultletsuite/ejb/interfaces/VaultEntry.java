/*
 * Carries one stored value as a serializable record, along with its user, name and group ids and
 * three millisecond timestamps. The setters for user, name, value and group store the field and
 * raise a paired flag; id and the timestamps have only getters. equals treats two entries as equal
 * when both report initialized and their id and every other field match. hashCode mixes the same
 * fields, so equal entries hash alike.
 */
package com.lannotia.vaultletsuite.ejb.interfaces;

import java.io.Serializable;

public class VaultEntry implements Serializable {
    /**
     * Read by isInitialized; while this is false, equals rejects every comparison except with the
     * same object.
     */
    private boolean initialized = false;
    private long id;
    private long userId;
    private boolean userIdSet = false;
    private int nameId;
    private boolean nameIdSet = false;
    private String value;
    private boolean valueSet = false;
    private int groupId;
    private boolean groupIdSet = false;
    private long creationMillis;
    private boolean creationSet = false;
    private long modificationMillis;
    private boolean modificationSet = false;
    private long lastAccessMillis;
    private boolean lastAccessSet = false;
    
    private LongKey key = new LongKey();
    
    public VaultEntry () {
    }
    
    public long getId () {
        return id;
    }
    
    public long getUserId () {
        return userId;
    }
    
    public void setUserId (long userId) {
        this.userId = userId;
        // Each setter raises its matching flag, which records that the field was assigned even
        // when the new value equals the default.
        userIdSet = true;
    }
    
    public int getNameId () {
        return nameId;
    }
    
    public void setNameId (int nameId) {
        this.nameId = nameId;
        nameIdSet = true;
    }
    
    public String getValue () {
        return value;
    }
    
    public void setValue (String value) {
        this.value = value;
        valueSet = true;
    }
    
    /**
     * Returns the ID of the group this entry belongs to.
     */
    public int getGroupId () {
        return groupId;
    }
    
    /**
     * Sets the ID of the group this entry belongs to.
     */
    public void setGroupId (int groupId) {
        this.groupId = groupId;
        groupIdSet = true;
    }
    
    public long getCreationMillis () {
        return creationMillis;
    }
    
    public long getModificationMillis () {
        return modificationMillis;
    }
    
    public long getLastAccessMillis () {
        return lastAccessMillis;
    }
    
    public String toString () {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("{");
        // A null value prints as the text null, because that is how StringBuffer.append(String)
        // writes a null.
        stringBuffer.append("id=").append(getId())
                .append(" ").append("userId=").append(getUserId())
                .append(" ").append("nameId=").append(getNameId())
                .append(" ").append("value=").append(getValue())
                .append(" ").append("groupId=").append(getGroupId())
                .append(" ").append("creationMillis=").append(getCreationMillis())
                .append(" ").append("modificationMillis=").append(getModificationMillis())
                .append(" ").append("lastAccessMillis=").append(getLastAccessMillis());
        stringBuffer.append("}");
        return stringBuffer.toString();
    }
    
    protected boolean isInitialized () {
        boolean result = true;
        result = result && initialized;
        return result;
    }
    
    public boolean equals (Object other) {
        // The identity check runs before the initialized check, so an entry always equals itself.
        if (this == other) {
            return true;
        }
        if (!isInitialized()) {
            return false;
        }
        if (other instanceof VaultEntry) {
            VaultEntry that = (VaultEntry) other;
            if (!that.isInitialized()) {
                return false;
            }
            boolean result = true;
            // id is compared here rather than in equalsFields, so equalsFields on its own can
            // match entries whose ids differ.
            result = result && (id == that.id);
            return (result && equalsFields(that));
        }
        return false;
    }
    
    /**
     * Compares every field except id and requires the other object to be a VaultEntry; it does not
     * look at the initialized flag.
     */
    public boolean equalsFields (Object other) {
        if (other instanceof VaultEntry) {
            VaultEntry that = (VaultEntry) other;
            boolean result = true;
            result = result && (userId == that.userId);
            result = result && (nameId == that.nameId);
            // Two null values count as equal, and a null value never matches a non-null one.
            if (value == null) {
                result = result && (that.value == null);
            }
            else {
                result = result && value.equals(that.value);
            }
            result = result && (groupId == that.groupId);
            result = result && (creationMillis == that.creationMillis);
            result = result && (modificationMillis == that.modificationMillis);
            result = result && (lastAccessMillis == that.lastAccessMillis);
            return result;
        }
        return false;
    }
    
    public int hashCode () {
        // Uses 17/37 mixing over the same fields that equals compares, folding each long's high
        // half onto its low half with xor; for id 1 the first step gives 37*17+1 = 630.
        int result = 17;
        result = 37 * result + (int) (id ^ (id >>> 32));
        result = 37 * result + (int) (userId ^ (userId >>> 32));
        result = 37 * result + nameId;
        result = 37 * result + (value == null ? 0 : value.hashCode());
        result = 37 * result + groupId;
        result = 37 * result + (int) (creationMillis ^ (creationMillis >>> 32));
        result = 37 * result + (int) (modificationMillis ^ (modificationMillis >>> 32));
        result = 37 * result + (int) (lastAccessMillis ^ (lastAccessMillis >>> 32));
        return result;
    }
}
