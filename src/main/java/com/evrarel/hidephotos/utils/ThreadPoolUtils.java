/*
 * Runs the app's background tasks on one shared ThreadPoolExecutor held in static fields; the
 * singleton only forwards execute to it.
 */
package com.evrarel.hidephotos.utils;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPoolUtils {
    private static volatile ThreadPoolUtils instance;

    /**
     * Five core threads serve tasks first. Further tasks wait in the 10-slot queue, and only when
     * it is full are extra threads started, up to 100. Example: with 5 long tasks running, tasks 6
     * to 15 queue and task 16 starts a sixth thread.
     */
    private static int corePoolSize = 5;
    private static int maximumPoolSize = 100;
    /**
     * Read as seconds by the executor, so threads above the core five end after 10,000 idle
     * seconds.
     */
    private static int keepAliveTime = 10000;

    private static BlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<Runnable>(10);

    private static ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger threadCounter = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "myThreadPool thread:" + threadCounter.getAndIncrement());
        }
    };

    /**
     * Uses the default rejection policy, so execute throws RejectedExecutionException once 100
     * threads are busy and the queue is full.
     */
    private static ThreadPoolExecutor executor = new ThreadPoolExecutor(
            corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.SECONDS,
            workQueue, threadFactory);

    private ThreadPoolUtils() {

    }

    public static ThreadPoolUtils getInstance() {
        if (instance == null) {
            synchronized (ThreadPoolUtils.class) {
                if (instance == null) {
                    instance = new ThreadPoolUtils();
                }
            }
        }
        return instance;
    }

    /**
     * Returns at once; r runs later on a pool thread, and anything it throws is not reported to
     * the caller.
     */
    public void execute(Runnable r) {
        executor.execute(r);
    }
}
