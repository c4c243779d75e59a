/*
 * Runs a new BatchComputeTask with the current request context and the event's parameters on the
 * non-broadcast path, so no shard index or total is added.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck.task.batch;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.mpscmm.msplan.mservice.service.batchtask.BatchTaskEvent;

public class BatchComputeTaskEvent implements BatchTaskEvent {

	private static final long serialVersionUID = 1L;

	@Override
	public void execute(Map params) {
		BatchComputeTask task = new BatchComputeTask();
		task.execute(RequestContext.get(),params);
	}
}
