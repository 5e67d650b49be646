/*
 * Holds the platform's shared constants: fixed sizes and timeouts for buffering mutations, URL
 * prefixes, and the key strings under which optional behaviour is looked up in a Configure.
 * Defaults for most keys are chosen where each key is read. For example, the connection code reads
 * the idle reconnect switch with a default of true and the multi-connection switch with a default
 * of false.
 */
package com.elveria.platform.common;

import com.elveria.client.ElveRiaClient;

public class Constant {
    public static final String VERSION_NAME = ElveRiaClient.SDK_INFO;
    public static final int VERSION_NUMBER = 0;

    /**
     * arrow format mutation params.
     */
    public static final int MUTATION_BUFFER_SIZE = 10 * 1024 * 1024;
    /**
     * Ten seconds in milliseconds; the buffer size above works out to 10485760 bytes.
     */
    public static final Long MUTATION_FLUSH_INTERVAL = 10 * 1000L;
    public static final Integer MUTATION_BUFFER_MAX_NUM = 10;
    public static final Long MUTATION_TIMEOUT = 2000L;
    public static final Integer MUTATION_LINES_NUM = 1000;

    public static final String STREAM_URL_PREFIX = "igs:";
    public static final String JDBC_URL_PREFIX = "jdbc:";

    public static final String VIRTUAL_BUCKET_KEY = "CZ_VIRTUAL_BUCKET_KEY";
    public static final String VIRTUAL_CLUSTER_KEY = "CZ_VIRTUAL_CLUSTER_KEY";
    public static final String VIRTUAL_NORMAL_KEY = "CZ_VIRTUAL_NORMAL_KEY";

    /**
     * tablet control logic value.
     */
    // 连续重试次数
    public static final String GET_WORKER_MAX_RETRY_TIMES = "get.worker.retry.times";

    // tablet 闲置检测逻辑
    public static final String TABLET_IDLE_RECREATE_SUPPORT = "tablet.idle.recreate.support";

    // tablet 重连状态列表
    public static final String TABLET_IDLE_STATUS = "tablet.idle.status";

    // arrow row format
    public static final String ARROW_ROW_FORMAT_CHECK = "arrow.row.format.check";

    // async flush thread
    public static final String ASYNC_FLUSH_THREAD = "async.flush.thread";

    /**
     * Read together by the channel options. When the first key is false, one channel is opened per
     * host whatever the second says. When it is true, the second gives the channel count per host,
     * default 1, and the channel manager raises values below 1 to 1.
     */
    public static final String SESSION_MULTI_RPC_CONNECTION = "session.multi.rpc.connection";
    public static final String SESSION_MULTI_RPC_NUM = "session.multi.rpc.num";

    public static final String ROW_POOL_SUPPORT = "row.pool.support";
    public static final String ROW_POOL_TYPE = "row.pool.type";
    public static final String ROW_POOL_MAX_SIZE = "row.pool.max.size";
    public static final String MULTI_TABLE_CACHE_SIZE = "multi.table.cache.size";

    public static final String POOLED_ALLOCATOR_SUPPORT = "pooled.allocator.support";
    public static final String SCHEMA_EVOLUTION_SUPPORT = "schema.evolution.support";

    public static final String CLIENT_RPC_RETRY_SUPPORT = "client.rpc.retry.support";
    public static final String CLIENT_RPC_RETRY_TIMES = "client.rpc.retry.times";
    public static final String CLIENT_RPC_RETRY_INTERVAL_MS = "client.rpc.retry.interval.ms";

    /**
     * Each of these two keys has a matching _DEFAULT constant next to it: 100 for the retry count
     * and 1000 ms for the interval.
     */
    public static final String CHECK_COMMIT_RESULT_RETRY_TIMES = "check.commit.result.retry.times";
    public static final int CHECK_COMMIT_RESULT_RETRY_TIMES_DEFAULT = 100;
    public static final String CHECK_COMMIT_RESULT_INTERVAL_MS = "check.commit.result.interval.ms";
    public static final int CHECK_COMMIT_RESULT_INTERVAL_MS_DEFAULT = 1000;

    /**
     * Five seconds; unlike its neighbours this field is not final.
     */
    public static int CLOSEABLE_INTERNAL_DEFAULT_WAIT_TIME_MS = 5 * 1000;

    public static final String STRING_BYTES_ENCODE_SUPPORT = "string.bytes.encode.support";

    public static final String JSON_INT_DATE_SUPPORT = "json.int.date.support";

    public static final String ROWDATA_JSONBYTES_SUPPORT = "rowData.jsonBytes.support";

    public static final String ON_HEAP_MEMORY_SUPPORT = "onHeap.memory.support";
    public static final String ON_HEAP_MEMORY_FACTOR = "onHeap.memory.factor";
}
