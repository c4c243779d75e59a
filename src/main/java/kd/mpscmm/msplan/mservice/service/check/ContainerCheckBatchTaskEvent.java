/*
 * Runs one container check shard inside a BatchTask: it optionally asks the JVM for a garbage
 * collection, then records the id of the instance it ran on in the shared cache under the task and
 * shard key, so the scheduler can see where each shard ran.
 */
package kd.mpscmm.msplan.mservice.service.check;

import java.util.Map;

import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msplan.mservice.service.batchtask.BatchTaskEvent;

/**
 * 容器检查分片事件：记录执行该分片的容器实例，按配置执行Full GC
 */
public class ContainerCheckBatchTaskEvent implements BatchTaskEvent {

    private static final long serialVersionUID = 1L;

    private static final Log log = LogFactory.getLog(ContainerCheckBatchTaskEvent.class);

    @Override
    public void execute(Map params) {
        // String.valueOf turns a missing parameter into the text "null", so the key is still
        // built.
        String taskId = String.valueOf(params.get("taskid"));
        String uuid = String.valueOf(params.get("uuid"));
        String instanceId = Instance.getInstanceId();
        // Only the exact string "true" triggers the collection; a Boolean true does not.
        if ("true".equals(params.get("isfullgc"))) {
            System.gc();
        }
        CheckRedisUtils.putCacheValue(CheckRedisUtils.getInsttanceIdKey(taskId, uuid), instanceId);
        log.info("ContainerCheckBatchTaskEvent batch=" + params.get("batch") + ",instanceId=" + instanceId);
    }
}
