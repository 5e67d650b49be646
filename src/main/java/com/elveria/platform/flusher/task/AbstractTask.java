/*
 * Base for flush tasks that report their outcome through a CompletableFuture created with the
 * task. call runs an optional preparation step and then the subclass body, turning any throwable
 * into an exceptional completion; skipCall completes the future without running the body. On
 * success call does not complete the future itself, so the subclass or whatever it hands the
 * future to must.
 */
package com.elveria.platform.flusher.task;

import com.elveria.platform.common.FlushTaskCallException;

import cz.shade.org.apache.commons.lang3.StringUtils;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractTask implements Task {

  protected static final Logger LOG = LoggerFactory.getLogger(Task.class);
  protected CompletableFuture<Boolean> future;

  public AbstractTask() {
    future = new CompletableFuture<>();
  }

  @Override
  public CompletableFuture<?> getFuture() {
    return future;
  }

  public void callPrepare() throws Exception {
  }

  public abstract void callInternal() throws Exception;

  /**
   * A null throwable marks the task done with true; otherwise the future fails with the given
   * error.
   */
  @Override
  public CompletableFuture<?> skipCall(Throwable t) {
    if (t == null) {
      future.complete(true);
    } else {
      future.completeExceptionally(t);
    }

    return future;
  }

  @Override
  public CompletableFuture<?> call() {
    try {
      callPrepare();
      callInternal();
    } catch (Throwable t) {
      // The trace is the current thread's stack at this call site, joined after the throwable's
      // own text.
      StackTraceElement[] elements = Thread.currentThread().getStackTrace();
      String errMsg = t + "\n" + StringUtils.join(elements, "\n        ");
      // Failures are reported through the future rather than thrown to the caller.
      future.completeExceptionally(new FlushTaskCallException(errMsg));
    }
    return future;
  }
}
