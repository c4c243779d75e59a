package kd.mpscmm.msplan.mservice.service.datafetch.custom.strategy;

import kd.bos.algo.MapFunction;
import kd.bos.algo.RowMeta;
import kd.mpscmm.msplan.mservice.service.datafetch.custom.CustomMethodStruct;

/**
 * 自定义函数策略
 */
public interface ICustomMethodStrategy {

    /**
     * 按参数构建写入目标字段的MapFunction
     */
    MapFunction buildAlgoMapFunction(RowMeta rowMeta, String targetField, String[] params);

    /**
     * 函数名及参数个数已定、参数未填的结构
     */
    CustomMethodStruct buildEmptyMethodStruct();
}
