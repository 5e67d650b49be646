/*
 * Turns coordinator job responses into JDBC result sets, whether they arrive as protobuf messages
 * or as JSON text. It also builds the fixed five-column result sets that report volume file
 * transfers. Job parsing runs from the public parse entry points into parseJobResult, which
 * rejects failed or cancelled states, reads the column metadata and then picks the text, Arrow or
 * CSV reader by result format. Each reader takes its rows in one of three ways: inline from the
 * response data, from stored files named by the response location, or as an empty set. The volume
 * methods download or upload files through presigned URLs and record one comma-joined row per
 * file; other methods merge such result sets or flatten them back into strings.
 */
package com.elveria.client.jdbc.core;

import com.elveria.client.jdbc.arrow.CZArrowFileResult;
import com.elveria.client.jdbc.arrow.CZArrowResult;
import com.elveria.client.jdbc.arrow.CZArrowResultSet;
import com.elveria.client.jdbc.arrow.CZInMemoryArrowResult;
import com.elveria.client.jdbc.arrow.util.CZTimestamp;

import cz.calvadex.FieldSchema;
import cz.calvadex.VolumeOuterClass.VolumeFileTransferOutcome;
import cz.calvadex.coordinator.CoordinatorServiceOuterClass;
import cz.calvadex.coordinator.CoordinatorServiceOuterClass.GetJobResultResponse;
import cz.calvadex.coordinator.CoordinatorServiceOuterClass.JobResultSet;
import cz.calvadex.coordinator.CoordinatorServiceOuterClass.JobStatus;
import cz.calvadex.coordinator.CoordinatorServiceOuterClass.SubmitJobResponse;
import cz.shade.com.google.protobuf.InvalidProtocolBufferException;
import cz.shade.com.google.protobuf.util.JsonFormat;
import cz.shade.org.apache.arrow.memory.RootAllocator;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CZLakehouseResponseHelper {
    static Logger logger = LoggerFactory.getLogger(CZLakehouseResponseHelper.class);
    /**
     * Checks the format first, so an unsupported format fails with SQLException before any column
     * is built. Otherwise it yields one CZColumnMetaData per schema field, in the order the fields
     * appear.
     */
    protected static List<CZColumnMetaData> parseColumnMetaData(CoordinatorServiceOuterClass.JobResultSetMetadata metadata) throws SQLException {
        List<CZColumnMetaData> columnMetaDatas = new ArrayList<CZColumnMetaData>(metadata.getFieldsCount());
        if (metadata.getFormat() != CoordinatorServiceOuterClass.ResultFormat.TEXT && metadata.getFormat() != CoordinatorServiceOuterClass.ResultFormat.ARROW && metadata.getFormat() != CoordinatorServiceOuterClass.ResultFormat.CSV) {
            throw new SQLException("UnsupportedResultFormat: " + metadata.getFormat());
        }
        for (int i = 0; i < metadata.getFieldsCount(); ++i) {
            FieldSchema fieldSchema = metadata.getFields(i);
            columnMetaDatas.add(new CZColumnMetaData(fieldSchema));
        }
        return columnMetaDatas;
    }

    public static SubmitJobResponse convertToPb(String response) throws Exception {
        SubmitJobResponse.Builder respBuilder = SubmitJobResponse.newBuilder();
        // Fields in the JSON that the message does not define are skipped instead of failing the
        // parse, but malformed JSON still throws.
        JsonFormat.parser().ignoringUnknownFields().merge(response, respBuilder);
        return respBuilder.build();
    }

    public static ResultSet parseSubmitJobResponse(SubmitJobResponse submitJobResponse, Map<String, String> configs) throws Exception {
        // Uses 10000 as the default maxRowSize.
        return parseSubmitJobResponse(submitJobResponse, 10000, configs);
    }
    public static ResultSet parseSubmitJobResponse(SubmitJobResponse submitJobResponse, int maxRowSize, Map<String, String> configs) throws Exception {
        // Turns on both the internal object store endpoint and HTTPS by default.
        return parseSubmitJobResponse(submitJobResponse, maxRowSize, true, configs, true);
    }
    public static ResultSet parseSubmitJobResponse(SubmitJobResponse submitJobResponse, int maxRowSize, boolean useInternalOssEndpoint, Map<String, String> configs, boolean useObjectStoreHttps) throws Exception {
        return parseJobResult(submitJobResponse.getStatus(), submitJobResponse.getResultSet(), maxRowSize, useInternalOssEndpoint, configs, useObjectStoreHttps);
    }
    public static ResultSet parseJobResult(JobStatus jobStatus, JobResultSet resultSet, int maxRowSize, boolean useInternalOssEndpoint, Map<String, String> configs, boolean useObjectStoreHttps) throws Exception {
        final long startMs = System.currentTimeMillis();
        String state = jobStatus.getState();
        // An empty state counts as failure, along with FAILED, CANCELLING and CANCELLED, and the
        // status message becomes the exception text. Every other state goes on to parsing.
        if (state.isEmpty()||state.equals("FAILED")|| state.equals("CANCELLING") || state.equals("CANCELLED")) {
            throw new Exception(jobStatus.getMessage());
        } else {
            CoordinatorServiceOuterClass.JobResultSetMetadata metadata = resultSet.getMetadata();
            List<CZColumnMetaData> columnMetaDatas = new ArrayList<>();
            // Without metadata there are no columns or format to read by, so the method returns
            // null rather than a result set, and callers must handle that null.
            if (resultSet.hasMetadata()) {
                columnMetaDatas = parseColumnMetaData(metadata);
                ResultSet result;
                // The format picks the reader: TEXT and CSV both produce a CZTextResultSet, while
                // ARROW produces a CZArrowResultSet.
                if (metadata.getFormat() == CoordinatorServiceOuterClass.ResultFormat.TEXT) {
                    result = parseTextResult(resultSet, columnMetaDatas, maxRowSize, useInternalOssEndpoint, useObjectStoreHttps);
                } else if (metadata.getFormat() == CoordinatorServiceOuterClass.ResultFormat.ARROW) {
                    result = parseArrowResult(resultSet, columnMetaDatas, maxRowSize, useInternalOssEndpoint, configs, useObjectStoreHttps);
                } else {
                    if (metadata.getFormat() != CoordinatorServiceOuterClass.ResultFormat.CSV) {
                        throw new Exception("UnsupportedResultFormat: " + metadata.getFormat());
                    }
                    result = parseCsvResult(resultSet, columnMetaDatas, maxRowSize, useInternalOssEndpoint, useObjectStoreHttps);
                }
                // The elapsed time is measured from method entry, so it includes the state check
                // and the metadata parse as well as reader construction.
                logger.info("ParseResultCost(ms): {}", System.currentTimeMillis() - startMs);
                return result;
            } else {
                return null;
            }

        }
    }

    /**
     * Chooses the row source in priority order: inline data blocks first, then the stored files
     * listed in the location, then nothing. Each branch yields a CZResult that is wrapped in the
     * same kind of CZTextResultSet.
     */
    private static ResultSet parseTextResult(JobResultSet resultSet, List<CZColumnMetaData> columnMetaDatas, int maxRowSize, boolean useInternalOssEndpoint, boolean useObjectStoreHttps) throws Exception {
        CZResult czResult;

        if (resultSet.hasData()) {
            // data from lakehouse
            List<String> rawDatas = new ArrayList<String>();
            for (int i = 0; i < resultSet.getData().getDataCount(); ++i) {
                // Each data block is decoded as UTF-8 into one raw string, and block order is
                // kept.
                rawDatas.add(resultSet.getData().getData(i).toStringUtf8());
            }
            czResult = new CZInMemoryTextResult(rawDatas, columnMetaDatas, maxRowSize);
        } else if (resultSet.hasLocation()) {
            // data from oss
            // maybe empty result
            logger.info("location count: {}", resultSet.getLocation().getLocationCount());
            // A location with zero entries is read as an empty result, instead of building a file
            // reader that has nothing to read.
            if (resultSet.getLocation().getLocationCount() > 0) {
                czResult = new CZTextFileResult(resultSet.getLocation(), columnMetaDatas, useInternalOssEndpoint, maxRowSize, useObjectStoreHttps);
            } else {
                czResult = new CZInMemoryTextResult(new ArrayList<String>(), columnMetaDatas, maxRowSize);
            }
        } else {
            // empty result
            czResult = new CZInMemoryTextResult(new ArrayList<String>(), columnMetaDatas, maxRowSize);
        }

        return new CZTextResultSet(columnMetaDatas, czResult);
    }


    private static ResultSet parseArrowResult(JobResultSet resultSet, List<CZColumnMetaData> columnMetaDatas, int maxRowSize, boolean useInternalOssEndpoint, Map<String, String> configs, boolean useObjectStoreHttps) throws SQLException {
        // The session time zone is reset from configs before any Arrow data is wrapped. The
        // string-based entry points pass null configs here.
        CZTimestamp.resetSessionTimezone(configs);
        // Long.MAX_VALUE sets no practical allocation limit. The allocator is passed to whichever
        // Arrow result is built below.
        RootAllocator allocator = new RootAllocator(Long.MAX_VALUE);
        CZArrowResult czArrowResult;
        if (resultSet.hasData()) {
            // data from lakehouse
            List<byte[]> blocks = new ArrayList<>();
            // toByteArray copies each protobuf block into its own array, and block order is kept.
            resultSet.getData().getDataList().stream().map(block -> block.toByteArray()).forEach(blocks::add);
            czArrowResult = new CZInMemoryArrowResult(blocks, allocator);
        } else if (resultSet.hasLocation()) {
            // data from oss
            // maybe empty result
            logger.info("location count: {}", resultSet.getLocation().getLocationCount());
            if (resultSet.getLocation().getLocationCount() > 0) {
                czArrowResult = new CZArrowFileResult(resultSet.getLocation(), useInternalOssEndpoint, allocator, useObjectStoreHttps);
            } else {
                czArrowResult = new CZInMemoryArrowResult(new ArrayList<>(), allocator);
            }
        } else {
            czArrowResult = new CZInMemoryArrowResult(new ArrayList<>(), allocator);
        }

        return CZArrowResultSet.fromIterator(columnMetaDatas, czArrowResult, maxRowSize);
    }

    /**
     * Uses the same source selection as parseTextResult, but every reader is told to parse rows as
     * CSV.
     */
    private static ResultSet parseCsvResult(JobResultSet resultSet, List<CZColumnMetaData> columnMetaDatas, int maxRowSize, boolean useInternalOssEndpoint, boolean useObjectStoreHttps) throws Exception {
        CZResult czResult;
        if (resultSet.hasData()) {
            // data from lakehouse
            List<String> rawDatas = new ArrayList<String>();
            for (int i = 0; i < resultSet.getData().getDataCount(); ++i) {
                rawDatas.add(resultSet.getData().getData(i).toStringUtf8());
            }
            czResult = new CZInMemoryTextResult(rawDatas, columnMetaDatas, maxRowSize, CZLazySimpleSerDe.FileFormat.CSV);
        } else if (resultSet.hasLocation()) {
            // data from oss
            // maybe empty result
            logger.info("location count: {}", resultSet.getLocation().getLocationCount());
            if (resultSet.getLocation().getLocationCount() > 0) {
                czResult = new CZTextFileResult(resultSet.getLocation(), columnMetaDatas, useInternalOssEndpoint, maxRowSize, CZLazySimpleSerDe.FileFormat.CSV, useObjectStoreHttps);
            } else {
                czResult = new CZInMemoryTextResult(new ArrayList<String>(), columnMetaDatas, maxRowSize, CZLazySimpleSerDe.FileFormat.CSV);
            }
        } else {
            // empty result
            czResult = new CZInMemoryTextResult(new ArrayList<String>(), columnMetaDatas, maxRowSize, CZLazySimpleSerDe.FileFormat.CSV);
        }

        CZTextResultSet result = new CZTextResultSet(columnMetaDatas, czResult);
        // Presigned URLs are read from the location even when the rows came inline. An unset
        // location is the protobuf default instance with no URLs, so in that case the loop adds
        // nothing.
        for (int i = 0; i < resultSet.getLocation().getPresignedUrlsCount(); i++) {
            result.addLocation(resultSet.getLocation().getPresignedUrls(i));
        }
        return result;
    }

    public static ResultSet parseSubmitJobResponse(String response) throws Exception {
        // Defaults are maxRowSize 10000, with the internal endpoint and HTTPS both on.
        return parseSubmitJobResponse(response, 10000, true, true);
    }

    public static ResultSet parseSubmitJobResponse(String response, int maxRowSize, boolean useInternalOssEndpoint, boolean useObjectStoreHttps) throws Exception {
        SubmitJobResponse resp = convertToPb(response);
        // An empty state after parsing means the JSON carried no usable status, so the whole raw
        // response goes into the exception message. The configs passed on are null.
        if (resp.getStatus().getState().isEmpty()){
            throw new Exception("Not success: " + response);
        } else {
            return parseJobResult(resp.getStatus(),resp.getResultSet(), maxRowSize, useInternalOssEndpoint, null, useObjectStoreHttps);
        }
    }

    /**
     * Follows the same flow as the string parseSubmitJobResponse, but for a job result response.
     * The JSON is parsed ignoring unknown fields, an empty state throws with the raw text, and
     * parseJobResult receives 0 for maxRowSize and null configs.
     */
    public static ResultSet parseGetJobResultResponse(String response, boolean useInternalOssEndpoint, boolean useObjectStoreHttps) throws Exception {
        GetJobResultResponse.Builder respBuilder = GetJobResultResponse.newBuilder();
        JsonFormat.parser().ignoringUnknownFields().merge(response, respBuilder);
        GetJobResultResponse resp = respBuilder.build();
        if (resp.getStatus().getState().isEmpty()){
            throw new Exception("Not success: " + response);
        } else {
            return parseJobResult(resp.getStatus(),resp.getResultSet(), 0, useInternalOssEndpoint, null, useObjectStoreHttps);
        }
    }

    /**
     * Parses the JSON outcome of a volume transfer request, skipping unknown fields. It only
     * builds the message and starts no transfer.
     */
    public static VolumeFileTransferOutcome getVolumeFileTransferOutcome(String data) throws InvalidProtocolBufferException {
        VolumeFileTransferOutcome.Builder respBuilder = VolumeFileTransferOutcome.newBuilder();
        JsonFormat.parser().ignoringUnknownFields().merge(data, respBuilder);
        return respBuilder.build();
    }

    /**
     * Performs the transfer the outcome describes and reports one row per file: source, target,
     * source size, target size and status. Presigned URL i is paired with file i, so the ticket
     * must carry at least as many URLs as there are files. Any other command, or a PUT whose
     * status is not SUCCESS, transfers nothing and yields an empty five-column result set.
     */
    public static ResultSet genVolumeResultSet(VolumeFileTransferOutcome outcome) throws SQLException, IOException {
        List<String> rawDatas = new ArrayList<>();
        if (outcome.getRequest().getCommand().equalsIgnoreCase("GET")) {
            String[] volumeFiles = getVolumeFiles(outcome);
            // GET uses only the first local path. A request with no local paths makes this getter
            // throw.
            File localPath = new File(outcome.getRequest().getLocalPaths(0));
            for (int i = 0; i < volumeFiles.length; i++) {
                File file;
                // When the local path is a directory, each file lands under it with its volume
                // name. Otherwise every download targets that same single file.
                if (localPath.isDirectory()) {
                    file = new File(outcome.getRequest().getLocalPaths(0), volumeFiles[i]);
                } else {
                    file = localPath;
                }
                boolean res = CZUtil.getObjectWithHttp(outcome.getTicket().getPresignedUrls(i), file);
                // Both size columns hold the local file length after the attempt, and the status
                // is SUCCEED or FAILED according to the download result.
                String row = String.format("%s,%s,%d,%d,%s",
                        volumeFiles[i], file.getAbsolutePath(), file.length(), file.length(), res ? "SUCCEED" : "FAILED");
                rawDatas.add(row);
            }
        } else if (outcome.getRequest().getCommand().equalsIgnoreCase("PUT") && outcome.getStatus() == VolumeFileTransferOutcome.Status.SUCCESS) {
            String[] localFiles = outcome.getRequest().getLocalPathsList().toArray(new String[0]);

            for (int i = 0; i < localFiles.length; i++) {
                // The upload happens before the target name is worked out, so a failed upload
                // still gets a row, marked FAILED.
                boolean res = CZUtil.putObjectWithHttp(outcome.getTicket().getPresignedUrls(i), localFiles[i]);
                String localFileName = Paths.get(localFiles[i]).getFileName().toString();
                String volumeFile;
                // The target name comes from an explicit file if one is given. Otherwise it is the
                // subdirectory plus the local file name, with a slash added if missing, or else
                // the bare local name. For example, subdirectory "data" and local path
                // "/tmp/a.csv" give "data/a.csv".
                if (outcome.getRequest().getFile().isEmpty()) {
                    if (outcome.getRequest().getSubdirectory().isEmpty()) {
                        volumeFile = localFileName;
                    } else {
                        String path = outcome.getRequest().getSubdirectory();
                        path = path.endsWith("/")? path : path + "/";
                        volumeFile = path + localFileName;
                    }
                } else {
                    volumeFile = outcome.getRequest().getFile();
                }
                File localFile = new File(localFiles[i]);
                String row = String.format("%s,%s,%d,%d,%s",
                        localFiles[i], volumeFile, localFile.length(), localFile.length(), res ? "SUCCEED" : "FAILED");
                rawDatas.add(row);
            }
        }
        return initVolumeResultSet(rawDatas);
    }

    /**
     * Lists the volume-side names of the files being fetched, in the same order as the presigned
     * URLs, so index i matches URL i in genVolumeResultSet.
     */
    private static String[] getVolumeFiles(VolumeFileTransferOutcome outcome) {
        String[] volumeFiles;
        // An explicit file gives a single name, which is its last path segment; for example,
        // "dir/a.csv" becomes "a.csv".
        if (!outcome.getRequest().getFile().isEmpty()) {
            volumeFiles = new String[1];
            volumeFiles[0] = Paths.get(outcome.getRequest().getFile()).getFileName().toString();
        } else {
            volumeFiles = new String[outcome.getTicket().getPresignedUrlsCount()];
            for (int i = 0; i < outcome.getTicket().getPresignedUrlsCount(); i++) {
                try {
                    URI uri = new URI(outcome.getTicket().getPresignedUrls(i));
                    // The name is the last segment of the decoded URL path, with the query already
                    // excluded; for example, a path "/vol/dir/a.csv" gives "a.csv".
                    String[] urlParts = uri.getPath().split("/");
                    volumeFiles[i] = urlParts[urlParts.length - 1];
                } catch (URISyntaxException e) {
                    logger.warn("Failed to parse url: {}", outcome.getTicket().getPresignedUrls(i));
                    // This fallback handles URLs the URI parser rejects: it cuts at the first '?'
                    // to drop the query, then takes the text after the last slash.
                    String[] urlParts = outcome.getTicket().getPresignedUrls(i).split("\\?")[0].split("/");
                    volumeFiles[i] = urlParts[urlParts.length - 1];
                }
            }
        }
        return volumeFiles;
    }

    /**
     * Concatenates two volume reports into a new five-column result set: all rows of rs1, then all
     * rows of rs2. A null input adds nothing. Both inputs are read to their end, and a missing or
     * SQL NULL value prints as "null".
     */
    public static ResultSet mergeVolumeResultSet(ResultSet rs1, ResultSet rs2) throws SQLException {
        List<Map<String, Object>> rs1List = rs2List(rs1);
        List<Map<String, Object>> rs2List = rs2List(rs2);
        List<String> rawDatas = new ArrayList<>();
        for (Map<String, Object> item : rs1List) {
            String row = String.format("%s,%s,%s,%s,%s",
                    item.get("source"), item.get("target"),
                    item.get("source_size"), item.get("target_size"),
                    item.get("status"));
            rawDatas.add(row);
        }
        for (Map<String, Object> item : rs2List) {
            String row = String.format("%s,%s,%s,%s,%s",
                    item.get("source"), item.get("target"),
                    item.get("source_size"), item.get("target_size"),
                    item.get("status"));
            rawDatas.add(row);
        }
        return initVolumeResultSet(rawDatas);
    }

    /**
     * Reads every remaining row into a map from column name to value, so columns sharing a name
     * keep only the last value. Any SQLException is rethrown wrapped in a RuntimeException.
     */
    private static List<Map<String,Object>> rs2List(ResultSet resultSet) {
        ArrayList<Map<String,Object>> result = new ArrayList<>();
        if (resultSet == null) {
            return result;
        }
        try {
            ResultSetMetaData rsmd = resultSet.getMetaData();
            int count = rsmd.getColumnCount();

            while(resultSet.next()) {
                Map<String, Object> row = new HashMap<>();

                for(int i = 1; i <= count; ++i) {
                    row.put(rsmd.getColumnName(i), resultSet.getObject(i));
                }

                result.add(row);
            }

            return result;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * This column order fixes how each comma-joined row string is split into fields, so every
     * producer of rows must write source, target, source_size, target_size and status in that
     * order. The row cap is fixed at 10000.
     */
    public static ResultSet initVolumeResultSet(List<String> rawDatas) throws SQLException {
        List<CZColumnMetaData> columnMetaDatas = new ArrayList<>();
        columnMetaDatas.add(new CZColumnMetaData("source", "STRING", Types.VARCHAR));
        columnMetaDatas.add(new CZColumnMetaData("target", "STRING", Types.VARCHAR));
        columnMetaDatas.add(new CZColumnMetaData("source_size", "INT64", Types.BIGINT));
        columnMetaDatas.add(new CZColumnMetaData("target_size", "INT64", Types.BIGINT));
        columnMetaDatas.add(new CZColumnMetaData("status", "STRING", Types.VARCHAR));
        CZResult czResult = new CZInMemoryTextResult(rawDatas, columnMetaDatas, 10000);
        return new CZTextResultSet(columnMetaDatas, czResult);
    }

    /**
     * Flattens a volume report back into comma-joined strings and consumes the result set. Per
     * JDBC, getLong gives 0 for SQL NULL sizes.
     */
    public static List<String> getVolumeResult(ResultSet rs) throws SQLException {
        List<String> result = new ArrayList<>();
        while (rs.next()) {
            String row = String.format("%s,%s,%s,%s,%s",
                    rs.getString("source"), rs.getString("target"),
                    rs.getLong("source_size"), rs.getLong("target_size"),
                    rs.getString("status"));
            result.add(row);
        }
        return result;
    }

}
