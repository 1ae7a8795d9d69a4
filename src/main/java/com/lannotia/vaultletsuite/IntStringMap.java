/*
 * Wraps a Hashtable of boxed int keys and string values, with lookups that fall back to a default
 * when an entry is missing or blank.
 */
package com.lannotia.vaultletsuite;

import java.util.Hashtable;

/**
 * Maps int keys to String values.
 */
public class IntStringMap {

    private Hashtable entries = null;
    private boolean dirty = false;


    public IntStringMap() {

        this.entries = new Hashtable();

    }


    /**
     * The passed table is used as is, so later changes through either reference show in both, and
     * its keys must be Integer for get to find them.
     */
    public IntStringMap(Hashtable entries) {

        this.entries = entries;

    }


    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }


    public void put(int key, String value) {
        this.entries.put(new Integer(key), value);
    }


    public String get(int key) {

        return (String)this.entries.get(new Integer(key));

    }


    /**
     * A null or whitespace-only value gives the default; any other value is returned untrimmed.
     */
    public String getOrDefault(int key, String defaultValue) {

        String val = this.get(key);
        if (val != null) {
            if (val.trim().length() == 0) {
                val = defaultValue;
            }
        } else {
            val = defaultValue;
        }

        return val;

    }


    public int getIntOrDefault(int key, int defaultValue) {

        String val = this.get(key);
        // Non-blank values are trimmed and parsed, so " 42 " gives 42, while non-numeric text
        // throws NumberFormatException.
        return (val == null || val.trim().length() == 0
                ? defaultValue : Integer.parseInt(val.trim()));

    }
}
