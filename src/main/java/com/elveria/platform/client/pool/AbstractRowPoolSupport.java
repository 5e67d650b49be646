package com.elveria.platform.client.pool;

import com.elveria.platform.client.api.Options;
import com.elveria.platform.client.api.Row;
import com.elveria.platform.common.Constant;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A stream's pool of reusable rows ("row.pool.support", default off; at most "row.pool.max.size"
 * idle rows). A row taken from the pool is marked pooled; its session hands it back once the
 * buffer that held it is reset.
 */
public abstract class AbstractRowPoolSupport {
    protected final Logger LOG = LoggerFactory.getLogger(getClass());

    private boolean poolSupport = false;
    private BlockingQueue<Row> pool;

    public void initRowPool(Options options) {
        poolSupport = options.getConfigure().getBoolean(Constant.ROW_POOL_SUPPORT, false);
        if (poolSupport) {
            pool = new LinkedBlockingQueue<>(options.getConfigure().getInt(Constant.ROW_POOL_MAX_SIZE, 10000));
            LOG.info("row pool enabled with max size {}", pool.remainingCapacity());
        }
    }

    public boolean poolSupport() {
        return poolSupport;
    }

    public Row getRowInPool() {
        Row row = pool.poll();
        if (row == null) {
            row = buildEmptyRow();
            row.getWriteOperation().setPoolStatus();
        }
        return row;
    }

    /**
     * A full pool drops the row.
     */
    public void returnRowInPool(Row row) {
        pool.offer(row);
    }

    protected abstract Row buildEmptyRow();
}
