package com.elveria.platform.common;

import cz.shade.com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * Scheduler for delayed resends on daemon threads. It notifies waiters on itself after every task
 * it runs, so a caller can wait (synchronized on it) for scheduled work to drain.
 */
public class NotifyScheduledExecutorService extends ScheduledThreadPoolExecutor {

    public NotifyScheduledExecutorService(int corePoolSize, String threadNameFormat) {
        super(corePoolSize, new ThreadFactoryBuilder().setNameFormat(threadNameFormat).setDaemon(true).build());
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        synchronized (this) {
            notifyAll();
        }
    }
}
