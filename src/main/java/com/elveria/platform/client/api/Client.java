package com.elveria.platform.client.api;

import com.elveria.platform.bulkload.BulkLoadMetaData;
import com.elveria.platform.client.CZClientBuilder;
import com.elveria.platform.client.CloseableInternal;
import com.elveria.platform.client.api.multi.MultiStream;
import com.elveria.platform.client.api.multi.MultiTablesOptions;

import java.io.IOException;

/**
 * Entry point for writing to tables. Every createStream overload ends in the four-argument form,
 * so an implementation only has to provide that one. releaseResource for a multi-stream defaults
 * to doing nothing, so an implementation that holds per-table resources must override it.
 */
public interface Client extends CloseableInternal {

    /**
     * return client builder, provide convenience for user to create client
     *
     */
    static ClientBuilder getBuilder() {
        // Lets callers get a builder through the interface without naming CZClientBuilder
        // directly.
        return CZClientBuilder.getBuilder();
    }

    /**
     * 获取ClientContext信息
     *
     */
    ClientContext getClientContext();

    /**
     * create a stream to transport data
     * 创建一个传送数据的stream
     *
     * @param schemaName      schema name
     * @param tableName       table name
     * @return stream instance, corresponding to a table
     */
    default Stream createStream(
            String schemaName, String tableName) throws IOException {
        // A null tabletNum is the documented way to have a proper tablet count chosen.
        // Implementations of the four-argument method must therefore accept null here.
        // Options.DEFAULT is the one shared instance behind every overload that is not given
        // options.
        return createStream(schemaName, tableName, null, Options.DEFAULT);
    }

    /**
     * 创建一个传输数据的stream <br>
     * create a stream to transport data
     *
     * @param schemaName schema name
     * @param tableName  table name
     * @param tabletNum  tablet number, it will be proper if you set null
     * @return stream instance, corresponding to a table
     */
    default Stream createStream(
            String schemaName, String tableName, Integer tabletNum) throws IOException {
        // The tabletNum passed in may itself be null, which has the same meaning as the
        // two-argument form.
        return createStream(schemaName, tableName, tabletNum, Options.DEFAULT);
    }

    /**
     * 创建一个传输数据的stream <br>
     * create a stream to transport data
     *
     * @param schemaName schema name
     * @param tableName  table name
     * @param options    options
     * @return stream instance, corresponding to a table
     */
    default Stream createStream(
            String schemaName, String tableName, Options options) throws IOException {
        // Passes null for tabletNum so that the caller's options can be used while the tablet
        // count is still chosen automatically.
        return createStream(schemaName, tableName, null, options);
    }

    /**
     * 创建一个传输数据的stream <br>
     * create a stream to transport data
     *
     * @param schemaName schema name
     * @param tableName  table name
     * @param tabletNum  tablet num, proper tablet num will be set if you set as null, or actual tablet num will be set
     * @param options    options
     * @return stream instance, corresponding to a table
     */
    Stream createStream(
            String schemaName, String tableName,
            Integer tabletNum, Options options) throws IOException;

    /**
     * 创建一个多表stream <br>
     * create a multi-table stream to transport data
     *
     * @param tablesOptions table options
     * @param options       options
     * @return multi stream instance
     */
    MultiStream createMultiStream(
            MultiTablesOptions tablesOptions, Options options) throws IOException;

    /**
     * 返回一个新的多表stream, 用于同时写入原stream指定的表和新的表 <br>
     * return a new multi-table stream, which is used to write data to the table specified by original multi stream
     * and the new table
     *
     * @param multiStream multi stream
     * @param schemaName schema name
     * @param tableName  table name
     * @return a new multi stream instance
     */
    MultiStream appendStream(
            MultiStream multiStream, String schemaName, String tableName) throws IOException;

    /**
     * 返回一个新的多表stream, 用于同时写入原stream指定的表和新的表 <br>
     * return a new multi-table stream, which is used to write data to the table specified by original multi stream
     * and the new table
     *
     * @param multiStream   multi stream
     * @param newTableOptions new table options
     * @return a new multi stream instance
     */
    default MultiStream batchAppendStream(
            MultiStream multiStream, MultiTablesOptions newTableOptions) throws IOException {
        // Passes a null parallelNum, so the three-argument implementation must accept null for it.
        return batchAppendStream(multiStream, newTableOptions, null);
    }

    /**
     * 返回一个新的多表stream, 用于同时写入原stream指定的表和新的表 <br>
     * return a new multi-table stream, which is used to write data to the table specified by original multi stream
     * and new tables
     *
     * @param multiStream   multi stream
     * @param newTableOptions new table options
     * @param parallelNum parallel number to refresh the new appended streams
     * @return a new multi stream instance
     */
    MultiStream batchAppendStream(
            MultiStream multiStream, MultiTablesOptions newTableOptions, Integer parallelNum) throws IOException;

    /**
     * 创建BulkLoad Stream <br>
     * create a bulk-load stream
     *
     * @param schemaName: Table's schema name. The currently loaded schema name.
     * @param tableName: The target table to load
     * @param options: Extra options
     * @return BulkLoadStream: the new create BulkLoadStream
     * @throws IOException Note: 1. the workspace and schemaName is case sensitive
     *                         2. options.partitionSpec is required when the table is a partition table
     */
    BulkLoadStream createBulkLoadStream(String schemaName, String tableName, BulkLoadOptions options) throws IOException;

    /**
     * Get a BulkLoadStream directly. This method will not check: Is the stream exists?
     * Can be used in executors, same logic with client.createBulkLoadStream(schema, table, label=LabelStr)
     *
     * @param schemaName
     * @param tableName
     * @param labelStr
     * @return
     * @throws IOException
     */
    BulkLoadStream getBulkLoadStream(String schemaName, String tableName, String labelStr) throws IOException;

    /**
     * 获取BulkLoad metadata
     *
     * @param schemaName: Table's schema name. The currently loaded schema name.
     * @param tableName: The target table to load
     * @param labelStr: bulk-load stream label
     * @return BulkLoadMetaData: The metadata of BulkLoad
     * @throws IOException
     */
    BulkLoadMetaData getBulkLoadStreamMetaData(String schemaName, String tableName, String labelStr) throws IOException;

    /**
     * Overrides the timed close declared by CloseableInternal, and failures surface as
     * IOException.
     */
    @Override
    void close(long timeout) throws IOException;

    /**
     * 方便节省资源，如果流已经不再使用，可以使用该方法释放客户端资源（非服务端资源）。
     * <p>
     * 该方法会主动通知服务端释放资源防止泄漏，尽量优先使用流自带的close方法。
     *
     * @param stream
     */
    void releaseResource(Stream stream) throws IOException;

    /**
     * 释放多表流中指定的子流，以节省资源。如果整个多表流都不再使用，则应该使用｛@link Stream.close()｝方法。
     *
     * @param multiStream
     * @param schemaName
     * @param tableName
     * @throws IOException
     */
    default void releaseResource(MultiStream multiStream, String schemaName, String tableName) throws IOException {
    }
}
