/*
 * Entry points of the MRP calculation runtime: create an execution environment, start a run
 * through ConfigStepMSRunner (optionally on an existing context), flag a run as manually stopped,
 * and run a single calculation step asynchronously. runStep returns a fresh id at once. The step
 * runs on a thread pool, and its outcome is written to the distributed cache under that id ("true"
 * or "false") and under id + "msg" (the message). A worker-check thread is started before the task
 * is queued, and doRunStep stops it in its finally block.
 */
package kd.mpscmm.msplan.mservice.service.mrp;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.mpscmm.msplan.mservice.mrp.api.IMRPCalcRuntimeService;
import kd.mpscmm.msplan.mservice.service.datasync.utils.DataSyncUtils;
import kd.mpscmm.msplan.mservice.service.mrp.runner.CacheManager;
import kd.mpscmm.msplan.mservice.service.mrp.runner.CalcStateManager;
import kd.mpscmm.msplan.mservice.service.mrp.runner.ConfigStepMSRunner;
import kd.mpscmm.msplan.mservice.service.mrp.step.ICalcStep;

public class MRPCalcRuntimeService implements IMRPCalcRuntimeService {

    private static final Log logger = LogFactory.getLog(MRPCalcRuntimeService.class);

    @Override
    public Long initRuntime(String logEntityNumber){
        ExecutionEnv ctx = ExecutionEnv.initEnvByMaster(logEntityNumber);
        return ctx.getCtxId();
    }

    @Override
    public Long startCalc(Long bizPlanId, Long planOrgId, String planOrgName, String runMode, String runModeName, String logEntityNumber){
        return (new ConfigStepMSRunner(bizPlanId, planOrgId, planOrgName, runMode, runModeName)).run(logEntityNumber);
    }

    @Override
    public Long startCalc(Long ctxId, Long bizPlanId, Long planOrgId, String planOrgName, String runMode, String runModeName, String logEntityNumber){
        return (new ConfigStepMSRunner(bizPlanId, planOrgId, planOrgName, runMode, runModeName)).run(logEntityNumber, ctxId);
    }

    @Override
    public void stopCalc(Long envId){
        // Only records the termination flag under the id's string form.
        CalcStateManager.setManuTerminated(String.valueOf(envId));
    }

    @Override
    public String runStep(String stepImplClass ,int stepIdx, String logEntityNumber, Long envId){
        String runStepId = ID.genStringId();
        DistributeSessionlessCache cache = CacheManager.getCache();
        ExecutionEnv ctx = ExecutionEnv.loadEnv(logEntityNumber, envId);
        CalcStateManager manager = new CalcStateManager(ctx);
        manager.startWorkerCheckThread(runStepId);
        ThreadPools.executeOnce("MRPCalcRuntimeService:runStep", () -> {
            String calcMsg = "";
            String success = "true";
            try {
                calcMsg = doRunStep(manager, ctx, stepImplClass, stepIdx, logEntityNumber, envId, runStepId);
            } catch (Throwable e ){
                calcMsg = e.getMessage();
                success = "false";
            }
            // The message is put before the success flag. Appending "" turns a null exception
            // message into the text "null".
            cache.put(runStepId+"msg", calcMsg + "");
            cache.put(runStepId, success);
        });
        return runStepId;
    }

    private static String doRunStep(CalcStateManager manager, ExecutionEnv ctx, String stepImplClass ,int stepIdx, String logEntityNumber, Long envId, String runStepId){
        try {
            // The step class is created by reflection and needs a no-argument constructor. Any
            // failure, including a class that is not an ICalcStep, is logged and marks the
            // environment terminated with the stack trace. It is then rethrown as a plain "error",
            // so that becomes the cached message.
            Class<?> localStepClass = Class.forName(stepImplClass);
            Object inst = localStepClass.newInstance();
            if (inst instanceof ICalcStep) {
                ICalcStep localStep = (ICalcStep)inst;
                String calcMsg = localStep.doWork(ctx, stepIdx);
                // The environment cache is refreshed only after a step finishes without throwing.
                ctx.refreshCache();
                return calcMsg;
            }
            throw new KDBizException("wrong impl");
        } catch (Throwable t){
            logger.error("--------mrprunner-remote-ms-call-failed----------", (Throwable)t);
            manager.setTerminated(DataSyncUtils.getStackTrace(t));
            throw new KDBizException("error");
        } finally {
            manager.stopWorkerThread();
        }
    }
}
