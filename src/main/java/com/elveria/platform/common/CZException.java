/*
 * Unchecked client failure that carries a message and, optionally, the exception it wraps.
 */
package com.elveria.platform.common;

/**
 * Unchecked failure of the client.
 */
public class CZException extends RuntimeException {

    public CZException(String message) {
        super(message);
    }

    public CZException(String message, Throwable cause) {
        super(message, cause);
    }
}
