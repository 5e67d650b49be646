package com.elveria.client.jdbc.core;

import cz.calvadex.coordinator.CoordinatorServiceOuterClass.SubmitJobResponse;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * A statement of a CZConnection. executeQuery submits the SQL as a lakehouse job under a new
 * request id, polls the job until CZUtil.isJobFinished says its result can be read, and returns
 * the result set CZLakehouseResponseHelper makes of it (null for a job without a result). The
 * other JDBC calls throw SQLFeatureNotSupportedException.
 */
public class CZStatement implements Statement {
    private static final long POLL_INTERVAL_MS = 200;
    private final CZConnectContext context;
    private boolean closed;

    CZStatement(CZConnectContext context) {
        this.context = context;
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        if (closed) {
            throw new SQLException("statement is closed");
        }
        LakehouseClient client = context.lakehouseClient();
        String jobId = CZRequestIdGenerator.getInstance().generate();
        try {
            String response = client.submitJob(context, jobId, sql);
            for (int polled = 0; ; polled++) {
                // A job result answer carries the same fields as the submit answer.
                SubmitJobResponse job = CZLakehouseResponseHelper.convertToPb(response);
                if (CZUtil.isJobFinished(job.getRespStatus(), job.getStatus(), job.getResultSet(), polled)) {
                    return CZLakehouseResponseHelper.parseSubmitJobResponse(job, context.getMaxRowSize(),
                            context.useInternalOssEndpoint(), context.getConfigs(), context.useObjectStoreHttps());
                }
                Thread.sleep(POLL_INTERVAL_MS);
                response = client.getJobResult(context, jobId);
            }
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            throw new SQLException("job " + jobId + " failed: " + e.getMessage(), e);
        }
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    private static SQLFeatureNotSupportedException unsupported() {
        return new SQLFeatureNotSupportedException();
    }

    @Override public void addBatch(String a0) throws SQLException { throw unsupported(); }
    @Override public void cancel() throws SQLException { throw unsupported(); }
    @Override public void clearBatch() throws SQLException { throw unsupported(); }
    @Override public void clearWarnings() throws SQLException { throw unsupported(); }
    @Override public void closeOnCompletion() throws SQLException { throw unsupported(); }
    @Override public int[] executeBatch() throws SQLException { throw unsupported(); }
    @Override public int executeUpdate(String a0) throws SQLException { throw unsupported(); }
    @Override public int executeUpdate(String a0, String[] a1) throws SQLException { throw unsupported(); }
    @Override public int executeUpdate(String a0, int a1) throws SQLException { throw unsupported(); }
    @Override public int executeUpdate(String a0, int[] a1) throws SQLException { throw unsupported(); }
    @Override public boolean execute(String a0) throws SQLException { throw unsupported(); }
    @Override public boolean execute(String a0, String[] a1) throws SQLException { throw unsupported(); }
    @Override public boolean execute(String a0, int a1) throws SQLException { throw unsupported(); }
    @Override public boolean execute(String a0, int[] a1) throws SQLException { throw unsupported(); }
    @Override public Connection getConnection() throws SQLException { throw unsupported(); }
    @Override public int getFetchDirection() throws SQLException { throw unsupported(); }
    @Override public int getFetchSize() throws SQLException { throw unsupported(); }
    @Override public ResultSet getGeneratedKeys() throws SQLException { throw unsupported(); }
    @Override public int getMaxFieldSize() throws SQLException { throw unsupported(); }
    @Override public int getMaxRows() throws SQLException { throw unsupported(); }
    @Override public boolean getMoreResults() throws SQLException { throw unsupported(); }
    @Override public boolean getMoreResults(int a0) throws SQLException { throw unsupported(); }
    @Override public int getQueryTimeout() throws SQLException { throw unsupported(); }
    @Override public int getResultSetConcurrency() throws SQLException { throw unsupported(); }
    @Override public int getResultSetHoldability() throws SQLException { throw unsupported(); }
    @Override public int getResultSetType() throws SQLException { throw unsupported(); }
    @Override public ResultSet getResultSet() throws SQLException { throw unsupported(); }
    @Override public int getUpdateCount() throws SQLException { throw unsupported(); }
    @Override public SQLWarning getWarnings() throws SQLException { throw unsupported(); }
    @Override public boolean isCloseOnCompletion() throws SQLException { throw unsupported(); }
    @Override public boolean isPoolable() throws SQLException { throw unsupported(); }
    @Override public boolean isWrapperFor(Class<?> a0) throws SQLException { throw unsupported(); }
    @Override public void setCursorName(String a0) throws SQLException { throw unsupported(); }
    @Override public void setEscapeProcessing(boolean a0) throws SQLException { throw unsupported(); }
    @Override public void setFetchDirection(int a0) throws SQLException { throw unsupported(); }
    @Override public void setFetchSize(int a0) throws SQLException { throw unsupported(); }
    @Override public void setMaxFieldSize(int a0) throws SQLException { throw unsupported(); }
    @Override public void setMaxRows(int a0) throws SQLException { throw unsupported(); }
    @Override public void setPoolable(boolean a0) throws SQLException { throw unsupported(); }
    @Override public void setQueryTimeout(int a0) throws SQLException { throw unsupported(); }
    @Override public <T> T unwrap(Class<T> a0) throws SQLException { throw unsupported(); }
}
