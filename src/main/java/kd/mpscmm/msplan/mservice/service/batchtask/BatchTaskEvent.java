/*
 * Contract for one unit of BatchTask work; each event gets a new instance that runs its own
 * parameter map.
 */
package kd.mpscmm.msplan.mservice.service.batchtask;

import java.io.Serializable;
import java.util.Map;

/**
 * 分布式计算任务的事件：每个事件的参数由BatchTask分发到计算线程执行
 */
public interface BatchTaskEvent extends Serializable {

    void execute(Map params);
}
