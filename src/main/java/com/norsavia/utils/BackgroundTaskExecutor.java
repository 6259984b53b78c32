package com.norsavia.utils;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The shared pool for short background work. Threads are made as tasks arrive, so a task that
 * sleeps or blocks never holds up another.
 */
public class BackgroundTaskExecutor extends ThreadPoolExecutor
{
    private static final BackgroundTaskExecutor instance = new BackgroundTaskExecutor();

    public static BackgroundTaskExecutor getInstance()
    {
        return instance;
    }

    private BackgroundTaskExecutor()
    {
        // No core threads and a SynchronousQueue: each task takes an idle thread or a new one,
        // with no upper bound. Idle threads end after 60 s.
        super(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<>());
    }
}
