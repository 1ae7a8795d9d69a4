/*
 * Splits "key=value" text at the first equals sign, so "a=b=c" gives key "a" and value "b=c". With
 * no sign, the whole text is the key and the value is null, or the given default.
 */
package com.lannotia.util;

public final class KeyValueUtils {
    public static final String getValue(String pair) {
        int index = pair.indexOf("=");
        if (index == -1) {
            return null;
        }
        return pair.substring(index + 1);
    }

    public static final String getValueOrDefault(String pair, String defaultValue) {
        int index = pair.indexOf("=");
        if (index == -1) {
            return defaultValue;
        }
        return pair.substring(index + 1);
    }

    public static final String getKey(String pair) {
        int index = pair.indexOf("=");
        if (index == -1) {
            return pair;
        }
        return pair.substring(0, index);
    }
}
