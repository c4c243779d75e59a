/*
 * Builds named daemon threads that first install the request context captured when the factory was
 * created, then run their task, so pooled work sees that context.
 */
package kd.mpscmm.msplan.mservice.service.datasync.func;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

/**
 * 携带请求上下文的线程工厂: 工作线程沿用创建线程池时的请求上下文
 */
public class ContextAwareableThreadFactory implements ThreadFactory {

    private final String poolName;

    private final Thread.UncaughtExceptionHandler handler;

    private final RequestContext rc = RequestContext.get();

    private final AtomicInteger count = new AtomicInteger();

    public ContextAwareableThreadFactory(String poolName, Thread.UncaughtExceptionHandler handler) {
        this.poolName = poolName;
        this.handler = handler;
    }

    @Override
    public Thread newThread(Runnable r) {
        // Threads are named poolName-1, poolName-2 and so on from one shared counter. Because they
        // are daemons, the JVM can exit while they still run.
        Thread t = new Thread(() -> {
            RequestContext.set(rc);
            r.run();
        }, poolName + "-" + count.incrementAndGet());
        t.setDaemon(true);
        t.setUncaughtExceptionHandler(handler);
        return t;
    }
}
