/*
 * Reads and writes one run's state and error message in the MRP cache, under keys built from the
 * environment id. It can also start a background poller that reports a manual stop as a failed
 * step result. State codes A to E are named init, running, finished, terminated and manually
 * terminated. D and E both count as terminated.
 */
package kd.mpscmm.msplan.mservice.service.mrp.runner;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * MRP运算状态：状态记在分布式缓存中（键 state_环境id），主控与运算节点都按它判断运算是否已终止。
 */
public class CalcStateManager {

    private static final Log logger = LogFactory.getLog(CalcStateManager.class);

    public static final String STATE_INIT = "A";

    public static final String STATE_RUNNING = "B";

    public static final String STATE_FINISHED = "C";

    public static final String STATE_TERMINATED = "D";

    public static final String STATE_MANU_TERMINATED = "E";

    private static final String STATE_KEY = "state_";

    private static final String MSG_KEY = "statemsg_";

    private final ExecutionEnv ctx;

    /**
     * Volatile so the poller sees the write from stopWorkerThread. One flag serves every poller
     * this instance has started.
     */
    private volatile boolean workerRunning;

    public CalcStateManager(ExecutionEnv ctx) {
        this.ctx = ctx;
    }

    /**
     * 手工终止运算
     */
    public static void setManuTerminated(String envId) {
        // Takes the id as text; concatenation builds the same key that the instance methods build
        // from the Long id.
        CacheManager.getCache().put(STATE_KEY + envId, STATE_MANU_TERMINATED);
    }

    public void setState(String state) {
        CacheManager.getCache().put(STATE_KEY + ctx.getCtxId(), state);
    }

    public String getState() {
        return CacheManager.getCache().get(STATE_KEY + ctx.getCtxId());
    }

    public boolean isTerminated() {
        String state = getState();
        return STATE_TERMINATED.equals(state) || STATE_MANU_TERMINATED.equals(state);
    }

    /**
     * 运算出错终止，记录出错信息
     */
    public void setTerminated(String msg) {
        // The state is written before the message, so a reader may briefly see D with no message
        // yet.
        setState(STATE_TERMINATED);
        CacheManager.getCache().put(MSG_KEY + ctx.getCtxId(), msg);
    }

    public String getMsg() {
        return CacheManager.getCache().get(MSG_KEY + ctx.getCtxId());
    }

    /**
     * 步骤执行期间检查运算状态：运算被手工终止时即写入该步骤的结果，主控不再等待该步骤（出错终止由步骤自己写结果）
     */
    public void startWorkerCheckThread(String runStepId) {
        workerRunning = true;
        ThreadPools.executeOnce("CalcStateManager:workerCheck", () -> {
            DistributeSessionlessCache cache = CacheManager.getCache();
            while (workerRunning) {
                // Polls every 50 ms and reacts only to a manual stop.
                if (STATE_MANU_TERMINATED.equals(getState())) {
                    // The message is stored before the false result because the master reads the
                    // message as soon as the result appears.
                    cache.put(runStepId + "msg", ResManager.loadKDString("运算已终止。", "CalcStateManager_0",
                            "mpscmm-msplan-mservice", new Object[0]));
                    cache.put(runStepId, "false");
                    return;
                }
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                    logger.warn("worker check interrupted: " + runStepId);
                    return;
                }
            }
        });
    }

    public void stopWorkerThread() {
        workerRunning = false;
    }
}
