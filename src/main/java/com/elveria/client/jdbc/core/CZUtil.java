/*
 * Static helpers for the JDBC layer that read coordinator job status, split and rewrite SQL text,
 * download job results from object storage or presigned URLs, and load local CSV files into a
 * table. The CSV path runs from loadFromLocation to loadFromCsvFile. That method opens a parser
 * and a client and picks a realtime CDC stream for tables with a primary key, or a bulk-load
 * append stream otherwise. writeRecords then maps header names to column types with getCsvSchema
 * and converts each field through setRecord. The download path checks credentials, builds a
 * storage client from the job result location and copies each object into a newly created folder.
 * Apart from a shared logger and an escape-sequence table the class keeps no state, and every
 * method is static.
 */
package com.elveria.client.jdbc.core;

import com.elveria.cal.spi.objectstorage.ObjectStorageClient;
import com.elveria.client.ElveRiaClient;
import com.elveria.client.RowStream;
import com.elveria.platform.client.api.Client;
import com.elveria.platform.client.api.ErrorTypeHandler;
import com.elveria.platform.client.api.FlushMode;
import com.elveria.platform.client.api.Message;
import com.elveria.platform.client.api.Options;
import com.elveria.platform.client.api.Row;
import com.elveria.platform.common.Type;

import cz.calvadex.FieldSchema;
import cz.calvadex.FileSystem;
import cz.calvadex.ServiceCommon;
import cz.calvadex.coordinator.CoordinatorServiceOuterClass;
import cz.shade.org.apache.commons.csv.CSVFormat;
import cz.shade.org.apache.commons.csv.CSVParser;
import cz.shade.org.apache.commons.csv.CSVRecord;
import cz.shade.org.apache.commons.io.FileUtils;
import cz.shade.org.apache.http.HttpEntity;
import cz.shade.org.apache.http.client.methods.CloseableHttpResponse;
import cz.shade.org.apache.http.client.methods.HttpGet;
import cz.shade.org.apache.http.client.methods.HttpPost;
import cz.shade.org.apache.http.client.methods.HttpPut;
import cz.shade.org.apache.http.entity.FileEntity;
import cz.shade.org.apache.http.entity.StringEntity;
import cz.shade.org.apache.http.impl.client.CloseableHttpClient;
import cz.shade.org.apache.http.impl.client.HttpClients;
import cz.shade.org.apache.http.util.EntityUtils;
import cz.shade.org.apache.iceberg.cz.ElveRiaClientFactories;
import cz.shade.org.apache.iceberg.cz.ElveRiaClientFactory;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CZUtil {

    /**
     * One logger serves all the static methods below.
     */
    protected static Logger logger = LoggerFactory.getLogger(CZStatement.class);

    /**
     * Keys are two-character escape sequences as they appear in text, a backslash followed by a
     * letter or quote. Each value is the single character that sequence stands for, so the key
     * made of a backslash and 'n' maps to a newline. The anonymous subclass's instance initializer
     * fills the table once.
     */
    static Map<String, Character> escapeMap = new HashMap<String, Character>() {{
        put("\\t", '\t');
        put("\\b", '\b');
        put("\\n", '\n');
        put("\\r", '\r');
        put("\\f", '\f');
        put("\\'", '\'');
        put("\\\"", '"');
        put("\\\\", '\\');
    }};

    /**
     * Starts with zero retries, so the NoPermission retry branch below is still open on the first
     * check.
     */
    static boolean isJobFinished(ServiceCommon.ResponseStatus respStatus, CoordinatorServiceOuterClass.JobStatus jobStatus, CoordinatorServiceOuterClass.JobResultSet resultSet) throws Exception {
        return isJobFinished(respStatus, jobStatus, resultSet, 0);
    }

    /**
     * Decides from one status poll whether results can be read. It returns true on SUCCEED, and
     * also while the job is queued, in setup, running or resuming once the result set already has
     * data or a location. It returns false only for two retryable FAILED cases, and every other
     * situation throws. A non-empty error code in the response status wins over any job state.
     */
    static boolean isJobFinished(ServiceCommon.ResponseStatus respStatus, CoordinatorServiceOuterClass.JobStatus jobStatus, CoordinatorServiceOuterClass.JobResultSet resultSet, int retriedTime) throws Exception {
        String message = jobStatus.getMessage();
        if (!respStatus.getErrorCode().isEmpty()) {
            throw new Exception(respStatus.getErrorCode() + ", " + respStatus.getErrorMsg());
        }
        if (jobStatus.getState().equals("SUCCEED")) {
            return true;
        } else if (jobStatus.getState().equals("CANCELLED") ||
            jobStatus.getState().equals("CANCELLING")) {
            throw new Exception("Job is cancelled/cancelling." + message);
        } else if (jobStatus.getState().equals("QUEUEING") ||
            jobStatus.getState().equals("SETUP") ||
            jobStatus.getState().equals("RUNNING") ||
            jobStatus.getState().equals("RESUMING_CLUSTER")
        ) {
            // Results already attached to a still-running job are reported as ready before the
            // state reaches SUCCEED.
            return (resultSet.hasData() || resultSet.hasLocation());
        } else if (jobStatus.getState().equals("FAILED")) {
            // Checked first, so an unsupported-version message raises the dedicated exception type
            // even when it would also match a retry case below.
            if (message.contains("Unsupported version")) {
                throw new CZUnsupportedVersionException(jobStatus.getMessage());
            }
            // The code is searched in both the message and the error code field, and a match
            // returns false instead of throwing, with no retry limit.
            if (message.contains("CZLH-60007") || jobStatus.getErrorCode().contains("CZLH-60007")) {
                logger.info("Job {} already exists, try again.", jobStatus.getJobId());
                return false;
            }
            // Messages of the form 'NoPermission: User ... is not found' are retried only while
            // retriedTime is below 5, so a failure seen with retriedTime 5 falls through to the
            // throw.
            if (retriedTime < 5 && message.endsWith(" is not found") && message.contains("NoPermission: User ")){
                logger.info("Job {} {}, try again.", jobStatus.getJobId(), message);
                return false;
            }
            throw new Exception(jobStatus.getMessage());
        } else {
            // States not listed above, including an empty one, throw with the state put in front
            // of the message.
            throw new Exception(jobStatus.getState() + "," + jobStatus.getMessage());
        }
    }
    public static String stripLeadingComment(String sql) {
        sql = sql.trim();
        while (sql.startsWith("--") || sql.startsWith("/*")){
            if (sql.startsWith("--")) {
                int idx = sql.indexOf("\n");
                if (idx == -1) {
                    return "";
                }
                sql = sql.substring(idx+1).trim();
            } else {
                int idx = sql.indexOf("*/");
                if (idx == -1) {
                    return "";
                }
                sql = sql.substring(idx+2).trim();
            }
        }
        return sql;
    }

    public static List<String> splitSql(String query) {
        List<String> sqls = new ArrayList<>();
        // pc holds the previous character and is reset to 0 on every state change. An opening or
        // closing pair must therefore be made of two characters read in the same state.
        char pc = 0;
        int sqlStart = 0;
        int state = 1;

        // These locals name the case labels 1 to 6 used in the switch, and the two must stay in
        // step.
        int NORMAL = 1;
        int IDENTIFIER = 2;
        int SINGLE_QUOTATION = 3;
        int DOUBLE_QUOTATION = 4;
        int SINGLE_LINE_COMMENT = 5;
        int MULTI_LINE_COMMENT = 6;

        for (int i = 0; i < query.length(); i++) {
            char c = query.charAt(i);

            switch (state) {
                case 1: {
                    // A semicolon ends a statement only in the NORMAL state, and the separator
                    // itself is left out of both neighbouring pieces.
                    if (c == ';') {
                        if (i - sqlStart > 0) {
                            sqls.add(query.substring(sqlStart, i));
                        }
                        sqlStart = i + 1;
                        pc = 0;
                        continue;
                    }
                    // Comment openers are recognised on their second character, so the '-' or '/'
                    // is already part of the current piece; comment text stays in the statement it
                    // appears in.
                    if (pc == '-' && c == '-') {
                        state = SINGLE_LINE_COMMENT;
                        pc = 0;
                        continue;
                    }
                    if (pc == '/' && c == '*') {
                        state = MULTI_LINE_COMMENT;
                        pc = 0;
                        continue;
                    }
                    if (c == '`') {
                        state = IDENTIFIER;
                        pc = 0;
                        continue;
                    }
                    if (c == '\'') {
                        state = SINGLE_QUOTATION;
                        pc = 0;
                        continue;
                    }
                    if (c == '"') {
                        state = DOUBLE_QUOTATION;
                        pc = 0;
                        continue;
                    }

                    pc = c;
                    break;
                }
                // Inside backticks, a backtick preceded by a backslash does not close the
                // identifier.
                case 2: {
                    if (c == '`' && pc != '\\') {
                        state = NORMAL;
                        pc = 0;
                        continue;
                    }

                    pc = c;
                    break;
                }
                case 3: {
                    if (c == '\'' && pc != '\\') {
                        state = NORMAL;
                        pc = 0;
                        continue;
                    }
                    // A backslash escapes exactly one character and pc is then cleared. With two
                    // backslashes before a quote, the quote still closes the string.
                    if (pc == '\\') {
                        pc = 0;
                        continue;
                    }
                    pc = c;
                    break;
                }
                case 4: {
                    if (c == '"' && pc != '\\') {
                        state = NORMAL;
                        pc = 0;
                        continue;
                    }
                    if (pc == '\\') {
                        pc = 0;
                        continue;
                    }

                    pc = c;
                    break;
                }
                // A line comment ends at the newline. A comment running to the end of input simply
                // ends the scan, and its text goes into the last piece.
                case 5: {
                    if (c == '\n') {
                        state = NORMAL;
                        pc = 0;
                        continue;
                    }

                    pc = c;
                    break;
                }
                case 6: {
                    if (pc == '*' && c == '/') {
                        state = NORMAL;
                        pc = 0;
                        continue;
                    }

                    pc = c;
                    break;
                }
            }
        }

        // Text after the last semicolon becomes the final piece. With no semicolon at all the
        // whole query is the single piece, and an empty query gives an empty list.
        if (sqlStart < query.length() ) {
            sqls.add(query.substring(sqlStart));
        }
        return sqls;
    }

    /**
     * No limit, so every top-level occurrence of pattern splits.
     */
    public static List<String> querySplit2(String query, char pattern) {
        return querySplit2(query, pattern, -1);
    }
    /**
     * Splits on pattern outside quotes, backtick runs and comments, and keeps all quote and
     * comment characters in the pieces. A backslash copies itself and the next character, and
     * hides that character from every check. Empty pieces are dropped, so a leading pattern gives
     * no empty first piece. With limit > 0, once limit pieces exist and a split has just emptied
     * the buffer, the rest of the input is added unsplit; querySplit2("a{b{c", '{', 1) gives "a"
     * and "b{c".
     */
    public static List<String> querySplit2(String query, char pattern, int limit) {
        // need holds the token that closes the region currently open, zero-padded to three chars.
        // It is only compared while inQuoteOrComment is true.
        char[] need = new char[]{pattern, 0, 0};
        boolean inQuoteOrComment = false;
        // Set when the open region is a '--' comment, which closes at the next newline instead of
        // at a matching token.
        boolean need_line_end = false;
        List<String> queries = new ArrayList<>();
        StringBuilder item = new StringBuilder();
        for (int i = 0; i < query.length(); i++) {
            char c = query.charAt(i);
            // This test runs only right after a split, so the remainder starts exactly after the
            // split character.
            if (limit > 0 && queries.size() == limit && item.length() == 0) {
                queries.add(query.substring(i));
                break;
            }
            if (!inQuoteOrComment && c == pattern) {
                if (item.length() > 0) {
                    queries.add(item.toString());
                }
                item = new StringBuilder();
            } else {
                item.append(c);
                // The escaped character never opens or closes a region and is never taken as a
                // split point.
                if (c == '\\') {
                    if (i + 1 < query.length()) {
                        item.append(query.charAt(i + 1));
                        i++;
                    }
                } else {
                    // pack is the token at this position: one quote or backtick, a two-character
                    // comment marker, or up to three backticks. A pack_len of 0 means the
                    // character is ordinary.
                    char[] pack = new char[]{c, 0, 0};
                    boolean lineComment = false;
                    int pack_len = c == '\'' || c == '"' || c == '`' ? 1 : 0;
                    char next = i + 1 < query.length() ? query.charAt(i + 1) : 0;
                    if ((c == '-' && next == '-') || (!inQuoteOrComment && c == '/' && next == '*')) {
                        pack[1] = next;
                        pack_len = 2;
                        lineComment = c == '-';
                        item.append(query.charAt(i + 1));
                        i++;
                    } else if (inQuoteOrComment && c == '*' && next == '/') {
                        pack[0] = next;
                        pack[1] = c;
                        pack_len = 2;
                        item.append(query.charAt(i + 1));
                        i++;
                    }
                    // Consecutive backticks, up to three, form one token, so a region opened by a
                    // triple backtick closes only at another triple backtick.
                    if (c == '`') { // 宽松一点
                        while (pack_len < 3 && i + 1 < query.length() && query.charAt(i + 1) == c) {
                            pack[pack_len] = c;
                            pack_len++;
                            item.append(c);
                            i++;
                        }
                    }
                    // A '--' comment closes at the newline, and the newline itself stays in the
                    // current piece.
                    if (inQuoteOrComment && need_line_end && c == '\n') {
                        inQuoteOrComment = false;
                    } else if (pack_len != 0) {
                        // A token inside a region closes it only if all three slots equal need. A
                        // double quote does not end a single-quoted string, and two backticks do
                        // not end a region opened by one.
                        if (inQuoteOrComment) {
                            boolean match = true;
                            for (int k = 0; k < 3; k++) {
                                if (pack[k] != need[k]) {
                                    match = false;
                                    break;
                                }
                            }
                            if (match) {
                                inQuoteOrComment = false;
                            }
                        } else {
                            System.arraycopy(pack, 0, need, 0, 3);
                            need_line_end = lineComment;
                            inQuoteOrComment = true;
                        }
                    }
                }
            }
        }
        // The last piece is added only when it is non-empty, so trailing pattern characters add
        // nothing.
        if (item.length() > 0) {
            queries.add(item.toString());
        }
        return queries;
    }

    /**
     * Rewrites JDBC-style '{fn ...}' escapes to their inner text and copies other braced text
     * unchanged. A ';' sentinel is appended so the loop stops once the remaining input is exactly
     * ';', and it is removed again when no further '{' is found. For example "SELECT {fn UCASE(a)}
     * FROM t" becomes "SELECT UCASE(a) FROM t", while "{x} y" stays "{x} y". Braces are found with
     * querySplit2, so braces inside quotes or comments are not treated as escapes. An empty query
     * returns an empty string.
     */
    public static String fnReplace(String query) {
        StringBuilder newQuery = new StringBuilder();
        query += ";";
        while (!Objects.equals(query, ";")) {
            // querySplit2 drops an empty first part, so a leading escape is split here.
            List<String> parts1 = query.startsWith("{") ? Arrays.asList("", query.substring(1))
                    : querySplit2(query, '{', 1);
            newQuery.append(parts1.get(0));
            if (parts1.size() < 2) {
                // drop the sentinel again
                newQuery.setLength(newQuery.length() - 1);
                break;
            }
            else {
                query = parts1.get(1);
                // The closing brace is searched for in the text after '{', so a '}' inside quotes
                // does not end the escape.
                List<String> parts2 = querySplit2(query, '}', 1);
                // Only a lower-case 'fn' followed by one space right after '{' counts, and
                // substring(3) drops that prefix.
                if (query.startsWith("fn ") && parts2.size() > 1) {
                    newQuery.append(parts2.get(0).substring(3));
                    query = parts2.get(1);
                } else{
                    // For other braces the '{' is written back and the rest is queued again
                    // starting with '}', so the next round copies the closing brace as ordinary
                    // text.
                    newQuery.append('{');
                    newQuery.append(parts2.get(0));
                    query = parts2.size() > 1 ? "}" + parts2.get(1): "};";
                }
            }
        }
        return newQuery.toString();
    }

    /**
     * Refuses to reuse a folder: a path that already exists throws, otherwise the folder and any
     * missing parents are created.
     */
    private static void createTargetFolder(String localRootDir) throws Exception {
        File f = new File(localRootDir);
        if (!f.exists()) {
            f.mkdirs();
        } else {
            throw new Exception("copy to location already exists");
        }
    }

    /**
     * The trailing '/' is needed because downloadFromObjectStorage builds each local path by plain
     * concatenation with the file name.
     */
    public static void saveRemoteFileToLocal(CoordinatorServiceOuterClass.JobResultLocation jobResultLocation, String localRootDir) throws Exception {
        if (!localRootDir.endsWith("/")) {
            localRootDir = localRootDir + "/";
        }
        downloadFromObjectStorage(jobResultLocation, localRootDir);
    }

    /**
     * GCS locations need only the STS token, and every other file system type needs both the
     * access key id and the secret. Missing values raise SQLException before any client is built.
     */
    protected static void checkStsToken(CoordinatorServiceOuterClass.JobResultLocation jobResultLocation) throws SQLException {
        if (jobResultLocation.getFileSystem().equals(FileSystem.FileSystemType.GCS)) {
            if (jobResultLocation.getStsToken().isEmpty()) {
                throw new SQLException("gcs sts token is not given.");
            }
        } else {
            if (jobResultLocation.getStsAkId().isEmpty() || jobResultLocation.getStsAkSecret().isEmpty()) {
                throw new SQLException("ak/sts token is not given.");
            }
        }
    }

    static void downloadFromObjectStorage(CoordinatorServiceOuterClass.JobResultLocation jobResultLocation, String localRootDir) throws Exception {
        String type = jobResultLocation.getFileSystem().name();
        if (jobResultLocation.getLocationCount() == 0) {
            logger.info("no {} file in copy select result.", type);
            return;
        }
        checkStsToken(jobResultLocation);
        logger.info("Init {} Object Storage client with sts token", type);
        ObjectStorageClient client = getObjectStorageClient(jobResultLocation, type);
        createTargetFolder(localRootDir);

        for (int i = 0; i < jobResultLocation.getLocationCount(); i++) {
            URI uri = new URI(jobResultLocation.getLocation(i));
            String object = uri.getPath().substring(1);
            String bucketName = uri.getHost();
            String[] paths = jobResultLocation.getLocation(i).split("/");
            if (paths.length < 1) {
                throw new Exception(type  + " object not valid");
            }
            String localFile = localRootDir + paths[paths.length - 1];
            // Each object gets up to three attempts, 3 seconds apart. After the third failure the
            // client is shut down and the last exception is rethrown. A retry reopens the output,
            // which truncates what a failed attempt wrote.
            int tried = 1;

            while(true) {
                try {
                    logger.info("Start download {} file {}, bucket {}, save to {}", type, object, bucketName, localFile);
                    File file = new File(localFile);
                    try (InputStream input = client.getObjectContentStream(bucketName, object);
                         OutputStream output = Files.newOutputStream(Paths.get(localFile))) {
                        int bytesRead;
                        byte[] buffer = new byte[4096];
                        while ((bytesRead = input.read(buffer)) != -1) {
                            output.write(buffer, 0, bytesRead);
                        }
                    }
                    logger.info("Download Object File Success.");
                    break;
                } catch (Exception e) {
                    logger.error("Download Object File Fail",e);
                    //exception should not happen for more than 3 times
                    if (tried == 3) {
                        client.shutDown();
                        throw e;
                    }
                    Thread.sleep(3000);
                    tried++;
                }
            }
        }
        // Reached only when every object has downloaded; the failure path shuts the client down
        // itself before rethrowing.
        client.shutDown();
    }

    /**
     * Builds the storage client's property map from the location: the credentials first, then a
     * URL scheme and endpoint chosen by file system type. OSS takes its endpoint from the OSS
     * endpoint field, while COS, S3, GCS and TOS take it from the region. OSS, COS and S3 require
     * that value to be non-empty, GCS and TOS accept it empty, and other types throw. The factory
     * is initialized with the map before the client is created.
     */
    private static ObjectStorageClient getObjectStorageClient(CoordinatorServiceOuterClass.JobResultLocation jobResultLocation, String type) throws SQLException {
        ElveRiaClientFactory factory = ElveRiaClientFactories.defaultFactory();
        Map<String, String> properties = new HashMap<>();
        properties.put("cal.token", jobResultLocation.getStsToken());
        properties.put("client.access-key-id", jobResultLocation.getStsAkId());
        properties.put("client.access-key-secret", jobResultLocation.getStsAkSecret());
        if (jobResultLocation.getFileSystem() == FileSystem.FileSystemType.OSS) {
            if (jobResultLocation.getOssEndpoint().isEmpty()) {
                throw new SQLException("Oss Endpoint is empty: {}", jobResultLocation.getOssEndpoint());
            }
            properties.put("url.scheme", FileSystem.FileSystemType.OSS.name().toLowerCase());
            properties.put("cal.endpoint", jobResultLocation.getOssEndpoint());
        } else if (jobResultLocation.getFileSystem() == FileSystem.FileSystemType.COS) {
            if (jobResultLocation.getObjectStorageRegion().isEmpty()) {
                throw new SQLException("COS region is empty: {}", jobResultLocation.getObjectStorageRegion());
            }
            properties.put("url.scheme", FileSystem.FileSystemType.COS.name().toLowerCase());
            properties.put("cal.endpoint", jobResultLocation.getObjectStorageRegion());
        } else if (jobResultLocation.getFileSystem() == FileSystem.FileSystemType.S3) {
            if (jobResultLocation.getObjectStorageRegion().isEmpty()) {
                throw new SQLException("S3 region is empty: {}", jobResultLocation.getObjectStorageRegion());
            }
            properties.put("url.scheme", FileSystem.FileSystemType.S3.name().toLowerCase());
            properties.put("cal.endpoint", jobResultLocation.getObjectStorageRegion());
        } else if (jobResultLocation.getFileSystem() == FileSystem.FileSystemType.GCS) {
            properties.put("url.scheme", "gs");
            properties.put("cal.endpoint", jobResultLocation.getObjectStorageRegion());
        } else if (jobResultLocation.getFileSystem() == FileSystem.FileSystemType.TOS) {
            properties.put("url.scheme", FileSystem.FileSystemType.TOS.name().toLowerCase());
            properties.put("cal.endpoint", jobResultLocation.getObjectStorageRegion());
        } else {
            throw new SQLException("unsupported file system type: {}",type);
        }
        // Masking works on a copy, so the factory still receives the real values.
        if (logger.isDebugEnabled()) {
            // mask credentials before logging
            Map<String, String> loggedProperties = new HashMap<>(properties);
            loggedProperties.put("cal.token", "***");
            loggedProperties.put("client.access-key-secret", "***");
            logger.debug("Object Storage Client Properties: {}", loggedProperties);
        }
        factory.initialize(properties);
        return factory.newCALClient();
    }

    /**
     * Downloads each presigned URL over HTTP into localRootDir, which needs a trailing separator
     * because names are appended by concatenation. The local name is the last segment of the
     * URL-decoded path, so the query string never enters it; a path '/d/a%20b.csv' saves as 'a
     * b.csv'. The first failed download throws IOException, and files saved before it stay in
     * place. Unlike downloadFromObjectStorage, no folder is created up front.
     */
    static void downloadFromPresignedUrl(CoordinatorServiceOuterClass.JobResultLocation jobResultLocation, String localRootDir) throws IOException {

        if (jobResultLocation.getPresignedUrlsCount() == 0) {
            logger.info("no file in copy select result.");
        } else {
            for (int i = 0; i < jobResultLocation.getPresignedUrlsCount(); i++) {
                String presignedUrl = jobResultLocation.getPresignedUrls(i);
                URL url = new URL(presignedUrl);
                String path = url.getPath();
                String decodePath = URLDecoder.decode(path, StandardCharsets.UTF_8.toString());
                String[] paths = decodePath.split("/");
                String localFile = localRootDir + paths[paths.length - 1];

                logger.info("Start download file {}, save to {}", url, localFile);
                if (!getObjectWithHttp(presignedUrl, new File(localFile))) {
                    throw new IOException("download file " + url + " failed.");
                }
            }
        }
    }

    /**
     * Splits 'table partition spec' text into the table name and the spec. The spaced form '
     * partition ' splits at every occurrence and gives a fixed-size list. The form ' partition('
     * splits once and restores the '(', where 11 is the length of ' partition('; 't
     * partition(a=1)' gives 't' and '(a=1)'. Matching is case-sensitive, and with neither form the
     * list is empty.
     */
    static List<String> parseTableAndPartition(String tablePartition) throws SQLException {
        List<String> tablePartList = new ArrayList<>();
        if (tablePartition.contains(" partition ")) {
            tablePartList = Arrays.asList(tablePartition.split(" partition "));
        } else if (tablePartition.contains(" partition(")) {
            int index = tablePartition.indexOf(" partition(");
            tablePartList.add(tablePartition.substring(0, index));
            tablePartList.add("(" + tablePartition.substring(index + 11, tablePartition.length()));
        }
        return tablePartList;
    }

    /**
     * Parses '(k1=v1, k2="v2")' into a map with trimmed, lower-cased keys and trimmed values. One
     * layer of matching double or single quotes is removed only when the value is longer than two
     * characters, so '' stays as two quote characters. Each comma-separated pair must hold exactly
     * one '=', so values containing ',' or '=' are rejected. A later duplicate key overwrites an
     * earlier one, and text not wrapped in parentheses throws.
     */
    static Map<String, String> parsePartitionSpec(String partition) throws SQLException {
        Map<String, String> specMap = new HashMap<>();
        if (partition.startsWith("(") && partition.endsWith(")")) {
            String trimPartition = partition.substring(1, partition.length() - 1);
            List<String> partitionSpec = Arrays.asList(trimPartition.split(","));
            for (String spec : partitionSpec) {
                List<String> specPair = Arrays.asList(spec.trim().split("="));
                if (specPair.size() != 2) {
                    throw new SQLException("Invalid partition format.");
                }
                String trimmedValue = specPair.get(1).trim();
                if (trimmedValue.length() > 2 && trimmedValue.startsWith("\"") && trimmedValue.endsWith("\"")) {
                    trimmedValue = trimmedValue.substring(1, trimmedValue.length() - 1);
                } else if (trimmedValue.length() > 2 && trimmedValue.startsWith("'") && trimmedValue.endsWith("'")) {
                    trimmedValue = trimmedValue.substring(1, trimmedValue.length() - 1);
                }
                specMap.put(specPair.get(0).trim().toLowerCase(), trimmedValue);
                // The log shows the value lower-cased and still quoted, while the map keeps its
                // case with the quotes removed.
                logger.info("partition key: {}, value: {}", specPair.get(0).trim().toLowerCase(), specPair.get(1).trim().toLowerCase());
            }
        } else {
            throw new SQLException("invalid partition format.");
        }
        return specMap;
    }

    /**
     * A file is loaded once. A directory has each entry returned by File.list loaded in turn,
     * without recursion and in whatever order list returns. Every file gets its own client and
     * stream through loadFromCsvFile, so a failure stops the loop after earlier files are already
     * loaded. A path that exists but is neither a file nor a directory loads nothing.
     */
    static void loadFromLocation(String location, CSVFormat csvFormat,
                                 CZConnectContext czc, String table ,
                                 Map<String, String> partitionSpec, boolean useHeader, boolean skipHeader,long timeZone) throws SQLException {
        File f = new File(location);
        if (!f.exists()) {
            throw new SQLException("location not exist");
        }

        if (f.isFile()) {
            loadFromCsvFile(location, csvFormat, czc, table, partitionSpec, useHeader, skipHeader,timeZone);
        } else if (f.isDirectory()) {
            logger.info("copy directory: {}", location);
            String[] files = f.list();
            assert files != null;
            for (String file : files) {
                // A '/' is added only when the location lacks one, so 'dir' and 'dir/' give the
                // same paths.
                String fullFilePath = location.endsWith("/") ? location + file : location + "/" + file;
                loadFromCsvFile(fullFilePath, csvFormat, czc, table, partitionSpec, useHeader, skipHeader,timeZone);
            }
        }
    }

    /**
     * Any failure, including a missing file, surfaces as SQLException. The reader is handed to the
     * parser, and closing the parser closes it.
     */
    static CSVParser getCsvParser(String localFile, CSVFormat csvFormat) throws SQLException {
        try {
            Reader in = new FileReader(localFile);
            return csvFormat.parse(in);
        } catch (Exception e) {
            throw new SQLException(e);
        }
    }

    /**
     * Builds a client from the connection context. In the two coordinator running modes it appends
     * access_mode=direct with '&', so the URL is expected to already carry a query string. It then
     * swaps the client's private igsClient field for a Client built from the master address,
     * workspace, instance and user, closing the original first. The swap depends on that field
     * name, and a rename would fail with NoSuchFieldException.
     */
    static ElveRiaClient getClient(CZConnectContext czc) throws NoSuchFieldException, IllegalAccessException, IOException {
        String url = czc.getIgsUrl();
        if (czc.getRunningMode() == CZConnectContext.RunningMode.COORDINATOR || czc.getRunningMode() == CZConnectContext.RunningMode.COORDINATOR_SERVICE) {
            url += "&access_mode=direct";
        }
        ElveRiaClient czClient =
            ElveRiaClient.newBuilder()
                .url(url)
                .username(czc.getUserName())
                .password(czc.getPassword())
                .vcluster(czc.getVirtualCluster())
                .build();

        if (czc.getRunningMode() == CZConnectContext.RunningMode.COORDINATOR || czc.getRunningMode() == CZConnectContext.RunningMode.COORDINATOR_SERVICE) {
            Client client = Client.getBuilder()
                .authenticate(true)
                .crlAddr(czc.getIgsMasterAddress(), czc.getIgsMasterPort())
                .workspace(czc.getWorkspace())
                .instanceId(czc.getInstanceId())
                .addProperty("username",czc.getUserName())
                .addProperty("password",czc.getPassword())
                .addProperty("magicToken","magicToken")
                .addProperty("userId", czc.getUserId())
                .build();
            czClient.getIgsClient().close();
            Field igsClient = ElveRiaClient.class.getDeclaredField("igsClient");
            igsClient.setAccessible(true);
            igsClient.set(czClient, client);
        }
        return czClient;
    }

    /**
     * Opens a CDC realtime stream with synchronous auto flush. Failures reported to the error
     * handler are stored in excp instead of being thrown, and loadFromCsvFile checks it after
     * closing the client. The handler also answers true to getTerminateIfFailure.
     */
    static RowStream getRealtimeStream(ElveRiaClient client, CZConnectContext czc, String table, AtomicReference<Throwable> excp) throws IOException {
        Options options = Options.builder()
            .withFlushMode(FlushMode.AUTO_FLUSH_SYNC)
            .withFlushInterval(10000)
            .withMutationBufferSpace(20971520)
            .withMutationBufferMaxNum(20)
            .withMutationBufferLinesNum(1000)
            .withErrorTypeHandler(new ErrorTypeHandler.DefaultErrorTypeHandler() {
                @Override
                public void onFailure(Message message, Throwable e) {
                    logger.error("batchid fail: " + message.getBatchId());
                    excp.set(e);
                }

                @Override
                public boolean getTerminateIfFailure() {
                    return true;
                }
            }
            ).build();
        // A 'schema.table' name overrides the context schema, so 's.t' gives schema 's' and table
        // 't'. A name with no dot, or with more than one, is used whole as the table under the
        // context schema.
        String uploadSchema = czc.getSchema(), uploadTable = table;
        String[] pairs = uploadTable.split("\\.");
        if (pairs.length == 2) {
            uploadSchema = pairs[0];
            uploadTable = pairs[1];
        }
        logger.info("igs client create stream, schema: {}, table: {}, workspace: {}, instance: {}", uploadSchema, uploadTable, czc.getWorkspace(), czc.getLakeHouseName());
        return client.newRealtimeStreamBuilder()
            .operate(RowStream.RealTimeOperate.CDC)
            .options(options)
            .schema(uploadSchema)
            .table(uploadTable)
            .build();
    }

    /**
     * Uses the same schema and table split as the realtime stream, with rows appended. No error
     * handler is attached, so excp stays empty for bulk loads.
     */
    static RowStream getBulkLoadStream(ElveRiaClient client, CZConnectContext czc, String table) throws IOException {
        String uploadSchema = czc.getSchema(), uploadTable = table;
        String[] pairs = uploadTable.split("\\.");

        if (pairs.length == 2) {
            uploadSchema = pairs[0];
            uploadTable = pairs[1];
        }
        return client.newBulkloadStreamBuilder()
            .operate(RowStream.BulkLoadOperate.APPEND)
            .schema(uploadSchema)
            .table(uploadTable)
            .build();
    }

    /**
     * Fills csvNames and csvTypes as parallel lists. With a header, the lower-cased header names
     * are used in file order and each must name a table column. Partition key types follow them in
     * partitionSpec's iteration order, and a partition key may not also appear in the header.
     * Without a header every table column is used in schema order and partitionSpec is ignored.
     * For example, header 'ID,Name' over columns id and name with partition dt gives names id,
     * name and the types of id, name and dt.
     */
    static void getCsvSchema(CSVParser parser, boolean useHeader, List<FieldSchema> tableSchema, Map<String, String> partitionSpec,
                               List<String> csvNames, List<Type> csvTypes) throws SQLException {
        if (useHeader) {
            List<String> csvHeader = parser.getHeaderNames();
            csvHeader = csvHeader.stream().map(String::toLowerCase).collect(Collectors.toList());

            Map<String, Type> columnsMap = new HashMap<>();
            for (FieldSchema fieldSchema : tableSchema) {
                // Column names are lower-cased, which makes header matching case-insensitive.
                columnsMap.put(fieldSchema.getName().toLowerCase(), CZDataType.convertToExternalType(fieldSchema.getType()));
            }
            for (int i= 0; i < csvHeader.size(); i++) {
                csvNames.add(csvHeader.get(i));
                if (!columnsMap.containsKey(csvHeader.get(i))) {
                    throw new SQLException("csv header not match table schema, csv header: " + csvHeader.get(i) + ", table schema: " + tableSchema.get(i).getName() + "."  );
                }
                csvTypes.add(columnsMap.get(csvHeader.get(i)));
            }

            if (partitionSpec != null) {
                for (String key : partitionSpec.keySet()) {
                    if (!columnsMap.containsKey(key.toLowerCase())) {
                        throw new SQLException("partition key not match table schema.");
                    }
                    if (csvHeader.contains(key)) {
                        throw new SQLException("partition already exist in csv file.");
                    }
                    csvTypes.add(columnsMap.get(key.toLowerCase()));
                }
            }
        } else {
            for (FieldSchema fieldSchema : tableSchema) {
                csvNames.add(fieldSchema.getName().toLowerCase());
                csvTypes.add(CZDataType.convertToExternalType(fieldSchema.getType()));
            }
        }
    }

    /**
     * Field i of the record goes to headers[i] with types[i], so the record must not have more
     * fields than the lists. A null field, or one equal to the format's null string, is written as
     * null; every other field goes through setRecord.
     */
    static void fillRecordData(CSVRecord record, Row row, List<String> headers, List<Type> types, CSVFormat csvFormat, long timeZone) throws Exception {
        for (int i = 0; i < record.size(); i++) {
            String recordData = record.get(i);
            if (recordData == null) {
                row.setValue(headers.get(i), null);
            } else if (recordData.equals(csvFormat.getNullString())) {
                row.setValue(headers.get(i), null);
            } else {
                setRecord(row, types.get(i), headers.get(i), recordData, timeZone);
            }
        }
    }

    /**
     * Writes partition values after the CSV fields. typeIndex starts at the record's field count
     * and advances once per entry. It lines up with getCsvSchema only when the record has as many
     * fields as the header and the map iterates in the same order both times. Values equal to the
     * null string become null, and a null or empty map writes nothing.
     */
    static void fillPartitionData(Map<String, String> partitionSpec, Row row, List<Type> types, CSVFormat csvFormat, long timeZone, int typeIndex) throws Exception {
        if (partitionSpec != null && !partitionSpec.isEmpty()) {
            for (Map.Entry<String, String> entry : partitionSpec.entrySet()) {
                Type type = types.get(typeIndex++);
                String key = entry.getKey();
                String value = entry.getValue();
                if (value == null) {
                    row.setValue(key, null);
                    continue;
                }
                if (value.equals(csvFormat.getNullString())) {
                    row.setValue(key, null);
                } else {
                    setRecord(row, type, key, value, timeZone);
                }
            }
        }
    }

    /**
     * Streams every record into the row stream. A record with more fields than the table has
     * columns counts as malformed and is skipped. One with fewer is logged and still written,
     * leaving the missing columns unset. A conversion or apply failure throws at once when the
     * allowed malformed count is 0. Otherwise each failure adds to badCnt, and going over the
     * limit throws; with a limit of 2 the third bad record throws. The stream is closed only after
     * every record is processed.
     */
    static void writeRecords(CSVParser parser, RowStream stream, String localFile, CZConnectContext czc, Map<String, String> partitionSpec, CSVFormat csvFormat, long timeZone, boolean useHeader, boolean skipHeader) throws SQLException, IOException {
        Iterator<CSVRecord> records = parser.iterator();
        List<FieldSchema> tableSchema = stream.getTable().getMeta().getTable().getTableSchema().getFieldsList();
        List<String> headers = new ArrayList<>();
        List<Type> types = new ArrayList<>();
        getCsvSchema(parser, useHeader, tableSchema, partitionSpec, headers, types);

        logger.info("headers in file: {}, types: {}, partition spec: {}", headers.size(), types.size(), partitionSpec == null ? 0 : partitionSpec.size());

        // lineCnt counts records plus a skipped header and appears in messages, while recordCnt
        // counts data records only. Both count parsed records, so a quoted field spanning several
        // lines still counts once.
        long badCnt = 0;
        long lineCnt = 0;
        long recordCnt = 0;
        if (skipHeader && records.hasNext()) {
            records.next();
            lineCnt++;
        }

        while (records.hasNext()) {
            CSVRecord record = records.next();
            recordCnt++;
            lineCnt++;

            if (record.size() != tableSchema.size()) {
                logger.warn("{}:{}: columns mismatch\nheader: {}\nrecord: {}",
                    localFile, lineCnt, headers, record);
                if (record.size() > tableSchema.size()) { // 字段数量多的情况，应该有问题
                    logger.warn("record columns > header columns, ignore");
                    badCnt++;
                    // With a limit of 0 the first over-long record already exceeds it and throws.
                    if (badCnt > czc.getCsvIgnoreMalformedRecord()) {
                        throw new SQLException("too many malformed records " + badCnt);
                    }
                    continue;
                }
            }

            Row row = null;
            try {
                row = stream.createRow();
                fillRecordData(record, row, headers, types, csvFormat, timeZone);
                fillPartitionData(partitionSpec, row, types, csvFormat, timeZone, record.size());
                stream.apply(row);
            } catch (Exception e) {
                if (czc.getCsvIgnoreMalformedRecord() == 0) { // 不容忍异常
                    throw new SQLException(localFile + ":" + lineCnt + ", invalid record found: " + e.getMessage());
                }
                badCnt++;
                logger.warn("{}:{}: invalid record found, ignore {}\nrecord: {}", localFile, lineCnt, e.getMessage(), record);
                if (badCnt > czc.getCsvIgnoreMalformedRecord()) {
                    throw new SQLException("too many malformed records: " + badCnt);
                }
            }
        }

        stream.close();
        logger.info("igs stream close, {} records in total, {} malformed ignored", recordCnt, badCnt);
    }

    /**
     * Loads one CSV file into table. It opens the reader and parser, builds the client, and asks
     * isAcidTable whether the table has a primary key. Such tables get the realtime CDC stream and
     * all others the bulk-load append stream. It then writes all records, closes the client, and
     * turns a failure captured by the realtime handler into SQLException. Every exception is
     * wrapped into SQLException, and the finally block closes the client, parser and reader even
     * on failure.
     */
    static void loadFromCsvFile(String localFile, CSVFormat csvFormat,
                                CZConnectContext czc, String table,
                                Map<String, String> partitionSpec, boolean useHeader, boolean skipHeader,long timeZone) throws SQLException {
        logger.info("load from csv file {}", localFile);
        // Both flags set is rejected before any file or client is opened.
        if (useHeader && skipHeader) {
            logger.info("copy.csv.with.header and copy.csv.skip.header both true");
            throw new SQLException("copy.csv.with.header and copy.csv.skip.header both true");
        }

        Reader in = null;
        CSVParser parser = null;
        ElveRiaClient client = null;

        try {
            in = new FileReader(localFile);
            parser = csvFormat.parse(in);
            client = getClient(czc);

            AtomicReference<Throwable> excp = new AtomicReference<>();
            RowStream stream;
            if(isAcidTable(client, table)){
                stream = getRealtimeStream(client, czc, table, excp);
            }else{
                stream = getBulkLoadStream(client, czc, table);
            }
            writeRecords(parser, stream, localFile, czc, partitionSpec, csvFormat,timeZone, useHeader, skipHeader);
            client.close();
            // Checked after writeRecords and client.close, so a failure recorded by the realtime
            // error handler becomes an SQLException even though no call threw.
            if (excp.get() != null) {
                throw new SQLException(excp.get());
            }
        } catch (Exception e) {
            throw new SQLException(e);
        } finally {
            if (client != null) {
                client.close();
            }
            if (in != null) {
                try {
                    if (parser != null) {
                        parser.close();
                    }
                    in.close();
                } catch (IOException e) {
                    logger.warn("close csv file failed: {}", e.getMessage());
                    throw new SQLException(e);
                }
            }
        }
    }

    /**
     * Runs 'desc extended' for the table over the client's JDBC connection and looks for the first
     * row whose first column is 'primary_key', in any case. The table counts as keyed when that
     * row's value holds a non-empty group in parentheses: '(id, name)' gives true and '()' gives
     * false. Only that first primary_key row is checked, and no such row means false.
     */
    private static boolean isAcidTable(ElveRiaClient client, String table) throws SQLException {
        Statement stmt = client.getJdbcConnection().createStatement();
        ResultSet resultSet = stmt.executeQuery("desc extended "+table);
        while (resultSet.next()){
            String key = resultSet.getString(1);
            if(!"primary_key".equalsIgnoreCase(key)){
                continue;
            }
            String value = resultSet.getString(2);
            if(null != value){
                // The greedy '.*' makes the last parenthesized group the one captured.
                Pattern pattern = Pattern.compile(".*\\(([^()]+)\\).*");
                Matcher matcher = pattern.matcher(value);
                if(matcher.matches() && !Objects.equals(matcher.group(1), "")){
                    return true;
                }
            }
            break;
        }
        return false;
    }

    /**
     * Integer columns also accept decimal text: it is truncated toward zero, so "3.9" in an INT32
     * column becomes 3. A value out of the column type's range, or text that is no number, is
     * refused.
     */
    private static void setRecord(Row row, Type type, String header, String record,long timeZone) throws Exception {
        try {
            setRecord2(row, type, header, record, timeZone);
        } catch (NumberFormatException e) {
            // Only NumberFormatException reaches this fallback. For the integer types the text is
            // parsed again as a decimal, so '1e3' gives 1000 and '-2.7' gives -2. Range errors
            // from the exact conversions escape as ArithmeticException, and other types rethrow
            // the original exception.
            switch (type) {
                case INT8:
                    // if this is a float string, convert it to int
                    row.setValue(header, new BigDecimal(record).setScale(0, RoundingMode.DOWN).byteValueExact());
                break;
                case INT16:
                    row.setValue(header, new BigDecimal(record).setScale(0, RoundingMode.DOWN).shortValueExact());
                    break;
                case INT32:
                    row.setValue(header, new BigDecimal(record).setScale(0, RoundingMode.DOWN).intValueExact());
                    break;
                case INT64:
                    row.setValue(header, new BigDecimal(record).setScale(0, RoundingMode.DOWN).longValueExact());
                    break;
                default:
                    throw e;
            }
        }
    }

    /**
     * Converts text to the value type the row expects, with one parse per column type. Any failure
     * is logged with the row, type, column and text and rethrown unchanged, so setRecord still
     * sees a NumberFormatException. Types with no case here throw a generic Exception.
     */
    private static void setRecord2(Row row, Type type, String header, String record, long timeZone) throws Exception {
        try{
            switch (type) {
                case INT8:
                    row.setValue(header, Byte.parseByte(record));
                    break;
                case INT16:
                    row.setValue(header, Short.parseShort(record));
                    break;
                case INT32:
                    row.setValue(header, Integer.parseInt(record));
                    break;
                case INT64:
                    row.setValue(header, Long.parseLong(record));
                    break;
                // Only an exact 'true' is checked case-sensitively. After that every text is true
                // except '0' and 'false' in any case: 'yes' and '1' give true, while 'FALSE' and
                // '0' give false.
                case BOOL:
                    boolean b;
                    if (Objects.equals(record, "true")) {
                        b = true;
                    }else {
                        b = !Objects.equals(record, "0") && !"false".equalsIgnoreCase(record);
                    }
                    row.setValue(header, b);
                    break;
                case FLOAT:
                    row.setValue(header, Float.parseFloat(record));
                    break;
                case DOUBLE:
                    row.setValue(header, Double.parseDouble(record));
                    break;
                // The text must use the JDBC form yyyy-[m]m-[d]d hh:mm:ss[.f...] and is read in
                // the JVM's default time zone. timeZone is then added as whole hours, so a value
                // of 8 shifts the instant by 28,800,000 ms.
                case UNIXTIME_MICROS:
                    long ts = Timestamp.valueOf(record).getTime() + timeZone*3600*1000;
                    row.setValue(header, new Timestamp(ts));
                    break;
                case DECIMAL:
                    row.setValue(header, new BigDecimal(record));
                    break;
                // Date.valueOf expects yyyy-[m]m-[d]d. Other layouts throw
                // IllegalArgumentException, which setRecord does not retry.
                case DATE:
                    row.setValue(header, Date.valueOf(record));
                    break;
                // The text is stored as its UTF-8 bytes, with no hex or base64 decoding.
                case BINARY:
                    row.setValue(header, record.getBytes(StandardCharsets.UTF_8));
                    break;
                case STRING:
                case VARCHAR:
                    row.setValue(header, record);
                    break;
                default:
                    throw new Exception("Invalid column type.");
            }

        }catch (Exception e){
            logger.info("SetValueInfo: {}, {}, {}, {}",row, type, header, record);
            throw e;
        }
    }

    /**
     * Uploads the file at pathName with an HTTP PUT and returns true only for status 200. Any
     * other status, or any exception inside the try, gives false. Only a malformed URL, parsed
     * before the try, escapes as IOException.
     */
    public static boolean putObjectWithHttp(String signedUrlStr, String pathName) throws IOException {
        URL signedUrl = new URL(signedUrlStr);
        //Setting the HTTP PUT request
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HttpPut put = new HttpPut(signedUrl.toString());  // Set the URL
            HttpEntity entity = new FileEntity(new File(pathName));
            put.setEntity(entity);  // Set the file as the entity of the PUT request
            // Execute the request
            CloseableHttpResponse response = httpClient.execute(put);
            logger.info("response code:" + response.getStatusLine().getStatusCode());
            if (response.getStatusLine().getStatusCode() == 200) {
                logger.info("upload success");
                logger.info(response.toString());
                response.close();
                return true;
            } else {
                // Handle the error
                logger.error("upload fail");
                return false;
            }
        }catch (Exception e) {
            e.printStackTrace();
            logger.error("Upload File Fail", e);
            return false;
        }
    }

    /**
     * Works like the upload but with GET: on status 200 the body is written to file through
     * saveFileToLocally. Any other status or an exception returns false, and only a malformed URL
     * throws.
     */
    public static boolean getObjectWithHttp(String signedUrlStr, File file) throws IOException {
        URL signedUrl = new URL(signedUrlStr);
        //Fetching of the file
        //Setting the HTTP GET request
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HttpGet get = new HttpGet(signedUrl.toString());  // Set the URL
            // Execute the request
            CloseableHttpResponse response = httpClient.execute(get);
            logger.info("response code: {}", response.getStatusLine().getStatusCode());
            if (response.getStatusLine().getStatusCode() == 200) {
                logger.info("download success");
                saveFileToLocally(response.getEntity().getContent(), file);
                response.close();
                return true;
            } else {
                // Handle the error
                logger.error("download fail");
                return false;
            }
        }catch (Exception e) {
            e.printStackTrace();
            logger.error("Download File Fail", e);
            return false;
        }
    }

    /**
     * Creates a missing parent folder, one level only since mkdir does not create ancestors, and
     * an empty file. It then copies the stream into the file, replacing any existing content.
     */
    public static void saveFileToLocally(InputStream inputStream, File destFile) throws IOException {
        if (!destFile.exists()){
            if (!destFile.getParentFile().exists()){
                //if parent file not exist, create
                destFile.getParentFile().mkdir();
            }
            //file not exist, create a new one
            destFile.createNewFile();
        }
        FileUtils.copyInputStreamToFile(inputStream,destFile);
        logger.info("Download File Success.");
    }

    public static String callTranspileServer(String sql, String transpileUrl) throws IOException {
        if(!transpileUrl.toLowerCase().startsWith("http://") && !transpileUrl.toLowerCase().startsWith("https://")){
            transpileUrl = "http://"+transpileUrl;
        }
        URL transpile = new URL(transpileUrl);
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HttpPost post = new HttpPost(transpile.toString());
            post.setHeader("Content-Type", "text/plain");

            // Create an entity with the data to be sent
            StringEntity entity = new StringEntity(sql, "UTF-8");
            post.setEntity(entity);

            // Execute the request
            CloseableHttpResponse response = httpClient.execute(post);

            if (response.getStatusLine().getStatusCode() == 200) {
                logger.info("Transpile SQL SUCCESS");
                // Get the response body as string
                return  EntityUtils.toString(response.getEntity());
            } else {
                // Handle error
                logger.error("Transpile SQL FAILED");
                return null;
            }
        }catch (Exception e) {
            e.printStackTrace();
            logger.error("Transpile SQL FAILED", e);
        }
        return null;
    }

}
