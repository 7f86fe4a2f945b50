// Stand-in for the host platform's kd.bos.threads.ThreadPool: an executor whose tasks run with a copy of the submitter's RequestContext.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

public class ThreadPool {
    private final ExecutorService executor;

    public ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public <T> Future<T> submit(Callable<T> task) {
        final RequestContext rc = RequestContext.get().copy();
        return executor.submit(() -> {
            RequestContext before = RequestContext.get();
            RequestContext.set(rc);
            try {
                return task.call();
            } finally {
                RequestContext.set(before);
            }
        });
    }

    /** Lets submitted tasks finish and accepts no new ones. */
    public void close() {
        executor.shutdown();
    }
}
