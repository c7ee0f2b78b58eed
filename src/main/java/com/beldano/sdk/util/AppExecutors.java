/*
 * Holds one process-wide pair of executors: a single-thread scheduler and a four-thread pool for
 * network work.
 */
package com.beldano.sdk.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * SDK的线程池，线程均为守护线程
 */
public class AppExecutors {

    private static final AppExecutors instance = new AppExecutors();

    /**
     * Daemon threads do not keep the JVM alive; every thread gets the name norvitor-worker,
     * whichever pool it belongs to.
     */
    private final ThreadFactory daemon = r -> {
        Thread t = new Thread(r, "norvitor-worker");
        t.setDaemon(true);
        return t;
    };
    private final ScheduledExecutorService scheduled = Executors.newScheduledThreadPool(1, daemon);
    private final ExecutorService networkIO = Executors.newFixedThreadPool(4, daemon);

    public static AppExecutors getInstance() {
        return instance;
    }

    public ScheduledExecutorService scheduledExecutor() {
        return scheduled;
    }

    public ExecutorService networkIO() {
        return networkIO;
    }
}
