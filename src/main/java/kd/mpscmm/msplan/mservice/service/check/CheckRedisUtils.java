/*
 * Shares, through a distributed cache region, which container instance ran each shard of a
 * container check: the shard event writes its instance id under a key built from task id and shard
 * id, and readers look it up with the same key. Entries expire after one hour.
 */
package kd.mpscmm.msplan.mservice.service.check;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * 容器检查的分布式缓存工具：分片任务把执行它的容器实例写入缓存，调度任务按分片读出
 */
public class CheckRedisUtils {

    private static final String REGION = "mpscmm-msplan-containercheck";

    /**
     * 缓存保留时间（秒）
     */
    private static final int TIMEOUT = 3600;

    private static DistributeSessionlessCache getCache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
    }

    /**
     * 分片对应的容器实例缓存键
     * @param taskId 分布式计算任务ID
     * @param uuid 分片标识
     * @return 缓存键
     */
    public static String getInsttanceIdKey(String taskId, String uuid) {
        // Task "10" and shard "a1" give the key "MrpContainerCheckTask_10_a1_instanceid".
        return "MrpContainerCheckTask_" + taskId + "_" + uuid + "_instanceid";
    }

    public static String getCacheValue(String key) {
        return getCache().get(key);
    }

    public static void putCacheValue(String key, String value) {
        // Every put resets the entry to live TIMEOUT seconds.
        getCache().put(key, value, TIMEOUT);
    }
}
