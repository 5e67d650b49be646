package com.elveria.platform.client.api.multi;

import com.elveria.platform.client.AbstractSession;
import com.elveria.platform.client.api.Stream;

/**
 * A stream that writes to several tables over one session. Its table is a MultiTable; the tables
 * it serves are in getMultiTablesOptions.
 */
public interface MultiStream extends Stream {

    MultiTablesOptions getMultiTablesOptions();

    AbstractSession<?, ?, ?> getSession();
}
