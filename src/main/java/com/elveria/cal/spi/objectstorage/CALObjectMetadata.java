package com.elveria.cal.spi.objectstorage;

/**
 * Object metadata as the store's SDK returns it; each client knows the type it wraps.
 */
public class CALObjectMetadata {

    private final Object objectMetadata;

    public CALObjectMetadata(Object objectMetadata) {
        this.objectMetadata = objectMetadata;
    }

    public Object getObjectMetadata() {
        return objectMetadata;
    }
}
