package com.norsavia.utils;

import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * The shared scheduler for work that runs after a delay.
 */
public class ScheduledTaskExecutor extends ScheduledThreadPoolExecutor
{
    private static final ScheduledTaskExecutor instance = new ScheduledTaskExecutor();

    public static ScheduledTaskExecutor getInstance()
    {
        return instance;
    }

    private ScheduledTaskExecutor()
    {
        // One core thread: delayed tasks run one after another, so a long task holds back every
        // later one.
        super(1);
    }
}
