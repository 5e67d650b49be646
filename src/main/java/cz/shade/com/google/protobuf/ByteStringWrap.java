package cz.shade.com.google.protobuf;

/**
 * Wraps a byte array as a ByteString without copying it; the array must not change afterwards.
 */
public class ByteStringWrap {

    public static ByteString wrap(byte[] bytes) {
        return ByteString.wrap(bytes);
    }
}
