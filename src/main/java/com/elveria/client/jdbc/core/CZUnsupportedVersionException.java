package com.elveria.client.jdbc.core;

import java.sql.SQLException;

/**
 * The lakehouse refused the job because it does not support this client's version.
 */
public class CZUnsupportedVersionException extends SQLException {
    public CZUnsupportedVersionException(String message) {
        super(message);
    }
}
