package com.elveria.platform.catalyst.data;

/**
 * An array over an Object[] of values (see GenericGetters for their forms).
 */
public class GenericArray extends GenericGetters implements InternalArray {

    public GenericArray(Object[] values) {
        super(values);
    }

    @Override
    public int size() {
        return values.length;
    }
}
