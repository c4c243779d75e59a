/*
 * Runs one shard of a broadcast scheduled job. The broadcast entry point stores this node's shard
 * index and the shard total in the parameter map. It then hands the map to the plain entry point,
 * which passes it to the shared ExecDataService singleton.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck.task.batch;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.BroadcastTask;
import kd.bos.schedule.api.ShardingUtil;
import kd.bos.schedule.executor.AbstractTask;
import kd.mpscmm.msplan.mservice.service.resourcecheck.task.ExecDataService;

public class BatchComputeTask extends AbstractTask implements BroadcastTask {

   protected static final Log log = LogFactory.getLog(BatchComputeTask.class);

   public void execute(RequestContext ctx, Map<String, Object> paramMap) throws KDException {
      ExecDataService.getInstance().execSingleData(paramMap);
   }

   public void execute(RequestContext requestContext, Map<String, Object> params, ShardingUtil.BroadcastVO broadcastVO) throws KDException {
      int index = broadcastVO.getIndex();
      int total = broadcastVO.getTotal();
      // A total of zero or less becomes 1, so downstream code never sees a shard count below one.
      total = Math.max(total,1);
      params.put("total", total);
      params.put("index", index);
      this.execute(requestContext, params);
   }

}
