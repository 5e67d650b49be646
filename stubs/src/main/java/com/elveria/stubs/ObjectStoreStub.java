package com.elveria.stubs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stands in for the object stores the com.elveria.cal clients talk to (S3, OSS, COS, GCS, OBS, TOS):
 * an HTTP/1.1 server on the loopback address keeping objects in memory. It answers the S3-style
 * requests of those SDKs (bucket in the path or in the host name; PUT with plain, chunked or
 * aws-chunked bodies; GET with ranges; HEAD; DELETE; the multipart upload) and the GCS JSON API
 * (multipart or media upload, get with alt=media, metadata get, delete). It checks no credentials.
 * It writes HTTP itself rather than on the JDK's HttpServer, which sends "Content-length" where
 * the COS SDK looks for "Content-Length" case-sensitively.
 * Run main with a port (default 0, any free port); it prints the port it listens on.
 */
public class ObjectStoreStub {

    private static final Pattern GCS = Pattern.compile("/(?:download/|upload/)?storage/v1/b/([^/]+)/o(?:/(.*))?");
    private static final Pattern JSON_NAME = Pattern.compile("\"name\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private final Map<String, Blob> objects = new ConcurrentHashMap<>();
    private final Map<String, Map<Integer, byte[]>> uploads = new ConcurrentHashMap<>();
    private final ServerSocket server;
    private final ExecutorService connections = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "object-store-stub-connection");
        t.setDaemon(true);
        return t;
    });

    private static final class Blob {
        final byte[] data;
        final byte[] md5;
        final String etag;
        final Instant modified = Instant.now();

        Blob(byte[] data) throws IOException {
            this.data = data;
            try {
                this.md5 = MessageDigest.getInstance("MD5").digest(data);
            } catch (Exception e) {
                throw new IOException(e);
            }
            this.etag = String.format("%032x", new BigInteger(1, md5));
        }
    }

    /** One request, and the answer the handlers build for it. */
    private static final class Exchange {
        final String method;
        final String path;
        final Map<String, String> query = new HashMap<>();
        final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        byte[] body;
        int code = 200;
        final Map<String, String> out = new LinkedHashMap<>();
        byte[] reply = new byte[0];

        Exchange(String method, URI uri) {
            this.method = method;
            this.path = URLDecoder.decode(uri.getRawPath().replace("+", "%2B"), UTF_8);
            for (String p : uri.getRawQuery() == null ? new String[0] : uri.getRawQuery().split("&")) {
                String[] kv = p.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
            }
        }

        void answer(int code, String type, String text) {
            this.code = code;
            out.put("Content-Type", type);
            reply = text.getBytes(UTF_8);
        }
    }

    private ObjectStoreStub(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(this::accept, "object-store-stub").start();
    }

    public static ObjectStoreStub start(int port) throws IOException {
        return new ObjectStoreStub(port);
    }

    public int port() {
        return server.getLocalPort();
    }

    /** The address to give the clients, e.g. http://127.0.0.1:PORT. */
    public String endpoint() {
        return "http://" + server.getInetAddress().getHostAddress() + ":" + port();
    }

    public void stop() throws IOException {
        server.close();
        connections.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).port());
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                connections.execute(() -> serve(socket));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Reads requests off one kept-alive connection and answers each. */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                String[] request = line.split(" ");
                Exchange ex = new Exchange(request[0], URI.create(request[1]));
                for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
                    ex.headers.put(h.substring(0, h.indexOf(':')).trim(), h.substring(h.indexOf(':') + 1).trim());
                }
                if ("100-continue".equalsIgnoreCase(ex.headers.get("Expect"))) {
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(ISO_8859_1));
                    out.flush();
                }
                ex.body = "chunked".equalsIgnoreCase(ex.headers.get("Transfer-Encoding")) ? unchunk(in)
                        : in.readNBytes(Integer.parseInt(ex.headers.getOrDefault("Content-Length", "0")));
                try {
                    handle(ex);
                } catch (RuntimeException e) {
                    ex.out.clear();
                    ex.answer(500, "text/plain", String.valueOf(e));
                }
                ex.out.putIfAbsent("Content-Length", String.valueOf(ex.reply.length));
                StringBuilder head = new StringBuilder("HTTP/1.1 " + ex.code + (ex.code == 204 ? " No Content" : ex.code < 300 ? " OK" : " Error") + "\r\n");
                ex.out.forEach((k, v) -> head.append(k).append(": ").append(v).append("\r\n"));
                out.write(head.append("\r\n").toString().getBytes(UTF_8));
                if (!ex.method.equals("HEAD")) {
                    out.write(ex.reply);
                }
                out.flush();
                if ("close".equalsIgnoreCase(ex.headers.get("Connection"))) {
                    return;
                }
            }
        } catch (IOException | RuntimeException e) {
            // the client went away or sent what this stand-in does not read
        }
    }

    private void handle(Exchange ex) throws IOException {
        String encoding = ex.headers.getOrDefault("Content-Encoding", "");
        if (encoding.contains("gzip")) {
            ex.body = new GZIPInputStream(new ByteArrayInputStream(ex.body)).readAllBytes();
        }
        if (encoding.contains("aws-chunked") || ex.headers.getOrDefault("x-amz-content-sha256", "").startsWith("STREAMING-")) {
            ex.body = unchunk(new ByteArrayInputStream(ex.body));
        }
        Matcher gcs = GCS.matcher(ex.path);
        if (gcs.matches()) {
            gcs(ex, gcs.group(1), gcs.group(2));
            return;
        }
        String host = ex.headers.getOrDefault("Host", "").replaceFirst(":\\d+$", "");
        if (host.contains(".") && !host.matches("[\\d.]+")) {
            // virtual-host style: the bucket is the first label of the host name
            s3(ex, host.substring(0, host.indexOf('.')) + ex.path);
        } else {
            s3(ex, ex.path.substring(1));
        }
    }

    /** name is "bucket/key". */
    private void s3(Exchange ex, String name) throws IOException {
        String uploadId = ex.query.get("uploadId");
        if (ex.method.equals("POST") && ex.query.containsKey("uploads")) {
            String id = UUID.randomUUID().toString();
            uploads.put(id, new TreeMap<>());
            xml(ex, "<InitiateMultipartUploadResult><UploadId>" + id + "</UploadId></InitiateMultipartUploadResult>");
        } else if (ex.method.equals("PUT") && uploadId != null) {
            uploads.get(uploadId).put(Integer.parseInt(ex.query.get("partNumber")), ex.body);
            ex.out.put("ETag", '"' + new Blob(ex.body).etag + '"');
        } else if (ex.method.equals("POST") && uploadId != null) {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            // S3 joins only the parts listed in the CompleteMultipartUpload request body; this
            // stub ignores that body and joins every uploaded part in part-number order, as the
            // TreeMap keeps them.
            for (byte[] part : uploads.remove(uploadId).values()) {
                all.write(part);
            }
            Blob blob = new Blob(all.toByteArray());
            objects.put(name, blob);
            // S3 gives a completed multipart object an ETag that is not the MD5 of its content and
            // ends in -N for N parts; here it is the plain MD5 of the joined bytes.
            xml(ex, "<CompleteMultipartUploadResult><ETag>\"" + blob.etag + "\"</ETag></CompleteMultipartUploadResult>");
        } else if (ex.method.equals("PUT")) {
            // S3 stores x-amz-meta-* headers and the request's Content-Type and returns them on
            // GET and HEAD, and it rejects a mismatched Content-MD5; this stub drops all three.
            Blob blob = new Blob(ex.body);
            objects.put(name, blob);
            ex.out.put("ETag", '"' + blob.etag + '"');
        } else if (ex.method.equals("DELETE")) {
            objects.remove(name);
            ex.code = 204;
        } else if (!objects.containsKey(name)) {
            ex.answer(404, "application/xml", "<Error><Code>NoSuchKey</Code><Message>The specified key does not exist.</Message></Error>");
        } else {
            Blob blob = objects.get(name);
            ex.out.put("ETag", '"' + blob.etag + '"');
            ex.out.put("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(blob.modified.atZone(ZoneOffset.UTC)));
            content(ex, blob);
        }
    }

    private void gcs(Exchange ex, String bucket, String object) throws IOException {
        if (ex.method.equals("POST")) {
            byte[] data = ex.body;
            String name = ex.query.get("name");
            if ("multipart".equals(ex.query.get("uploadType"))) {
                // multipart/related: the JSON metadata, then the media
                String type = ex.headers.get("Content-Type");
                String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
                String[] parts = new String(ex.body, ISO_8859_1).split(Pattern.quote(boundary));
                Matcher m = JSON_NAME.matcher(new String(partBody(parts[1]).getBytes(ISO_8859_1), UTF_8));
                name = m.find() ? unescapeJson(m.group(1)) : name;
                data = partBody(parts[2]).getBytes(ISO_8859_1);
            }
            Blob blob = new Blob(data);
            objects.put(bucket + "/" + name, blob);
            ex.answer(200, "application/json", metadata(bucket, name, blob));
            return;
        }
        Blob blob = objects.get(bucket + "/" + object);
        if (ex.method.equals("DELETE")) {
            ex.code = objects.remove(bucket + "/" + object) == null ? 404 : 204;
        } else if (blob == null) {
            ex.answer(404, "application/json", "{\"error\":{\"code\":404,\"message\":\"No such object: " + esc(bucket + "/" + object) + "\"}}");
        } else if ("media".equals(ex.query.get("alt"))) {
            ex.out.put("x-goog-generation", String.valueOf(blob.modified.toEpochMilli()));
            content(ex, blob);
        } else {
            ex.answer(200, "application/json", metadata(bucket, object, blob));
        }
    }

    private static String metadata(String bucket, String name, Blob blob) {
        String time = blob.modified.toString();
        // GCS keeps the content type given at upload and raises metageneration on each metadata
        // update; here contentType is fixed and metageneration is always 1.
        return "{\"kind\":\"storage#object\",\"bucket\":\"" + esc(bucket) + "\",\"name\":\"" + esc(name) + "\",\"size\":\""
                + blob.data.length + "\",\"generation\":\"" + blob.modified.toEpochMilli() + "\",\"metageneration\":\"1\","
                + "\"etag\":\"" + blob.etag + "\",\"md5Hash\":\"" + Base64.getEncoder().encodeToString(blob.md5)
                + "\",\"contentType\":\"application/octet-stream\",\"timeCreated\":\"" + time + "\",\"updated\":\"" + time + "\"}";
    }

    /** The whole object, or the part a "Range: bytes=FROM-[TO]" header asks for; HEAD gets the headers only. */
    private static void content(Exchange ex, Blob blob) {
        int from = 0;
        int to = blob.data.length - 1;
        String range = ex.headers.get("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] r = range.substring(6).split("-", 2);
            // S3 answers a suffix range such as bytes=-500 with the last 500 bytes; here the empty
            // start fails to parse and the request gets a 500 answer.
            from = Integer.parseInt(r[0]);
            to = r[1].isEmpty() ? to : Math.min(to, Integer.parseInt(r[1]));
            ex.code = 206;
            ex.out.put("Content-Range", "bytes " + from + "-" + to + "/" + blob.data.length);
        }
        // S3 and GCS return the content type stored at upload; this stub always answers
        // application/octet-stream.
        ex.out.put("Content-Type", "application/octet-stream");
        ex.out.put("Content-Length", String.valueOf(to + 1 - from));
        ex.reply = ex.method.equals("HEAD") ? new byte[0] : Arrays.copyOfRange(blob.data, from, to + 1);
    }

    /** Reads a chunked body ("HEXSIZE[;ext]\r\nDATA\r\n" ... "0\r\n", trailers, "\r\n"), HTTP's or aws-chunked. */
    private static byte[] unchunk(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The ;chunk-signature extension of an aws-chunked body is cut off unread, where S3
        // verifies the signature of each chunk.
        for (int size; (size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) {
            out.write(in.readNBytes(size));
        }
        for (String trailer = readLine(in); trailer != null && !trailer.isEmpty(); trailer = readLine(in)) {
            // trailing checksums are not checked
        }
        return out.toByteArray();
    }

    /** A CRLF-ended line, or null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                return line.size() == 0 ? null : line.toString(ISO_8859_1);
            }
            line.write(c);
        }
        return line.toString(ISO_8859_1).replaceFirst("\r$", "");
    }

    private static String partBody(String part) {
        return part.substring(part.indexOf("\r\n\r\n") + 4, part.length() - 2);
    }

    private static String unescapeJson(String s) {
        Matcher m = Pattern.compile("\\\\(?:u([0-9a-fA-F]{4})|(.))").matcher(s);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String c = m.group(1) != null ? String.valueOf((char) Integer.parseInt(m.group(1), 16)) : m.group(2);
            m.appendReplacement(out, Matcher.quoteReplacement(c));
        }
        return m.appendTail(out).toString();
    }

    private static String esc(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void xml(Exchange ex, String xml) {
        ex.answer(200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml);
    }
}
