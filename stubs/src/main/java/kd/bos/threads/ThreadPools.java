// Stand-in for the host platform's kd.bos.threads.ThreadPools: creates named thread pools (ThreadPool copies RequestContext into its threads).
package kd.bos.threads;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadPools {
    private ThreadPools() {
    }

    /** A pool of up to {@code maxSize} threads (idle ones end after 60 s); queued tasks wait for a free thread. */
    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize, String appId) {
        final AtomicInteger n = new AtomicInteger();
        ThreadFactory tf = r -> {
            Thread t = new Thread(r, name + "-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
        int max = Math.max(1, Math.max(coreSize, maxSize));
        ThreadPoolExecutor ex = new ThreadPoolExecutor(max, max, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), tf);
        ex.allowCoreThreadTimeOut(true);
        return new ThreadPool(ex);
    }
}
