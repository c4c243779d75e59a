/* Stand-in for the host platform's ThreadPools: tasks run on daemon threads of this process. */
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

public class ThreadPools {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });

    static {
        // A process that ends waits for the tasks still running, as the server would finish them.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            POOL.shutdown();
            try {
                POOL.awaitTermination(10, java.util.concurrent.TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }));
    }

    public static Future<?> executeOnce(String name, Runnable task) {
        return POOL.submit(task);
    }

    public static Future<?> executeOnceIncludeRequestContext(String name, Runnable task) {
        RequestContext rc = RequestContext.get();
        return POOL.submit(() -> {
            RequestContext.set(rc);
            task.run();
        });
    }
}
