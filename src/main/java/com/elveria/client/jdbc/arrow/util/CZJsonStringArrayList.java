package com.elveria.client.jdbc.arrow.util;

import java.util.ArrayList;

/**
 * List value of an array cell whose toString is its JSON text, written as CZJsonStringHashMap
 * writes its values.
 */
public class CZJsonStringArrayList<E> extends ArrayList<E> {

    @Override
    public String toString() {
        return CZJsonStringHashMap.toJson(this);
    }
}
