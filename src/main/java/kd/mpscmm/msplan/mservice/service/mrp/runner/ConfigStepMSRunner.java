/*
 * Runs an MRP plan as a sequence of steps. run records the plan, org and run mode in the
 * environment and the run log, sets the state to running, and returns the environment id at once.
 * A background thread carrying the request context then calls runStep for each step in turn and
 * waits for the result the node writes to the cache. It adds a step entry to the log and ends the
 * run on failure. A final log save records the end state and message.
 */
package kd.mpscmm.msplan.mservice.service.mrp.runner;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.mpscmm.common.consts.PlanProgramConst;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * 按运算方案配置的步骤（分录calcstepentry的实现类stepimpl，按序号）依次运算：每一步通过微服务runStep交给运算节点，
 * 由缓存取该步的结果（键为步骤id，信息键为步骤id+"msg"），结果记入运算日志；运算被终止或某步失败时不再继续。
 */
public class ConfigStepMSRunner {

    private static final Log logger = LogFactory.getLog(ConfigStepMSRunner.class);

    private final Long bizPlanId;

    private final Long planOrgId;

    private final String planOrgName;

    private final String runMode;

    private final String runModeName;

    public ConfigStepMSRunner(Long bizPlanId, Long planOrgId, String planOrgName, String runMode, String runModeName) {
        this.bizPlanId = bizPlanId;
        this.planOrgId = planOrgId;
        this.planOrgName = planOrgName;
        this.runMode = runMode;
        this.runModeName = runModeName;
    }

    public Long run(String logEntityNumber) {
        // Creates a new log and environment, then continues with that id.
        return run(logEntityNumber, ExecutionEnv.initEnvByMaster(logEntityNumber).getCtxId());
    }

    /**
     * 启动运算，返回运算环境id；各步骤在后台依次执行
     */
    public Long run(String logEntityNumber, Long ctxId) {
        ExecutionEnv ctx = ExecutionEnv.loadEnv(logEntityNumber, ctxId);
        // Steps are loaded before any state changes, so a plan without steps fails with its state
        // still unchanged.
        List<String> steps = loadSteps();
        ctx.setBizPlanId(bizPlanId);
        ctx.setPlanOrgId(planOrgId);
        ctx.setPlanOrgName(planOrgName);
        ctx.setRunMode(runMode);
        ctx.setRunModeName(runModeName);
        // Published before the steps start, so nodes loading the environment by id see the plan
        // and org.
        ctx.refreshCache();
        CalcStateManager manager = new CalcStateManager(ctx);
        manager.setState(CalcStateManager.STATE_RUNNING);

        DynamicObject log = BusinessDataServiceHelper.loadSingle(ctxId, logEntityNumber);
        log.set("bizplan", bizPlanId);
        log.set("planorg", planOrgId);
        log.set("planorgname", planOrgName);
        log.set("runmode", runMode);
        log.set("runmodename", runModeName);
        log.set("calcstate", CalcStateManager.STATE_RUNNING);
        SaveServiceHelper.save(new DynamicObject[]{log});

        // runSteps works on the same manager and environment instances created above.
        ThreadPools.executeOnceIncludeRequestContext("ConfigStepMSRunner", () -> runSteps(manager, ctx, steps));
        return ctxId;
    }

    private List<String> loadSteps() {
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(bizPlanId, PlanProgramConst.MRP_PLANPROGRAM_KEY);
        List<DynamicObject> entrys = new ArrayList<>(plan == null ? new ArrayList<>() : plan.getDynamicObjectCollection("calcstepentry"));
        // Sorted by seq ascending; for example, entries with seq 3, 1, 2 run in the order 1, 2, 3.
        entrys.sort(Comparator.comparingInt(e -> e.getInt("seq")));
        List<String> steps = new ArrayList<>(entrys.size());
        for (DynamicObject entry : entrys) {
            steps.add(entry.getString("stepimpl"));
        }
        if (steps.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("运算方案%s未配置运算步骤。", "ConfigStepMSRunner_0",
                    "mpscmm-msplan-mservice", new Object[0]), bizPlanId));
        }
        return steps;
    }

    private void runSteps(CalcStateManager manager, ExecutionEnv ctx, List<String> steps) {
        DistributeSessionlessCache cache = CacheManager.getCache();
        // The state is checked before each step, so a stop between steps skips all later ones.
        for (int i = 0; i < steps.size() && !manager.isTerminated(); i++) {
            String stepId;
            String success;
            try {
                stepId = DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "MRPCalcRuntimeService", "runStep",
                        steps.get(i), i, ctx.getLogEntityNumber(), ctx.getCtxId());
                // Waits with no time limit until the result key appears. On a manual stop,
                // CalcStateManager's worker check writes false under this step id, which ends the
                // wait.
                while ((success = cache.get(stepId)) == null) {
                    Thread.sleep(50L);
                }
            } catch (Exception e) {
                logger.error(e);
                manager.setTerminated(e.getMessage());
                break;
            }
            String msg = cache.get(stepId + "msg");
            writeLog(ctx, steps.get(i), success, msg, null);
            // A run that is already terminated, such as after a manual stop, keeps its state and
            // message. For example, with three steps where step 2 returns false and message x,
            // step 3 never starts and the final log shows state D and message x.
            if (!"true".equals(success) && !manager.isTerminated()) {
                manager.setTerminated(msg);
            }
        }
        if (!manager.isTerminated()) {
            manager.setState(CalcStateManager.STATE_FINISHED);
        }
        // The message is null unless setTerminated ran.
        writeLog(ctx, null, null, manager.getMsg(), manager.getState());
    }

    private void writeLog(ExecutionEnv ctx, String stepImpl, String success, String msg, String state) {
        // The log is reloaded for each write, so entries saved earlier are kept.
        DynamicObject log = BusinessDataServiceHelper.loadSingle(ctx.getCtxId(), ctx.getLogEntityNumber());
        if (stepImpl != null) {
            DynamicObject entry = log.getDynamicObjectCollection("stepentry").addNew();
            entry.set("stepimpl", stepImpl);
            entry.set("stepstate", success);
            entry.set("stepmsg", msg);
            entry.set("endtime", new Date());
        } else {
            log.set("calcstate", state);
            log.set("calcmsg", msg);
            log.set("endtime", new Date());
        }
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
