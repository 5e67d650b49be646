package com.elveria.platform.catalyst.data;

/**
 * A map as two arrays of equal size: entry i is keyArray()[i] to valueArray()[i].
 */
public interface InternalMap {
    int size();

    InternalArray keyArray();

    InternalArray valueArray();
}
