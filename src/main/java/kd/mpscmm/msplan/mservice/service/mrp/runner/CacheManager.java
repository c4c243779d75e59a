/*
 * Gives every MRP run component the same distributed sessionless cache region. Each call asks the
 * common cache factory for that region again.
 */
package kd.mpscmm.msplan.mservice.service.mrp.runner;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * MRP运算的分布式缓存：运算环境、运算状态和每一步的结果（键为步骤id，信息键为步骤id+"msg"）
 */
public class CacheManager {

    private static final String REGION = "mpscmm_msplan_mrpcalc";

    private CacheManager() {
    }

    public static DistributeSessionlessCache getCache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
    }
}
