package kd.mpscmm.msplan.example.mrp;

import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import kd.mpscmm.msplan.mservice.service.mrp.step.ICalcStep;

/**
 * Example calculation step: takes a moment, counts the steps done in the shared environment and
 * says which plan and organization it ran for.
 */
public class CountPlanStep implements ICalcStep {

    /**
     * Each call adds one to "done" in the shared params, so the first call for an environment
     * reports "steps done before: 0".
     */
    @Override
    public String doWork(ExecutionEnv ctx, int stepIdx) {
        try {
            Thread.sleep(300L);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it; the step then carries
            // on.
            Thread.currentThread().interrupt();
        }
        // An absent value counts as 0, and any Number is accepted, so an Integer or a Long put
        // there works.
        int done = ctx.getParams().get("done") == null ? 0 : ((Number) ctx.getParams().get("done")).intValue();
        ctx.getParams().put("done", done + 1);
        return "step " + stepIdx + " of plan " + ctx.getBizPlanId() + " for " + ctx.getPlanOrgName() + ", steps done before: " + done;
    }
}
