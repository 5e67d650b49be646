/*
 * Tracks whether a stream connection is being re-established and coordinates the work done when it
 * is. Callers report each RPC status code, and a code from the configured set marks the connection
 * as reconnecting. addReconnectFinishTask can then run the registered reconnect task on a single
 * daemon thread. waitOnNoInReconnect blocks until that run clears the flag. The flag, the task and
 * the running future share one lock whose condition wakes the waiters; when init turns support
 * off, no lock, set or executor is created and the lock-based methods skip their work.
 */
package com.elveria.platform.connection;

import com.elveria.platform.client.api.Options;
import com.elveria.platform.common.Constant;

import cz.calvadex.ingestion.v2.IngestionV2;
import cz.shade.com.google.common.util.concurrent.ThreadFactoryBuilder;
import cz.shade.org.apache.commons.lang3.StringUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractReconnectSupport implements ReconnectSupport {
    private static final Logger LOG = LoggerFactory.getLogger(ReconnectSupport.class);
    private final Set<Integer> EMPTY_SET = new HashSet<>(0);
    private Options options;
    private volatile boolean reconnectSupport;
    private Set<Integer> reconnectStatus;
    private volatile boolean inReconnect;
    private ReentrantLock taskLock;
    private Condition waitCondition;

    /**
     * Keeps only the first failure of a reconnect run. Nothing here clears it, so once it is set
     * each later waitOnNoInReconnect throws it.
     */
    private AtomicReference<IOException> reconnectFailure;

    private CompletableExecutorService executorService;
    /**
     * Read when the submitted run executes on the worker thread, not when it is submitted.
     */
    private volatile ReconnectTask reconnectTask;
    private volatile CompletableFuture<Boolean> taskFuture;

    /**
     * 使用初始化.
     *
     * @param options 初始化参数
     */
    @Override
    public void init(Options options) {
        this.options = options;
        this.reconnectSupport = options.getConfigure().getBoolean(Constant.TABLET_IDLE_RECREATE_SUPPORT, true);
        if (reconnectSupport) {
            this.reconnectStatus = new HashSet<>();
            // Stream-unavailable is always a trigger; the config key can only add codes to it.
            this.reconnectStatus.add(IngestionV2.Code.STREAM_UNAVAILABLE.getNumber());
            String statusNames = options.getConfigure().getString(Constant.TABLET_IDLE_STATUS, "");
            if (!StringUtils.isEmpty(statusNames)) {
                // The value is a comma-separated list of enum constant names. A name that matches
                // no constant is logged and skipped instead of failing init.
                for (String status : statusNames.split(Pattern.quote(","))) {
                    try {
                        IngestionV2.Code code = IngestionV2.Code.valueOf(status);
                        this.reconnectStatus.add(code.getNumber());
                    } catch (Throwable t) {
                        LOG.warn("ignore unknown code with: {}. Error details: {}", status, t);
                    }
                }
            }

            this.taskLock = new ReentrantLock();
            this.waitCondition = taskLock.newCondition();

            this.reconnectFailure = new AtomicReference<>();

            // A single daemon worker means reconnect runs execute one after another and never keep
            // the JVM alive.
            this.executorService = new CompletableExecutorService(
                    Executors.newSingleThreadExecutor(
                            new ThreadFactoryBuilder().setNameFormat("idle-reconnect-thread-%d")
                                    .setDaemon(true).build()
                    )
            );
        }
    }


    /**
     * 判断当前是否打开重连支持。
     *
     * @return 是否
     */
    @Override
    public boolean supportReconnect() {
        return reconnectSupport;
    }

    /**
     * 注册重连成功后要进行的任务
     *
     * @param task 具体任务
     */
    @Override
    public void registerReconnectTask(ReconnectTask task) {
        if (supportReconnect()) {
            taskLock.lock();
            try {
                // The first registered task is kept and later ones are merged into it, so a second
                // registration does not replace the first.
                if (reconnectTask == null) {
                    this.reconnectTask = task;
                } else {
                    this.reconnectTask.mergeTask(task);
                }
            } finally {
                taskLock.unlock();
            }
        }
    }

    /**
     * 上报迭代后的状态
     *
     * @param statusCode status code.
     * @return 当前是否在重连状态中。
     */
    @Override
    public boolean reportLastRpcStatus(int statusCode) {
        if (supportReconnect()) {
            // Codes outside the set leave the flag alone. The unlocked read skips the lock once a
            // reconnect is already marked. The return reports the flag either way, including a
            // reconnect marked by another caller.
            if (reconnectStatus.contains(statusCode) && !inReconnect) {
                taskLock.lock();
                try {
                    if (!this.inReconnect) {
                        this.inReconnect = true;
                    }
                } finally {
                    taskLock.unlock();
                }
            }
        }
        return this.inReconnect;
    }

    /**
     * 重置状态
     */
    @Override
    public void resetReconnectStatus(boolean status) {
        this.inReconnect = status;
    }

    /**
     * 返回需要触发重连的状态
     */
    @Override
    public Set<Integer> getReconnectStatus() {
        if (supportReconnect()) {
            // The live set is returned, not a copy.
            return this.reconnectStatus;
        }
        return EMPTY_SET;
    }

    /**
     * 添加重连成功之后的任务
     *
     * @param supplier         补充、额外要执行的任务。
     * @param triggerCondition 触发条件
     */
    @Override
    public void addReconnectFinishTask(
            Supplier<Void> supplier,
            Predicate<Boolean> triggerCondition
    ) {
        if (!supportReconnect()) {
            return;
        }
        // 是补充，所以先执行
        if (supplier != null) {
            // Runs before the lock is taken and even when no reconnect is pending.
            supplier.get();
        }
        // 调用方完全解耦，判断调用
        taskLock.lock();
        try {
            // The predicate receives true when no run is in flight, so a caller testing for true
            // starts a run only if none is pending.
            if (inReconnect && triggerCondition.test(taskFuture == null)) {
                LOG.info("triggerCondition start.");
                long startTimeMs = System.currentTimeMillis();
                this.taskFuture = executorService.submit(() -> this.reconnectTask.run());
                // Runs when the task ends either way. A failure is recorded first, then the future
                // and flag are cleared and every waiter is woken, so a waiter sees the failure by
                // the time the flag drops.
                this.taskFuture.whenComplete((aBoolean, throwable) -> {
                    if (throwable != null) {
                        reconnectFailure.compareAndSet(null, new IOException(throwable));
                    }
                    taskLock.lock();
                    try {
                        taskFuture = null;
                        this.inReconnect = false;
                        waitCondition.signalAll();
                    } finally {
                        taskLock.unlock();
                    }
                    LOG.info("triggerCondition end with cost {} ms", (System.currentTimeMillis() - startTimeMs));
                });
            }
        } finally {
            taskLock.unlock();
        }
    }

    private void validReconnectTaskException() throws IOException {
        if (this.reconnectFailure.get() != null) {
            throw this.reconnectFailure.get();
        }
    }

    /**
     * 等待不在重连中，阻塞方法。
     *
     * @throws IOException 异常向上抛出，由调用者选择忽略或抛出。
     */
    @Override
    public void waitOnNoInReconnect() throws IOException {
        if (supportReconnect()) {
            if (inReconnect) {
                taskLock.lock();
                try {
                    while (inReconnect) {
                        validReconnectTaskException();
                        // The timed wait re-checks the flag and the recorded failure every 200 ms,
                        // even if a signal is missed.
                        this.waitCondition.await(200, TimeUnit.MILLISECONDS);
                    }
                } catch (Throwable t) {
                    // Wraps both an interruption and the failure thrown by the check inside the
                    // loop in a new IOException.
                    throw new IOException(t);
                } finally {
                    taskLock.unlock();
                }
            }
            // Checked again after the wait so that a failure from the run that just ended reaches
            // the caller.
            validReconnectTaskException();
        }
    }

    protected void close(long wait_time_ms) {
        if (executorService != null) {
            executorService.close(wait_time_ms);
        }
    }

    /**
     * Adapts a plain ExecutorService to CompletableFuture: the future completes with true when the
     * task returns, and exceptionally with whatever it throws.
     */
    private static class CompletableExecutorService {
        private final ExecutorService executorService;

        public CompletableExecutorService(ExecutorService executorService) {
            this.executorService = executorService;
        }

        public CompletableFuture<Boolean> submit(ReconnectTask task) {
            final CompletableFuture<Boolean> completableFuture = new CompletableFuture<>();
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        task.run();
                        completableFuture.complete(true);
                    } catch (Throwable t) {
                        completableFuture.completeExceptionally(t);
                    }
                }
            });
            return completableFuture;
        }

        /**
         * Lets queued work finish for up to the given time, then interrupts what remains. An
         * interruption of the waiting thread ends the wait silently.
         */
        public void close(long wait_time_ms) {
            if (executorService != null) {
                executorService.shutdown();
                try {
                    boolean closed = executorService.awaitTermination(wait_time_ms, TimeUnit.MILLISECONDS);
                    if (!closed) {
                        executorService.shutdownNow();
                    }
                } catch (InterruptedException ignore) {
                }
            }
        }
    }
}
