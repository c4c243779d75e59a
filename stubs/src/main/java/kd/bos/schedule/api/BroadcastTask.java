/* Stand-in for the host platform's broadcast task: a task run once per shard. */
package kd.bos.schedule.api;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public interface BroadcastTask {
    void execute(RequestContext requestContext, Map<String, Object> params, ShardingUtil.BroadcastVO broadcastVO) throws KDException;
}
