package com.elveria.client.jdbc.arrow.util;

import cz.shade.com.alibaba.fastjson.JSON;

import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

/**
 * Map value of a struct or map cell, in entry order, whose toString is its JSON text: numbers and
 * booleans as they are, binary as base64, every other value (text, timestamps, dates, intervals)
 * as the string its toString gives, and keys as strings.
 */
public class CZJsonStringHashMap<K, V> extends LinkedHashMap<K, V> {

    static String toJson(Object value) {
        if (value == null || value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        StringJoiner json;
        if (value instanceof Map) {
            json = new StringJoiner(",", "{", "}");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                json.add(JSON.toJSONString(String.valueOf(entry.getKey())) + ":" + toJson(entry.getValue()));
            }
        } else if (value instanceof Collection) {
            json = new StringJoiner(",", "[", "]");
            for (Object element : (Collection<?>) value) {
                json.add(toJson(element));
            }
        } else {
            return JSON.toJSONString(value instanceof byte[] ? Base64.getEncoder().encodeToString((byte[]) value) : value.toString());
        }
        return json.toString();
    }

    @Override
    public String toString() {
        return toJson(this);
    }
}
