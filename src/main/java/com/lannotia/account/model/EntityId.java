/*
 * Wraps a long id whose equality is by id alone; hashCode and toString cache their results until
 * setId resets them.
 */
package com.lannotia.account.model;

import java.io.Serializable;

public class EntityId implements Serializable {

	/**
	 * Assigning this field directly skips setId, which leaves the cached hash and string on the
	 * old id.
	 */
	public long id;
	private int cachedHash = 0;
	private StringBuffer cachedString = null;
	
	public EntityId() {
	}
	
	/**
	 * Resets the cached hash and string, so both follow the new id.
	 */
	public void setId(long id) {
		this.id = id;
		this.cachedHash = 0;
		this.cachedString = null;
	}
	
    public int hashCode() {
		if (cachedHash != 0) {
			return cachedHash;
		} else {
			// The += narrows the long to int: id 5 gives 5 and id 2^32 gives 0. Because 0 also
			// means not cached, such an id is recomputed on every call.
			cachedHash += this.id;
			return cachedHash;
		}
	}
	
    public boolean equals(final Object other) {
        if (!(other instanceof EntityId)) {
            return false;
        }
        EntityId castOther = (EntityId)other;
        return (true && this.id == castOther.id);
    }
    
    public String toString() {
        if (cachedString == null) {
            cachedString = new StringBuffer();
            cachedString.append("[.");
			cachedString.append(this.id);
			cachedString.append(".");
			cachedString.append("]");
		}
		return cachedString.toString();
    }
}
