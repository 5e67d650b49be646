/*
 * Binds one ArrowTable to a CZArrowSession and hands out ArrowRow instances for each write
 * operation, either taken from the row pool or built new. Writes, flushes, metrics, listeners and
 * close are forwarded to the session, which is built with this stream as an argument. Every row
 * shares the stream's complexTypePreCheck setting and MemoryHolder. The stream also holds a server
 * token that is stored once and afterwards only confirmed, unless a forced reset replaces it.
 */
package com.elveria.platform.client.api;

import com.elveria.platform.arrow.ArrowTable;
import com.elveria.platform.arrow.CZArrowSession;
import com.elveria.platform.catalyst.memory.HeapMemorySegmentPool;
import com.elveria.platform.catalyst.memory.MemoryHolder;
import com.elveria.platform.client.CZClient;
import com.elveria.platform.client.pool.AbstractRowPoolSupport;
import com.elveria.platform.client.schemachange.EvolutionManager;
import com.elveria.platform.client.schemachange.EvolutionManagerImpl;
import com.elveria.platform.common.CZException;
import com.elveria.platform.common.Constant;
import com.elveria.platform.metrics.MetricBase;
import com.elveria.platform.operator.WriteOperation;

import cz.calvadex.ingestion.v2.IngestionV2;

import java.io.IOException;

public final class ArrowStream extends AbstractRowPoolSupport implements Stream  {
    ArrowTable table;
    CZClient client;
    CZArrowSession czArrowSession;
    private boolean complexTypePreCheck;
    /**
     * Volatile so that a token set on one thread is seen on others; it changes only through
     * safeSetServerToken.
     */
    volatile String serverToken;
    private EvolutionManager evolutionManager;
    private MemoryHolder memoryHolder;

    public ArrowStream(CZClient client, ArrowTable table, Options options) {
        this.client = client;
        this.table = table;
        this.czArrowSession = CZArrowSession.build(client, this, options);
        this.serverToken = null;
        // Conversion of nested array, map and struct contents is on unless the configuration turns
        // it off.
        this.complexTypePreCheck = options.getConfigure().getBoolean(Constant.ARROW_ROW_FORMAT_CHECK, true);
        // init pool
        initRowPool(options);
        this.evolutionManager = new EvolutionManagerImpl(options, client);
        double memoryFactor = options.getConfigure().getDouble(Constant.ON_HEAP_MEMORY_FACTOR, 0.4);
        // Memory support is off by default. When it is on, a TrackMemoryHolder built on the
        // session is used; otherwise the no-op holder is used.
        memoryHolder = options.getConfigure().getBoolean(Constant.ON_HEAP_MEMORY_SUPPORT, false)
                ? new MemoryHolder.TrackMemoryHolder(czArrowSession) : MemoryHolder.NOOP_MEMORY_HOLDER;
        // ON_HEAP is a static pool, so each stream construction re-initializes the same shared
        // instance with its own factor, 0.4 by default.
        HeapMemorySegmentPool.ON_HEAP.init(memoryFactor);
    }


    // ----------------------------------------
    @Override
    public Row createInsertRow() {
        return getOrCreateRow(IngestionV2.OperationType.INSERT);
    }

    @Override
    public Row createInsertIgnoreRow() {
        return getOrCreateRow(IngestionV2.OperationType.INSERT_IGNORE);
    }

    @Override
    public Row createUpdateRow() {
        return getOrCreateRow(IngestionV2.OperationType.UPDATE);
    }

    @Override
    public Row createUpsertRow() {
        return getOrCreateRow(IngestionV2.OperationType.UPSERT);
    }

    @Override
    public Row createDeleteRow() {
        return getOrCreateRow(IngestionV2.OperationType.DELETE);
    }

    @Override
    public Row createDeleteIgnoreRow() {
        return getOrCreateRow(IngestionV2.OperationType.DELETE_IGNORE);
    }

    @Override
    protected Row buildEmptyRow() {
        // Pooled rows start unbound; getOrCreateRow binds them with resetRowMeta before handing
        // them out.
        return ArrowRow.buildReuseRow(complexTypePreCheck, memoryHolder);
    }

    /**
     * Both paths apply the same table-type check, so on a non-ACID table, UPDATE, UPSERT, DELETE
     * and DELETE_IGNORE rows fail with IllegalArgumentException. getRow returns the same ArrowRow
     * that was just bound.
     */
    private Row getOrCreateRow(IngestionV2.OperationType operationType) {
        WriteOperation operation;
        if (poolSupport()) {
            operation = getRowInPool().getWriteOperation();
            operation.resetRowMeta(table, operationType);
        } else {
            operation = new ArrowRow(table, operationType, complexTypePreCheck, memoryHolder);
        }
        return operation.getRow();
    }

    //--------------------------------------

    @Override
    public ProtocolType getProtocolType() {
        return ProtocolType.V2;
    }

    @Override
    public ArrowTable getTable() {
       return table;
    }

    @Override
    public EvolutionManager getEvolutionManager() {
        return evolutionManager;
    }

    public CZArrowSession getSession() {
        return czArrowSession;
    }

    @Override
    public void bindListener(Listener listener) {
        czArrowSession.bindListener(listener);
    }

    @Override
    public void apply(Row... rows) throws IOException {
        czArrowSession.apply(rows);
    }

    @Override
    public void flush() throws IOException {
        czArrowSession.flush();
    }

    @Override
    public MetricBase getMetrics() {
        return czArrowSession.getMetrics();
    }

    @Override
    public void close() throws IOException {
        if (czArrowSession != null) {
            czArrowSession.close();
        }
    }

    public String getServerToken() {
        return serverToken;
    }

    public void safeSetServerToken(String newServerToken) {
        safeSetServerToken(newServerToken, false);
    }

    /**
     * With forceReset the token is replaced unconditionally, null or empty included. Otherwise an
     * empty string counts as null, and a call made while no token is held stores its value. Once a
     * token is held, any different value, null included, throws CZException. For example, after
     * "t1" is stored, passing "t1" again does nothing while passing "" throws.
     */
    public void safeSetServerToken(String newServerToken, boolean forceReset) {
        if (forceReset) {
            serverToken = newServerToken;
            LOG.info("Table {}.{} setServerToken with new {} forceReset {}", table.getSchemaName(), table.getTableName(), newServerToken, forceReset);
            return;
        }
        newServerToken = newServerToken == null || newServerToken.isEmpty() ? null : newServerToken;
        if (serverToken == null) {
            serverToken = newServerToken;
            LOG.info("Table {}.{} setServerToken with new {} forceReset {}", table.getSchemaName(), table.getTableName(), newServerToken, forceReset);
        } else if (!serverToken.equals(newServerToken)) {
            throw new CZException(String.format("Table %s.%s serverToken is not same, old: %s, new: %s", table.getSchemaName(), table.getTableName(), serverToken, newServerToken));
        }
    }
}
