/*
 * Wraps a Properties object and reads typed values from it, with a caller-supplied default used
 * when the key is absent. Each typed getter hands off to one generic helper that picks the
 * conversion from the runtime type of the default. The default therefore both fills in a missing
 * key and decides how a present value is parsed. entrySet exposes the raw entries as an iterator
 * with caller-chosen key and value types.
 */
package com.elveria.platform.common;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class Configure implements Serializable {

    /**
     * Held by reference as passed in, so later changes to that Properties object show up in later
     * reads.
     */
    private final Properties properties;

    public Configure(Properties properties) {
        this.properties = properties;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return getFromProperties(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return getFromProperties(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return getFromProperties(key, defaultValue);
    }

    public double getDouble(String key, double defaultValue) {
        return getFromProperties(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return getFromProperties(key, defaultValue);
    }

    public <T> T getObject(String key, T defaultValue) {
        return getFromProperties(key, defaultValue);
    }

    public <K, V> Iterator<Map.Entry<K, V>> entrySet() {
        return new Iterator<Map.Entry<K, V>>() {
            final Iterator<Map.Entry<Object, Object>> iterator = properties.entrySet().iterator();

            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public Map.Entry<K, V> next() {
                // Unchecked cast of Object pairs: a wrong K or V only shows up as a
                // ClassCastException where the caller uses the key or value.
                return (Map.Entry<K, V>) iterator.next();
            }
        };
    }

    private <T> T getFromProperties(String key, T defaultValue) {
        // An absent key returns the default unchanged. A present key with unparsable text throws
        // NumberFormatException for the numeric types rather than falling back to the default.
        Object object = defaultValue;
        if (properties.containsKey(key)) {
            Object value = properties.get(key);
            if (defaultValue instanceof Boolean) {
                // Any text other than true, in any letter case, yields false, so a malformed
                // boolean never throws.
                object = Boolean.parseBoolean(value.toString());
            } else if (defaultValue instanceof Integer) {
                object = Integer.parseInt(value.toString());
            } else if (defaultValue instanceof Long) {
                object = Long.parseLong(value.toString());
            } else if (defaultValue instanceof Double) {
                object = Double.parseDouble(value.toString());
            } else if (defaultValue instanceof String) {
                object = value.toString();
            } else {
                // A null default or any other type lands here and returns the stored object as is,
                // cast unchecked to T.
                object = value;
            }
        }
        return (T) object;
    }
}
