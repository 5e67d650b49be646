/*
 * Turns each executeQuery call into either a local change of the shared CZConnectContext or a
 * submit-and-poll round trip, with the job id as the only link between the submit call and the
 * later result calls. Commands are matched on the trimmed text with one trailing semicolon
 * dropped, while a job gets the SQL exactly as passed. Nothing is kept per statement but the
 * closed flag, so setMaxRows and every set change the connection as a whole.
 */
package com.elveria.client.jdbc.core;

import cz.calvadex.coordinator.CoordinatorServiceOuterClass.SubmitJobResponse;
import cz.shade.org.apache.commons.csv.CSVFormat;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A statement of a CZConnection. executeQuery runs three forms itself and returns null for them:
 * "set key=value" (the copy.csv.* keys set the context's CSV options, any other key a session
 * setting), "reset key", and "copy into table[ partition(k=v, ...)] from local 'path'" (a CSV
 * load through CZUtil.loadFromLocation). Any other SQL it submits as a lakehouse job under a new
 * request id, polls the job until CZUtil.isJobFinished says its result can be read, and returns
 * the result set CZLakehouseResponseHelper makes of it (null for a job without a result). The
 * other JDBC calls, but for the max rows, throw SQLFeatureNotSupportedException.
 */
public class CZStatement implements Statement {
    /**
     * Fixed pause between result polls with no backoff; a job that takes ten seconds costs about
     * fifty getJobResult calls.
     */
    private static final long POLL_INTERVAL_MS = 200;
    /**
     * (?is) makes keywords case-insensitive and lets the value span lines; the key stops at the
     * first '=' and the lazy group drops spaces before it, so "set a = b=c" gives key "a" and
     * value "b=c".
     */
    private static final Pattern SET = Pattern.compile("(?is)set\\s+([^=]+?)\\s*=\\s*(.*)");
    /**
     * The key is all text after reset and its spaces, inner spaces included.
     */
    private static final Pattern RESET = Pattern.compile("(?is)reset\\s+(.+)");
    /**
     * The lazy table group ends at the first " from local ", and the path runs to the last quote:
     * copy into t partition(p=1) from local '/d/x.csv' gives table "t partition(p=1)" and path
     * "/d/x.csv".
     */
    private static final Pattern COPY = Pattern.compile("(?is)copy\\s+into\\s+(.+?)\\s+from\\s+local\\s+'(.*)'");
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
        // Commands run before any job id is drawn, and then executeQuery returns null instead of a
        // result set, which callers must check for.
        if (runCommand(sql.trim().replaceFirst("\\s*;$", ""))) {
            return null;
        }
        LakehouseClient client = context.lakehouseClient();
        // The same id must be used for the submit and every poll, since getJobResult looks the job
        // up by it.
        String jobId = CZRequestIdGenerator.getInstance().generate();
        try {
            String response = client.submitJob(context, jobId, sql);
            // polled counts the answers already judged, 0 for the submit answer;
            // CZUtil.isJobFinished alone decides when to stop, as the loop has no limit of its
            // own.
            for (int polled = 0; ; polled++) {
                // A job result answer carries the same fields as the submit answer.
                SubmitJobResponse job = CZLakehouseResponseHelper.convertToPb(response);
                if (CZUtil.isJobFinished(job.getRespStatus(), job.getStatus(), job.getResultSet(), polled)) {
                    // The max rows value is read only now, after the job finishes, from the shared
                    // context.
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

    /**
     * Runs a set, reset or copy statement; false for any other SQL.
     */
    private boolean runCommand(String sql) throws SQLException {
        Matcher m;
        if ((m = SET.matcher(sql)).matches()) {
            String value = m.group(2);
            // Keys match exactly as written, so "COPY.CSV.WITH.HEADER" goes to setConfig, not to
            // the CSV options.
            switch (m.group(1)) {
                // Boolean.parseBoolean gives false for any text but "true" in any case, so a
                // misspelt value turns the option off rather than failing.
                case "copy.csv.with.header": context.setCsvWithHeader(Boolean.parseBoolean(value)); break;
                case "copy.csv.skip.header": context.setCsvSkipHeader(Boolean.parseBoolean(value)); break;
                case "copy.csv.field.delimiter": context.setCsvFieldDelimiter(toChar(value)); break;
                case "copy.csv.escape.char": context.setCsvEscapeChar(toChar(value)); break;
                case "copy.csv.null.string": context.setCsvNullString(value); break;
                // Non-numeric text throws NumberFormatException here, which leaves executeQuery
                // unwrapped, since runCommand is called outside the try.
                case "copy.csv.ignore.malformed.record": context.setCsvIgnoreMalformedRecord(Long.valueOf(value)); break;
                case "copy.csv.timezone.plus": context.setCsvTimeZonePlus(Long.parseLong(value)); break;
                default: context.setConfig(m.group(1), value);
            }
        } else if ((m = RESET.matcher(sql)).matches()) {
            context.resetConfig(m.group(1));
        } else if ((m = COPY.matcher(sql)).matches()) {
            String table = m.group(1);
            Map<String, String> partitionSpec = null;
            // An empty list means no partition clause; otherwise the first element is the table
            // and the second the clause, parsed into a key to value map.
            List<String> tablePartition = CZUtil.parseTableAndPartition(table);
            if (!tablePartition.isEmpty()) {
                table = tablePartition.get(0).trim();
                partitionSpec = CZUtil.parsePartitionSpec(tablePartition.get(1).trim());
            }
            // Built fresh for each copy from the context's current CSV options, so a set before
            // the copy takes effect on it.
            CSVFormat.Builder format = CSVFormat.DEFAULT.builder().setDelimiter(context.getCsvFieldDelimiter())
                    .setEscape(context.getCsvEscapeChar()).setNullString(context.getCsvNullString());
            // setHeader() with no names takes the column names from the file's first record.
            if (context.getCsvWithHeader()) {
                format.setHeader();
            }
            CZUtil.loadFromLocation(m.group(2), format.build(), context, table, partitionSpec,
                    context.getCsvWithHeader(), context.getCsvSkipHeader(), context.getCsvTimeZonePlus());
        } else {
            return false;
        }
        return true;
    }

    /**
     * An escape text such as "\\t" stands for its char; any other value gives its first char.
     */
    private static char toChar(String value) {
        // The lookup is by the whole text; any value that is not a key falls back to its first
        // character, so ";;" gives ';'.
        Character escaped = CZUtil.escapeMap.get(value);
        return escaped != null ? escaped : value.charAt(0);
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

    /**
     * Batches, updates, cancel and execute all throw, so only executeQuery runs SQL.
     */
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
    /**
     * Both max-row calls go to the shared context, so a limit set on one statement applies to the
     * results of every statement of the connection.
     */
    @Override public int getMaxRows() { return context.getMaxRowSize(); }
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
    @Override public void setMaxRows(int max) { context.setMaxRowSize(max); }
    @Override public void setPoolable(boolean a0) throws SQLException { throw unsupported(); }
    @Override public void setQueryTimeout(int a0) throws SQLException { throw unsupported(); }
    @Override public <T> T unwrap(Class<T> a0) throws SQLException { throw unsupported(); }
}
