/*
 * Runs split DNS handlers on one shared pool of 30 threads, built once when the class loads.
 * startDNS queues a handler and logs completed versus submitted task counts. The relay calls it
 * for each DNS query it redirects away from the tunnel.
 */
package com.elrero.centaur.android;

import com.elrero.common.MiLog;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** SplitDNS single DNS request that gets processed in a thread pool
 ** Uses a threadPool with at most 30 threads.
 */
public final class SplitDNS {
    private static final String TAG = "SplitDNS";
    private static final int POOL_SIZE = 30, KEEP_ALIVE_TIME = 1000;
    static SplitDNS sInstance;
    static ThreadPoolExecutor mSplitDNSThreadPool;
    static {
        sInstance = new SplitDNS();
    }
    private SplitDNS() {
        // The queue has no bound, so execute queues every handler; extra queries wait until a pool
        // thread is free.
        final BlockingQueue<Runnable> dnsWorkQueue = new LinkedBlockingQueue<Runnable>();
        try {
            mSplitDNSThreadPool = new ThreadPoolExecutor(
                    POOL_SIZE, POOL_SIZE, KEEP_ALIVE_TIME, TimeUnit.MILLISECONDS, dnsWorkQueue);
        } catch (Exception e) {
            MiLog.e(TAG, "SplitDNS ctor:" + e.getMessage());
        }
    }

    public static void startDNS(SplitDNSHandler qry) {
        mSplitDNSThreadPool.execute(qry);
        MiLog.v(TAG, "DNS pool state (completed/all): " + mSplitDNSThreadPool.getCompletedTaskCount() + "/" +
                mSplitDNSThreadPool.getTaskCount());
    }
}
