/*
 * Resends an already built MutateRequest after a delay, as a retry task with no buffer of its own.
 * callInternal only schedules the resend on the retry pool, so the future completes later through
 * the RPC callback or with an error. Before each resend the request takes the session stream's
 * current server token. A shared retry counter goes down when the task is skipped or when the
 * scheduled run ends, and the listener hears about each run.
 */
package com.elveria.platform.flusher.task;

import com.elveria.platform.client.RpcRequestCallback;
import com.elveria.platform.client.Session;
import com.elveria.platform.client.api.ArrowStream;
import com.elveria.platform.client.api.ClientContext;
import com.elveria.platform.client.api.Listener;
import com.elveria.platform.client.api.RetryMode;
import com.elveria.platform.common.NotifyScheduledExecutorService;
import com.elveria.platform.connection.ChannelManager;
import com.elveria.platform.flusher.buffer.Buffer;

import cz.calvadex.ingestion.v2.IngestionV2;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

public class ArrowStreamTask extends AbstractTask {

  private NotifyScheduledExecutorService retryThreadPool;
  /**
   * Shared count of pending retries, lowered in skipCall and in the scheduled run's finally block.
   */
  private AtomicInteger retryRequestCnt;
  private Session session;
  private long batchId;
  private ClientContext context;
  private long internalMs;
  private RetryMode retryMode;
  private IngestionV2.MutateRequest request;
  private IngestionV2.MutateResponse response;
  private Supplier<ChannelManager.ChannelData<IngestionV2.MutateRequest>> channelDataSupplier;
  private RpcRequestCallback<IngestionV2.MutateRequest> rpcRequestCallback;
  private Listener listener;

  public ArrowStreamTask(
          Session session,
          NotifyScheduledExecutorService retryThreadPool,
          AtomicInteger retryRequestCnt,
          ClientContext context,
          long internalMs,
          RetryMode retryMode,
          IngestionV2.MutateRequest request,
          IngestionV2.MutateResponse response,
          Supplier<ChannelManager.ChannelData<IngestionV2.MutateRequest>> channelDataSupplier,
          RpcRequestCallback<IngestionV2.MutateRequest> rpcRequestCallback,
          Listener listener) {
    super();
    // The task id is the batch id carried in the request being retried.
    this.batchId = request.getBatchId();
    this.context = context;
    this.session = session;
    this.retryRequestCnt = retryRequestCnt;
    this.retryThreadPool = retryThreadPool;
    this.internalMs = internalMs;
    this.retryMode = retryMode;
    this.request = request;
    this.response = response;
    this.channelDataSupplier = channelDataSupplier;
    this.rpcRequestCallback = rpcRequestCallback;
    this.listener = listener;
  }

  @Override
  public long getId() {
    return batchId;
  }

  @Override
  public Buffer getBuffer() {
    // A retry has no buffer; it resends the stored request.
    return null;
  }

  @Override
  public CompletableFuture<?> skipCall(Throwable t) {
    try {
      return super.skipCall(t);
    } finally {
      // In finally, so the counter drops even if completing the future throws.
      retryRequestCnt.decrementAndGet();
    }
  }

  @Override
  public void callInternal() throws Exception {
    // Returns as soon as the run is scheduled; the future stays open until the delayed run or the
    // RPC callback settles it.
    retryThreadPool.schedule(
            () -> {
              try {
                // For any other retry mode nothing is sent and the future is left as is, though
                // the counter and listener below still run.
                if (retryMode == RetryMode.BATCH_REQUEST_MODE || retryMode == RetryMode.ROW_REQUEST_MODE) {
                  ChannelManager.ChannelData<IngestionV2.MutateRequest> channelData = channelDataSupplier.get();
                  rpcRequestCallback.setTargetHost(channelData.hostPort.toString());
                  // The token is read from the session's current stream, which must be an
                  // ArrowStream; a null token clears the one stored in the request.
                  String serverToken = ((ArrowStream) session.getStream()).getServerToken();
                  if (serverToken == null) {
                    this.request = this.request.toBuilder().clearServerToken().build();
                  } else {
                    // The rebuilt request replaces the stored one, so a later send of this task
                    // uses the refreshed token.
                    this.request = this.request.toBuilder().setServerToken(serverToken).build();
                  }

                  rpcRequestCallback.onSuccess(request, future);
                  try {
                    synchronized (channelData.streamObserver) {
                      channelData.streamObserver.onNext(request);
                    }
                  } catch (Throwable t) {
                    // A failed send is passed to the callback, not to the outer catch.
                    rpcRequestCallback.onFailure(request, future, t);
                  }
                }
              } catch (Throwable t) {
                // Errors before sending, such as getting the channel or token, fail the future.
                future.completeExceptionally(t);
              } finally {
                retryRequestCnt.decrementAndGet();
                // The listener is told about every run, whatever its outcome.
                listener.onRetryTrigger();
              }
            },
            internalMs,
            TimeUnit.MILLISECONDS);
  }
}
