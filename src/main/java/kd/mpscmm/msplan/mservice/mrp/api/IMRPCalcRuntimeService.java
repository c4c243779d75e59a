package kd.mpscmm.msplan.mservice.mrp.api;

/**
 * Contract for starting, stopping and stepping an MRP calculation run.
 */
public interface IMRPCalcRuntimeService {

    Long initRuntime(String logEntityNumber);

    /**
     * Starts a run without a prepared context. The overload below takes an initialized one.
     */
    Long startCalc(Long bizPlanId, Long planOrgId, String planOrgName, String runMode, String runModeName, String logEntityNumber);

    /**
     * Same as the other startCalc, but runs in the given, already initialized context.
     */
    Long startCalc(Long ctxId, Long bizPlanId, Long planOrgId, String planOrgName, String runMode, String runModeName, String logEntityNumber);

    void stopCalc(Long envId);

    /**
     * Runs one step, given by implementation class name and step index, in the given environment.
     */
    String runStep(String stepImplClass, int stepIdx, String logEntityNumber, Long envId);
}
