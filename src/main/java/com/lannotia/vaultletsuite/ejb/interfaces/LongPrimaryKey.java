/*
 * Holds a long id as a serializable key whose equality, hash and text form come from that id. The
 * hash and the string are cached after first use, and setId lets the id be replaced.
 */
package com.lannotia.vaultletsuite.ejb.interfaces;

import java.io.Serializable;

public class LongPrimaryKey implements Serializable {
    private int cachedHash = 0;
    private StringBuffer cachedString = null;
    
    public long id;
    
    public LongPrimaryKey () {
    }
    
    public LongPrimaryKey (long objectId) {
        id = objectId;
    }
    
    public void setId (long objectId) {
        id = objectId;
        // Clearing the hash and string caches makes hashCode and toString follow the new id.
        cachedHash = 0;
        cachedString = null;
    }
    
    public int hashCode () {
        if (cachedHash == 0) {
            // Casting keeps only the low 32 bits of id, so ids 5 and 4294967301 share hash 5;
            // equal keys still always hash alike because equals compares the same id.
            cachedHash += (int) id;
            
        }
        return cachedHash;
    }
    
    public boolean equals (Object obj) {
        if (!(obj instanceof LongPrimaryKey)) {
            return false;
        }
        LongPrimaryKey other = (LongPrimaryKey) obj;
        boolean eq = true;
        eq = (obj == null) ? false : (eq && id == other.id);
        return eq;
    }
    
    public String toString () {
        if (cachedString == null) {
            // For id 42 the cached string is "[.42.]", and it is rebuilt only after setId clears
            // it.
            cachedString = new StringBuffer("[.");
            cachedString.append(id).append('.');
            cachedString.append(']');
        }
        return cachedString.toString();
    }
}
