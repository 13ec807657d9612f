package com.jallevia.myapk.fwa.task;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Shared pool for short per-row background work. The queue is bounded, so a full pool rejects a
 * task with RejectedExecutionException, which callers catch.
 */
public final class ThreadPools {
    public static final Executor executor = new ThreadPoolExecutor(2, 4, 30L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(128));

    private ThreadPools() {
    }
}
