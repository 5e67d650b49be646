/*
 * Schedules a resend of an already-built MultiMutateRequest after a fixed delay on the retry pool,
 * through the parent's send, so server tokens are read again at that moment. A shared counter of
 * pending retries is decremented when the task is skipped and when the scheduled attempt ends. The
 * listener is told each time a scheduled attempt ends.
 */
package com.elveria.platform.flusher.task;

import com.elveria.platform.client.RpcRequestCallback;
import com.elveria.platform.client.api.ClientContext;
import com.elveria.platform.client.api.Listener;
import com.elveria.platform.client.api.RetryMode;
import com.elveria.platform.client.api.multi.TableIdentifier;
import com.elveria.platform.common.NotifyScheduledExecutorService;
import com.elveria.platform.connection.ChannelManager;

import cz.calvadex.ingestion.v2.IngestionV2;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/**
 * Resends an already-built MultiMutateRequest after internalMs on the retry pool, as
 * ArrowStreamTask does for a MutateRequest; each table's server token is read again at send time.
 * It has no buffer.
 */
public class MultiStreamTask extends MultiFlushTask {

  private final NotifyScheduledExecutorService retryThreadPool;
  private final AtomicInteger retryRequestCnt;
  private final long internalMs;
  private final RetryMode retryMode;
  private final IngestionV2.MultiMutateRequest request;

  public MultiStreamTask(
      NotifyScheduledExecutorService retryThreadPool, AtomicInteger retryRequestCnt, ClientContext context,
      long internalMs, RetryMode retryMode, IngestionV2.MultiMutateRequest request, Map<TableIdentifier, String> serverTokens,
      Supplier<ChannelManager.ChannelData<IngestionV2.MultiMutateRequest>> channelDataSupplier,
      RpcRequestCallback<IngestionV2.MultiMutateRequest> rpcRequestCallback, Listener listener) {
    // Batch id comes from the request; there is no buffer.
    super(request.getBatchId(), context, null, serverTokens, channelDataSupplier, rpcRequestCallback, listener);
    this.retryThreadPool = retryThreadPool;
    this.retryRequestCnt = retryRequestCnt;
    this.internalMs = internalMs;
    this.retryMode = retryMode;
    this.request = request;
  }

  @Override
  public CompletableFuture<?> skipCall(Throwable t) {
    try {
      return super.skipCall(t);
    } finally {
      retryRequestCnt.decrementAndGet();
    }
  }

  @Override
  public void callInternal() {
    retryThreadPool.schedule(() -> {
      try {
        // Any other retry mode sends nothing, yet the counter and listener are still updated and
        // the future is left as it is.
        if (retryMode == RetryMode.BATCH_REQUEST_MODE || retryMode == RetryMode.ROW_REQUEST_MODE) {
          send(request);
        }
      } catch (Throwable t) {
        // Catches failures outside the stream write, such as getting a channel; send handles
        // onNext failures itself.
        future.completeExceptionally(t);
      } finally {
        retryRequestCnt.decrementAndGet();
        listener.onRetryTrigger();
      }
    }, internalMs, TimeUnit.MILLISECONDS);
  }
}
