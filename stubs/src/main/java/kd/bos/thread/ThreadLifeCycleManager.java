/* Stand-in for the host platform's ThreadLifeCycleManager: the process keeps no registry of pools, so a pool is used as it is. */
package kd.bos.thread;

import java.util.concurrent.ExecutorService;

public class ThreadLifeCycleManager {
    public static ExecutorService wrapExecutorService(ExecutorService executor) {
        return executor;
    }
}
