/*
 * Wraps a long id as a serializable key whose equality, hash and text form all come from that id,
 * with the hash and the string cached after their first use.
 */
package com.lannotia.vaultletsuite.ejb.interfaces;

import java.io.Serializable;

public class LongKey implements Serializable {
    private int cachedHash = 0;
    private StringBuffer cachedString = null;
    
    public long id;
    
    public int hashCode () {
        // The hash keeps the low 32 bits of id, so 4294967297 gives 1; when those bits are zero
        // the cache stays 0 and recomputes to 0.
        if (cachedHash == 0) {
            cachedHash += (int) id;
            
        }
        return cachedHash;
    }
    
    public boolean equals (Object obj) {
        if (!(obj instanceof LongKey)) {
            return false;
        }
        LongKey other = (LongKey) obj;
        boolean eq = true;
        eq = (obj == null) ? false : (eq && id == other.id);
        return eq;
    }
    
    public String toString () {
        if (cachedString == null) {
            // For id 42 the result is "[.42.]".
            cachedString = new StringBuffer("[.");
            cachedString.append(id).append('.');
            cachedString.append(']');
        }
        return cachedString.toString();
    }
}
