/*
 * Copies a java.util.Map into two parallel GenericArrays, so the key and value of entry i sit at
 * the same index of keyArray and valueArray.
 */
package com.elveria.platform.catalyst.data;

import java.util.Map;

/**
 * A map over a java.util.Map, its entries in the map's iteration order.
 */
public class GenericMap implements InternalMap {
    private final GenericArray keys;
    private final GenericArray values;

    public GenericMap(Map<?, ?> map) {
        Object[] keyArray = new Object[map.size()];
        Object[] valueArray = new Object[map.size()];
        int i = 0;
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            keyArray[i] = entry.getKey();
            // i is incremented only after the value is stored, so an entry's key and value share
            // one index; an empty map gives two zero-length arrays and size 0.
            valueArray[i++] = entry.getValue();
        }
        this.keys = new GenericArray(keyArray);
        this.values = new GenericArray(valueArray);
    }

    @Override
    public int size() {
        return keys.size();
    }

    @Override
    public InternalArray keyArray() {
        return keys;
    }

    @Override
    public InternalArray valueArray() {
        return values;
    }
}
