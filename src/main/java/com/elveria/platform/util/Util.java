package com.elveria.platform.util;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

public class Util {
    private static final AtomicLong STREAM_SEQ = new AtomicLong();

    /**
     * A piece of work that may throw IOException.
     */
    @FunctionalInterface
    public interface IOAction {
        void run() throws IOException;
    }

    /**
     * Runs body, then finallyBlock whatever body did. When both throw, the body's exception is
     * thrown with the other one added as suppressed (unless both threw the same object).
     */
    public static void tryWithFinally(IOAction body, IOAction finallyBlock) throws IOException {
        try {
            body.run();
        } catch (Throwable t) {
            try {
                finallyBlock.run();
            } catch (Throwable f) {
                if (f != t) {
                    t.addSuppressed(f);
                }
            }
            throw t;
        }
        finallyBlock.run();
    }

    /**
     * A new id for one worker stream of a session: the session id and a JVM-wide sequence number.
     */
    public static String generateStreamId(String sessionId) {
        return sessionId + "-" + STREAM_SEQ.incrementAndGet();
    }
}
