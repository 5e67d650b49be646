/*
 * Builds one CZConnectContext from the URL and properties and gives it a LakehouseClient before
 * any statement exists. It then hands that same context to each CZStatement it creates, so
 * settings one statement changes are seen by the connection's other statements. The closed flag
 * gates only createStatement. close shuts the context's HTTP helper once, and statements already
 * made keep holding the context.
 */
package com.elveria.client.jdbc.core;

import java.io.IOException;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * A connection to the lakehouse: parses the URL and properties into a CZConnectContext, logs in
 * and makes the LakehouseClient its statements submit jobs through. It offers plain statements
 * only; the other JDBC calls throw SQLFeatureNotSupportedException.
 */
public class CZConnection implements Connection {
    /**
     * Shared, not copied, with every statement, so CSV options, session configs and the max row
     * count set through one statement apply to all of them.
     */
    private final CZConnectContext context;
    /**
     * Volatile so that a close on one thread is seen by createStatement on another; it is only
     * ever set from false to true.
     */
    private volatile boolean closed;

    /**
     * The context must exist before the client, which is built from it and then stored in it;
     * CZStatement reads the client back through context.lakehouseClient() when it submits a job.
     */
    public CZConnection(String url, Properties info) throws SQLException {
        context = CZConnectContext.parse(url, info);
        context.setLakehouseClient(new LakehouseClient(context));
    }

    @Override
    public Statement createStatement() throws SQLException {
        // Only new statements are refused after close; a statement made earlier keeps its context
        // and is not closed here.
        if (closed) {
            throw new SQLException("connection is closed");
        }
        return new CZStatement(context);
    }

    @Override
    public void close() throws SQLException {
        // The flag is set before the helper is closed, so a second close does nothing even if the
        // first one threw, and the IOException surfaces as an SQLException with its cause kept.
        if (!closed) {
            closed = true;
            try {
                context.getHttpHelper().close();
            } catch (IOException e) {
                throw new SQLException(e);
            }
        }
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    /**
     * Each call makes a fresh exception with no message, so the refused method shows only in the
     * stack trace.
     */
    private static SQLFeatureNotSupportedException unsupported() {
        return new SQLFeatureNotSupportedException();
    }

    /**
     * Both client info setters throw SQLClientInfoException, the type the Connection interface
     * declares for them, rather than the feature-not-supported exception.
     */
    @Override public void setClientInfo(String a0, String a1) throws SQLClientInfoException { throw new SQLClientInfoException(); }
    @Override public void setClientInfo(Properties a0) throws SQLClientInfoException { throw new SQLClientInfoException(); }
    /**
     * Every call from here down refuses, among them getMetaData, isValid, commit and rollback, so
     * tools that probe the connection with them get SQLFeatureNotSupportedException.
     */
    @Override public void abort(Executor a0) throws SQLException { throw unsupported(); }
    @Override public void clearWarnings() throws SQLException { throw unsupported(); }
    @Override public void commit() throws SQLException { throw unsupported(); }
    @Override public Array createArrayOf(String a0, Object[] a1) throws SQLException { throw unsupported(); }
    @Override public Blob createBlob() throws SQLException { throw unsupported(); }
    @Override public Clob createClob() throws SQLException { throw unsupported(); }
    @Override public NClob createNClob() throws SQLException { throw unsupported(); }
    @Override public SQLXML createSQLXML() throws SQLException { throw unsupported(); }
    @Override public Statement createStatement(int a0, int a1) throws SQLException { throw unsupported(); }
    @Override public Statement createStatement(int a0, int a1, int a2) throws SQLException { throw unsupported(); }
    @Override public Struct createStruct(String a0, Object[] a1) throws SQLException { throw unsupported(); }
    @Override public boolean getAutoCommit() throws SQLException { throw unsupported(); }
    @Override public String getCatalog() throws SQLException { throw unsupported(); }
    @Override public Properties getClientInfo() throws SQLException { throw unsupported(); }
    @Override public String getClientInfo(String a0) throws SQLException { throw unsupported(); }
    @Override public int getHoldability() throws SQLException { throw unsupported(); }
    @Override public DatabaseMetaData getMetaData() throws SQLException { throw unsupported(); }
    @Override public int getNetworkTimeout() throws SQLException { throw unsupported(); }
    @Override public String getSchema() throws SQLException { throw unsupported(); }
    @Override public int getTransactionIsolation() throws SQLException { throw unsupported(); }
    @Override public Map<String, Class<?>> getTypeMap() throws SQLException { throw unsupported(); }
    @Override public SQLWarning getWarnings() throws SQLException { throw unsupported(); }
    @Override public boolean isReadOnly() throws SQLException { throw unsupported(); }
    @Override public boolean isValid(int a0) throws SQLException { throw unsupported(); }
    /**
     * isWrapperFor and unwrap throw too, so code that unwraps the connection to this class fails
     * here.
     */
    @Override public boolean isWrapperFor(Class<?> a0) throws SQLException { throw unsupported(); }
    @Override public String nativeSQL(String a0) throws SQLException { throw unsupported(); }
    @Override public CallableStatement prepareCall(String a0) throws SQLException { throw unsupported(); }
    @Override public CallableStatement prepareCall(String a0, int a1, int a2) throws SQLException { throw unsupported(); }
    @Override public CallableStatement prepareCall(String a0, int a1, int a2, int a3) throws SQLException { throw unsupported(); }
    @Override public PreparedStatement prepareStatement(String a0) throws SQLException { throw unsupported(); }
    @Override public PreparedStatement prepareStatement(String a0, String[] a1) throws SQLException { throw unsupported(); }
    @Override public PreparedStatement prepareStatement(String a0, int a1) throws SQLException { throw unsupported(); }
    @Override public PreparedStatement prepareStatement(String a0, int a1, int a2) throws SQLException { throw unsupported(); }
    @Override public PreparedStatement prepareStatement(String a0, int a1, int a2, int a3) throws SQLException { throw unsupported(); }
    @Override public PreparedStatement prepareStatement(String a0, int[] a1) throws SQLException { throw unsupported(); }
    @Override public void releaseSavepoint(Savepoint a0) throws SQLException { throw unsupported(); }
    @Override public void rollback() throws SQLException { throw unsupported(); }
    @Override public void rollback(Savepoint a0) throws SQLException { throw unsupported(); }
    @Override public void setAutoCommit(boolean a0) throws SQLException { throw unsupported(); }
    @Override public void setCatalog(String a0) throws SQLException { throw unsupported(); }
    @Override public void setHoldability(int a0) throws SQLException { throw unsupported(); }
    @Override public void setNetworkTimeout(Executor a0, int a1) throws SQLException { throw unsupported(); }
    @Override public void setReadOnly(boolean a0) throws SQLException { throw unsupported(); }
    @Override public Savepoint setSavepoint() throws SQLException { throw unsupported(); }
    @Override public Savepoint setSavepoint(String a0) throws SQLException { throw unsupported(); }
    @Override public void setSchema(String a0) throws SQLException { throw unsupported(); }
    @Override public void setTransactionIsolation(int a0) throws SQLException { throw unsupported(); }
    @Override public void setTypeMap(Map<String, Class<?>> a0) throws SQLException { throw unsupported(); }
    @Override public <T> T unwrap(Class<T> a0) throws SQLException { throw unsupported(); }
}
