/*
 * Implemented once per configured step; doWork receives the shared environment and the step's
 * index.
 */
package kd.mpscmm.msplan.mservice.service.mrp.step;

import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * MRP运算步骤：运算方案配置的每一步由一个实现类完成，返回该步的运算信息
 */
public interface ICalcStep {

    String doWork(ExecutionEnv ctx, int stepIdx);
}
