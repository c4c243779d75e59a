/*
 * Runs one distributed calculation as a set of events on a local thread pool, logging the run in a
 * main log row and one event log row per event. The order of calls is fixed: create,
 * registBizClass, then any number of addEvent calls, then startTask, with terminate able to stop a
 * running task. create inserts the main log row at once, each addEvent writes its event's initial
 * log, and startTask submits every event, waits on them in order while raising progress, and ends
 * the main log as finished, timed out ("D") or failed ("C").
 */
package kd.mpscmm.msplan.mservice.service.batchtask;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.mpscmm.msplan.mservice.service.batchtask.context.CalcContext;
import kd.mpscmm.msplan.mservice.service.batchtask.log.BatchTaskEventRecorder;
import kd.mpscmm.msplan.mservice.service.batchtask.log.BatchTaskMainRecorder;

/**
 * 分布式计算任务：按队列分发事件到计算线程执行，主日志与事件日志分别由两个记录器写入
 */
public class BatchTask {

    private static final Log logger = LogFactory.getLog(BatchTask.class);

    private static final String APPPARAM = "mpscmm-msplan-mservice";

    /**
     * The new main log row starts with status 'B' and zero duration, progress and instance count;
     * the other values are bound in the constructor.
     */
    private static final String INSERTSQL = "insert into t_msplan_batchtask_log(fid,fname,fcalcid,fstatus,fstarttime,fduration,fprogress,finstancecount) values(?,?,?,'B',?,0,0,0)";

    private static final int MAXTHREADS = 8;

    private final String calcName;

    private final String calcId;

    /**
     * Creation time is the base for the deadline and for both recorders, so the timeout counts
     * from create, not from startTask.
     */
    private final long initTime = System.currentTimeMillis();

    private final BatchTaskMainRecorder mainRecorder;

    private final List<CalcContext> events = new ArrayList<>(16);

    private Class<? extends BatchTaskEvent> bizClass;

    /**
     * Default timeout is 3600 * 1000 ms, one hour.
     */
    private long timeOut = 3600 * 1000L;

    private ExecutorService executor;

    private BatchTask(String calcName) {
        this.calcName = calcName;
        this.calcId = String.valueOf(ID.genLongId());
        this.mainRecorder = new BatchTaskMainRecorder(ID.genLongId(), initTime);
        // The main log row exists as soon as the task is created, even if no event is ever added
        // or started.
        DB.execute(BatchTaskMainRecorder.pur, INSERTSQL,
                new Object[] {mainRecorder.getId(), calcName, calcId, new Date(initTime)});
    }

    public static BatchTask create(String calcName) {
        return new BatchTask(calcName);
    }

    public void setQueueName(String queueName) {
        mainRecorder.setControlQueue(queueName);
    }

    /**
     * Must be called before the first addEvent, which reads the class name from this field.
     */
    public void registBizClass(Class<? extends BatchTaskEvent> bizClass) {
        this.bizClass = bizClass;
    }

    public void setTimeOut(long timeOut) {
        this.timeOut = timeOut;
    }

    public String getCalcId() {
        return calcId;
    }

    public void addEvent(Map params) {
        CalcContext context = new CalcContext();
        context.setCalcName(calcName);
        context.setCalcId(calcId);
        context.setLogId(mainRecorder.getId());
        // Child ids are 1-based in order of adding, so the third event gets childId 3 and its own
        // event log row.
        context.setChildId((long) events.size() + 1);
        context.setBizClazzName(bizClass.getName());
        context.setParams(params);
        // Stores the caller's trace id so each event keeps the request's trace.
        context.setTraceID(RequestContext.get().getTraceId());
        events.add(context);
        new BatchTaskEventRecorder(context.getLogId(), context.getChildId(), initTime).mainInitLog(JSON.toJSONString(params));
    }

    /**
     * 执行全部事件，等待完成；有事件失败或超时则抛出异常
     */
    public void startTask() {
        RequestContext rc = RequestContext.get();
        // One thread per event, capped at 8 and at least 1: 3 events give 3 threads, 20 events
        // give 8, and no events still give a pool of 1.
        executor = Executors.newFixedThreadPool(Math.max(1, Math.min(MAXTHREADS, events.size())));
        List<Future<?>> futures = new ArrayList<>(events.size());
        for (CalcContext context : events) {
            futures.add(executor.submit(() -> runEvent(rc, context)));
        }
        long deadline = initTime + timeOut;
        StringBuilder errors = new StringBuilder();
        int done = 0;
        try {
            for (Future<?> future : futures) {
                // Futures are awaited in submission order; the wait is whatever is left of the
                // deadline, clamped at 0 so an expired deadline makes get time out at once.
                future.get(Math.max(0, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                done++;
                // Integer progress: with 3 events it steps 33, 66, 100.
                mainRecorder.updateResultLog(done * 100 / futures.size());
            }
        } catch (TimeoutException e) {
            mainRecorder.errResultLog("D");
            throw new KDBizException(String.format(ResManager.loadKDString("分布式计算任务%1$s执行超时。", "BatchTask_0", APPPARAM, new Object[0]), calcName));
        } catch (Exception e) {
            mainRecorder.errResultLog("C");
            throw new KDBizException(ExceptionUtils.getExceptionStackTraceMessage(e));
        } finally {
            // shutdown takes no new work but lets submitted events keep running; only terminate
            // interrupts them.
            executor.shutdown();
        }
        for (CalcContext context : events) {
            // Event failures are only seen here, from the message each runEvent appended to its
            // context; they are joined with ';' into one exception.
            if (context.getMsg().length() > 0) {
                errors.append(context.getMsg()).append(";");
            }
        }
        if (errors.length() > 0) {
            mainRecorder.errResultLog("C");
            throw new KDBizException(String.format(ResManager.loadKDString("分布式计算任务%1$s执行失败：%2$s", "BatchTask_1", APPPARAM, new Object[0]), calcName, errors));
        }
        mainRecorder.endResultLog();
    }

    private void runEvent(RequestContext rc, CalcContext context) {
        // The request context is a per-thread value, so it is set on the pool thread before the
        // event runs.
        RequestContext.set(rc);
        BatchTaskEventRecorder recorder = new BatchTaskEventRecorder(context.getLogId(), context.getChildId(), initTime);
        recorder.createResultLog(Instance.getInstanceId(), String.valueOf(context.getChildId()), "B", "");
        try {
            // A new event instance is built by reflection with its no-arg constructor for every
            // event.
            BatchTaskEvent event = (BatchTaskEvent) Class.forName(context.getBizClazzName()).getDeclaredConstructor().newInstance();
            event.execute(context.getParams());
            recorder.endResultLog("A", "");
        } catch (Throwable e) {
            logger.error("BatchTask event error:" + e.getMessage(), e);
            String msg = ExceptionUtils.getExceptionStackTraceMessage(e);
            context.getMsg().append(msg);
            recorder.endResultLog("C", msg);
        }
    }

    /**
     * 终止任务：停止尚未完成的事件
     */
    public void terminate() {
        // Does nothing before startTask has created the pool.
        if (executor != null) {
            executor.shutdownNow();
        }
    }
}
