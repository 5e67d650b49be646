/*
 * Sends each FileIO call to one of two backends, fixed at construction by whether a client was
 * given: java.io files, or object-store calls on the bucket and key parsed from the location.
 * Object writes go through UploadOutputStream, which fills a temporary file and uploads it only on
 * close, so the object appears in the store at that point and not before. Object reads go through
 * ObjectInputStream, which keeps its own position. All files and streams of one instance share its
 * client, which close() shuts down.
 */
package cz.shade.org.apache.iceberg.cz;

import com.elveria.cal.spi.objectstorage.ObjectStorageClient;

import cz.shade.org.apache.iceberg.Files;
import cz.shade.org.apache.iceberg.exceptions.AlreadyExistsException;
import cz.shade.org.apache.iceberg.io.FileIO;
import cz.shade.org.apache.iceberg.io.InputFile;
import cz.shade.org.apache.iceberg.io.OutputFile;
import cz.shade.org.apache.iceberg.io.PositionOutputStream;
import cz.shade.org.apache.iceberg.io.SeekableInputStream;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.Collections;

/**
 * The FileIO that bulk-load writers stage their files through: on an object store through a
 * com.elveria.cal client, with locations "scheme://bucket/key", or on local files, with locations
 * "file:///dir/name" or "/dir/name", when made without a client.
 *
 * StagingConfig.createFileIO returns {@code new ElveRiaFileIO()} for a staging path with the
 * scheme "file" (or none), and otherwise {@code new ElveRiaFileIO(client)} with the client of
 * {@code ObjectStorageClients.create(scheme, stsAkId, stsAkSecret, stsToken, endpoint, properties)}.
 * close() shuts that client down.
 *
 * An output file is written to a temporary file and uploaded with putObject when its stream is
 * closed; an input stream reads the object with getObjectContentStream and opens it again to seek
 * backwards.
 */
public class ElveRiaFileIO implements FileIO {

    /**
     * Null selects the local backend; each method tests it rather than keeping a separate flag.
     */
    private final ObjectStorageClient client;

    public ElveRiaFileIO() {
        this(null);
    }

    public ElveRiaFileIO(ObjectStorageClient client) {
        this.client = client;
    }

    @Override
    public InputFile newInputFile(String location) {
        return client == null ? Files.localInput(localFile(location)) : new ObjectInputFile(location);
    }

    @Override
    public OutputFile newOutputFile(String location) {
        return client == null ? Files.localOutput(localFile(location)) : new ObjectOutputFile(location);
    }

    @Override
    public void deleteFile(String location) {
        try {
            if (client == null) {
                // deleteIfExists makes a missing local file a no-op; an IOException from either
                // branch leaves as UncheckedIOException because FileIO.deleteFile declares none.
                java.nio.file.Files.deleteIfExists(localFile(location).toPath());
            } else {
                client.deleteObject(bucket(location), key(location));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void close() {
        if (client != null) {
            client.shutDown();
        }
    }

    private static File localFile(String location) {
        return location.startsWith("file:") ? new File(URI.create(location)) : new File(location);
    }

    private static String bucket(String location) {
        int start = location.indexOf("://");
        int slash = location.indexOf('/', start + 3);
        if (start < 0 || slash < 0) {
            throw new IllegalArgumentException("Not an object location: " + location);
        }
        return location.substring(start + 3, slash);
    }

    private static String key(String location) {
        return location.substring(location.indexOf('/', location.indexOf("://") + 3) + 1);
    }

    private class ObjectInputFile implements InputFile {
        private final String location;

        ObjectInputFile(String location) {
            this.location = location;
        }

        @Override
        public long getLength() {
            try {
                return client.getContentLength(bucket(location), key(location));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public SeekableInputStream newStream() {
            try {
                return new ObjectInputStream(location);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public String location() {
            return location;
        }

        @Override
        public boolean exists() {
            try {
                return client.objectExists(bucket(location), key(location));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    private class ObjectOutputFile implements OutputFile {
        private final String location;

        ObjectOutputFile(String location) {
            this.location = location;
        }

        @Override
        public PositionOutputStream create() {
            // The existence check runs now, while the object is written only when the returned
            // stream is closed.
            if (toInputFile().exists()) {
                throw new AlreadyExistsException("Object already exists: %s", location);
            }
            return createOrOverwrite();
        }

        @Override
        public PositionOutputStream createOrOverwrite() {
            try {
                // A failure to make the temporary file surfaces unchecked, since OutputFile
                // declares no checked exceptions.
                return new UploadOutputStream(location);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public String location() {
            return location;
        }

        @Override
        public InputFile toInputFile() {
            return new ObjectInputFile(location);
        }
    }

    private class UploadOutputStream extends PositionOutputStream {
        private final String location;
        private final File buffer;
        private final OutputStream out;
        /**
         * Counts the bytes given to write, so getPos is right without flushing the buffer.
         */
        private long pos;
        private boolean closed;

        UploadOutputStream(String location) throws IOException {
            this.location = location;
            this.buffer = File.createTempFile("elveria-staging-", ".tmp");
            this.out = new BufferedOutputStream(new FileOutputStream(buffer));
        }

        @Override
        public long getPos() {
            return pos;
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            pos++;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            pos += len;
        }

        @Override
        public void flush() throws IOException {
            out.flush();
        }

        @Override
        public void close() throws IOException {
            if (closed) {
                return;
            }
            // Set before uploading, so a second close after a failed putObject neither uploads
            // again nor touches the deleted temporary file.
            closed = true;
            try {
                // Closing the buffered stream flushes it; reading the file back before this would
                // upload a truncated object.
                out.close();
                try (InputStream in = new FileInputStream(buffer)) {
                    client.putObject(bucket(location), key(location), in, Collections.emptyMap());
                }
            } finally {
                // Runs whether or not the upload succeeded.
                buffer.delete();
            }
        }
    }

    private class ObjectInputStream extends SeekableInputStream {
        private final String location;
        private InputStream in;
        private long pos;

        ObjectInputStream(String location) throws IOException {
            this.location = location;
            this.in = client.getObjectContentStream(bucket(location), key(location));
        }

        @Override
        public long getPos() {
            return pos;
        }

        @Override
        public void seek(long newPos) throws IOException {
            // The content stream cannot rewind, so a backward seek reopens the object and skips
            // from 0: at pos 500, seek(100) reopens and skips 100 bytes.
            if (newPos < pos) {
                in.close();
                in = client.getObjectContentStream(bucket(location), key(location));
                pos = 0;
            }
            while (pos < newPos) {
                long skipped = in.skip(newPos - pos);
                // skip may return 0 before the end; reading one byte tells a stalled skip from end
                // of stream, so seeking beyond the length throws EOFException instead of looping.
                if (skipped <= 0) {
                    if (in.read() < 0) {
                        throw new EOFException("Seek past the end of " + location);
                    }
                    skipped = 1;
                }
                pos += skipped;
            }
        }

        @Override
        public int read() throws IOException {
            int b = in.read();
            if (b >= 0) {
                pos++;
            }
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = in.read(b, off, len);
            // n is -1 at end of stream and 0 when len is 0; only positive counts move pos.
            if (n > 0) {
                pos += n;
            }
            return n;
        }

        @Override
        public void close() throws IOException {
            // Closes only the current object stream; the client stays with the FileIO.
            in.close();
        }
    }
}
