/*
 * Runs a set of resource check items named in the task parameters and merges their outcomes into
 * one check result record per business record and source id. loopExecData loads the check items
 * from cache. It runs checkrange "A" items either one at a time through ExecDataService or as
 * queued events of a distributed BatchTask, then runs checkrange "B" items one at a time. The
 * result bills of the "A" items, found by tag id and checkstatus "A", are then reloaded by entity,
 * and their failed entries are folded into msplan_bizbillcheckresult records keyed by a composite
 * string, which are saved whenever 1000 or more accumulate. Progress goes from 0 through per-item
 * steps capped at 80 (or a fixed 50 in batch mode) to 90 and 98, and a stop request checked
 * between items makes the run return false without saving what remains.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck.task;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.mservice.service.batchtask.BatchTask;
import kd.mpscmm.msplan.mservice.service.resourcecheck.task.batch.BatchComputeTaskEvent;
import kd.mpscmm.msplan.resourcecheck.consts.ResourceCheckConsts;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckUtils;
import kd.mpscmm.msplan.resourcecheck.utils.SqlParamUtils;

/**
 * Extends the scheduler's AbstractTask, which supplies feedbackProgress, feedbackCustomdata,
 * isStop and stop used throughout.
 */
public class ExecResourceCheckTask extends AbstractTask {
	private static final Log log = LogFactory.getLog(ExecResourceCheckTask.class);
	private static final String APPPARAM = "mpscmm-msplan-mservice";
	/**
	 * Progress budget shared by all per-item steps, so item progress never passes 80 and the later
	 * 90 and 98 messages stay ordered.
	 */
	private static final BigDecimal ALLSTEP = new BigDecimal("80");
	/**
	 * Distributed batch timeout in milliseconds: 2 * 3600 * 1000 = 7,200,000, two hours.
	 */
	private static final long BATCHCOMPUTE_TIMELONG = 2 * 3600 * 1000;
	/**
	 * Flush threshold for the in-memory business result map during the merge phase.
	 */
	private static final int BATCH_SIZE = 1000;

	/**
	 * Any exception from the run, including the KDBizException from a failed batch, is logged and
	 * sent to the caller as custom data with success false and msgType "errorNotice", not
	 * rethrown; 98 is reported only when loopExecData finishes without a stop request.
	 */
	@Override
	public void execute(RequestContext rc, Map<String, Object> params) throws KDException {
		// 资源检查工具异步执行已经进入任务执行环节，开始执行任务
		String desc = ResManager.loadKDString("资源检查工具异步执行已经进入任务执行环节，开始执行任务", "ExecResourceCheckTask_01",
				APPPARAM, new Object[] {});
		this.feedbackProgress(0, desc, null);

		try {
			if (loopExecData(rc, params)) {
				// 资源检查工具异步执行完毕，请等待页面加载...
				this.feedbackProgress(98,
						ResManager.loadKDString("资源检查工具异步执行完毕，请等待页面加载...", "ExecResourceCheckTask_02", APPPARAM,
								new Object[] {}),
						null);
			}
		} catch (Exception e) {
			log.warn("ExecResourceCheckTask.execute error", e);
			// 资源检查发生失败或终止操作:
			wrapFeedBack(false, "errorNotice", ResManager.loadKDString("资源检查发生失败或终止操作:", "ExecResourceCheckTask_03", APPPARAM,
					new Object[] {}) + e.getMessage(), null);
		}

	}

	private Long getTagId(Map<String, Object> params) {
		// A missing tagid yields 0; a value that is not numeric text throws NumberFormatException,
		// which execute catches.
		return params.get("tagid") == null ? 0L : Long.parseLong(params.get("tagid").toString());
	}

	@SuppressWarnings("all")
	private Map<Long, Set<Long>> getSrcMap(Map<String, Object> params) {
		Object srcMapObj = params.get("srcmap");

		Map<Long, Set<Long>> newSrcMap = new HashMap<>(16);

		if (srcMapObj != null) {
			// 兼容前端key，value为集合，后端map key,value都为集合的情况
			if (srcMapObj instanceof JSONObject) {
				JSONObject srcJsonObject = JSONObject.class.cast(srcMapObj);

				for (String keyId : srcJsonObject.keySet()) {
					String values = srcJsonObject.getString(keyId);
					Set<Long> itemSet = SqlParamUtils.ParseStringToLongSet(values);
					Long keyItem = Long.parseLong(keyId);
					newSrcMap.put(keyItem, itemSet);
				}
				return newSrcMap;
			}

			Map<Object, Object> srcMap = (HashMap<Object, Object>) srcMapObj;
			for (Map.Entry<Object, Object> mapEntrys : srcMap.entrySet()) {
				String ids = mapEntrys.getKey().toString();
				String values = mapEntrys.getValue().toString();
				Set<Long> itemSet = SqlParamUtils.ParseStringToLongSet(values);
				Long keyItem = Long.parseLong(ids);
				newSrcMap.put(keyItem, itemSet);
			}
		}

		return newSrcMap;
	}

	private Set<Long> getResourceCheckIdSet(Map<String, Object> params) {
		// The ids arrive as one delimited string and are parsed into a set by SqlParamUtils.
		String ids = params.get("resourcecheckids") == null ? "" : params.get("resourcecheckids").toString();

		return SqlParamUtils.ParseStringToLongSet(ids);
	}

	/**
	 * 获取已存在的结果单
	 * 
	 * @param tagId
	 * @param resultEntity
	 * @param resourceCheckId
	 * @return
	 */
	private Long getResultDataId(Long tagId, String resultEntity, Long resourceCheckId) {

		// The result bill must belong to this run's tag, be in checkstatus "A" and point at this
		// check item; queryOne gives one row or null, and callers treat null and 0 alike as having
		// no result bill.
		QFilter qfilter = new QFilter("tagid", "=", tagId);
		qfilter.and(new QFilter("checkstatus", "=", "A"));
		qfilter.and(new QFilter("resourcecheck", "=", resourceCheckId));
		DynamicObject dy = QueryServiceHelper.queryOne(resultEntity, "id", qfilter.toArray());

		if (dy == null) {
			return null;
		}

		return dy.getLong("id");

	}

	/**
	 * Integer share of the 80-point budget per item, e.g. 3 items: 80/3 = 26.67, truncated to 26;
	 * 200 items: 0.4 truncates to 0 and is raised to 1 so progress still moves. A size of 0 or
	 * less returns the whole 80.
	 */
	public int getOneStepCount(int allSize) {
		if (allSize <= 0) {
			return ALLSTEP.intValue();
		}

		int oneStep = ALLSTEP.divide(new BigDecimal(allSize + ""), new MathContext(10)).intValue();

		return oneStep == 0 ? 1 : oneStep;

	}

	/**
	 * Multiplies the item sequence by the step and caps at 80, e.g. step 26 at item 3 gives 78;
	 * step 1 at item 150 gives 150, capped to 80.
	 */
	public int getCurrentSetp(int currentSeq, int oneStepCount) {
		BigDecimal step = new BigDecimal(currentSeq + "").multiply(new BigDecimal(oneStepCount + ""));

		return step.compareTo(ALLSTEP) > 0 ? ALLSTEP.intValue() : step.intValue();
	}

	/**
	 * Returns false as soon as a stop request is seen, true only after all results are saved and
	 * the success notice is sent.
	 */
	public boolean loopExecData(RequestContext rc, Map<String, Object> params) throws KDException {

		// 获取传入参数
		Long tagId = getTagId(params);

		Set<Long> resourceCheckIds = getResourceCheckIdSet(params);

		Map<Long, Set<Long>> srcMap = getSrcMap(params);

		// 获取检查项点表 //整个参数列表的关键节点，后续所有关联检查项点参数都应以此处缓存对象为准。
		Map<Object, DynamicObject> checkItemMap = BusinessDataServiceHelper.loadFromCache(resourceCheckIds.toArray(),
				"msplan_resourcecheck");

		// Batch mode needs the config flag, a non-empty queue and more than one check item, so a
		// single item always runs inline.
		String batchQueue = getBatchQueue();
		// 获取批量计算队列，如果点了批量计算不选队列的也认为不批量计算。
		boolean isBatchComoute = isBatchCompute() && !StringUtils.isEmpty(batchQueue) && checkItemMap.size() > 1;

		// 检查单总数
		int oneStepCount = getOneStepCount(checkItemMap.size());

		// Shared counter across both passes, so "B" items continue the progress scale where "A"
		// items stopped; its value is also passed on as execSize.
		int size = 0;

		BatchTask task = null;
		// The task exists only in batch mode; events added in the first pass are handled by the
		// registered BatchComputeTaskEvent class once startTask runs.
		if (isBatchComoute) {
			// 执行任务名称
			task = BatchTask.create(getTaskName());

			// 配置计算队列
			task.setQueueName(batchQueue);

			task.registBizClass(BatchComputeTaskEvent.class);

			task.setTimeOut(BATCHCOMPUTE_TIMELONG);
		}

		// 按结果实体汇总的结果表ID
		Map<String, Set<Long>> resultTableIdMap = new HashMap<>(16);
		// 遍历单据范围判断, 获取结果表ID
		for (Map.Entry<Object, DynamicObject> checkEntrys : checkItemMap.entrySet()) {

			// Checked before every item so a stop request ends the run without executing the
			// remaining items or saving anything.
			if (isReturn()) {
				return false;
			}

			DynamicObject resourceCheck = checkEntrys.getValue();

			// The first pass takes only checkrange "A" items; "B" items are handled after the
			// batch task finishes.
			if (!"A".equals(resourceCheck.getString("checkrange"))) {
				continue;
			}

			// Falls back to msplan_checkresult when the item names no result entity; otherwise the
			// referenced entity's primary key serves as the entity number.
			String resultEntity = resourceCheck.getDynamicObject("resultentitynumber") == null ? "msplan_checkresult"
					: (String) resourceCheck.getDynamicObject("resultentitynumber").getPkValue();

			Long resultTableDataId = getResultDataId(tagId, resultEntity, resourceCheck.getLong("id"));
			// Items without a result bill for this tag are skipped entirely: not counted, not
			// executed and not merged later.
			if (resultTableDataId == null || resultTableDataId.equals(0L)) {
				continue;
			}
			// Groups result bill ids by result entity so the merge phase loads each entity once.
			Set<Long> tableIds = resultTableIdMap.get(resultEntity);

			if (tableIds == null) {
				tableIds = new HashSet<>(16);
			}

			// The id is registered before execution, so even an item whose execSingleData returns
			// false still takes part in the merge.
			tableIds.add(resultTableDataId);

			resultTableIdMap.put(resultEntity, tableIds);
			size++;
			Map<String, Object> queryParamMap = new HashMap<>(16);
			queryParamMap.put("execSize", size);
			queryParamMap.put("resultTableId", resultTableDataId);
			queryParamMap.put("resultTableEntityNumber", resultEntity);
			// In batch mode only the item's id travels with the event, and no per-item progress is
			// reported.
			if (isBatchComoute) {
				queryParamMap.put("resourceCheckId", resourceCheck.getPkValue());
				if (task != null) {
					task.addEvent(queryParamMap);
				}
				continue;
			}

			int currentSetp = getCurrentSetp(size, oneStepCount);

			// 执行检查项点
			String currentDesc = String.format(ResManager.loadKDString("执行检查项点:%1$s", "ExecResourceCheckTask_05", APPPARAM,
					new Object[] {}), resourceCheck.getString("number"));

			this.feedbackProgress(currentSetp, currentDesc, null);

			// 单执行时直接传入项点对象，批量计算只传项点ID。
			queryParamMap.put("resourceCheckObj", resourceCheck);

			// A false return only skips to the next item; nothing is rolled back.
			if (!execSingleData(queryParamMap)) {
				// 跳过
				continue;
			}
		}

		// The batch run reports a fixed 50, and terminate runs in finally whether startTask
		// succeeds or throws; a failure becomes a KDBizException carrying the stack trace text.
		if (isBatchComoute && task != null) {
			boolean successful = true;
			String errorMsg = "";
			try {
				// 100分之50。
				int currentSetp = 50;

				// 正在调用分布式执行资源检查任务。
				String currentDesc = ResManager.loadKDString("正在调用分布式执行资源检查任务。", "ExecResourceCheckTask_07", APPPARAM,
						new Object[] {});

				this.feedbackProgress(currentSetp, currentDesc, null);

				// 执行
				task.startTask();

			} catch (Exception e) {
				log.error("ExecResourceCheckTask_BatchTask分布式计算出错：" + e.getMessage(), e);
				successful = false;
				errorMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
			} finally {
				// 终止
				task.terminate();
			}

			if (!successful) {
				throw new KDBizException(String.format(
						ResManager.loadKDString("资源检查分布式运算失败，请查看日志%1$s。", "ExecResourceCheckTask_06", APPPARAM,
								new Object[] {}),
						errorMsg));
			}
		}

		// 遍历单据范围项点
		for (Map.Entry<Object, DynamicObject> checkEntrys : checkItemMap.entrySet()) {

			// The second pass runs checkrange "B" items one at a time through execGroupCheckData
			// and never batches them. Progress is reported before the result bill lookup, so
			// skipped items still advance it. These result bills are never added to
			// resultTableIdMap, so they are left out of the merge below.
			if (isReturn()) {
				return false;
			}

			DynamicObject resourceCheck = checkEntrys.getValue();

			if (!"B".equals(resourceCheck.getString("checkrange"))) {
				continue;
			}

			size++;

			int currentSetp = getCurrentSetp(size, oneStepCount);

			// 执行检查项点
			String currentDesc = String.format(ResManager.loadKDString("执行检查项点:%1$s", "ExecResourceCheckTask_05", APPPARAM,
					new Object[] {}), resourceCheck.getString("number"));

			this.feedbackProgress(currentSetp, currentDesc, null);

			String resultEntity = resourceCheck.getDynamicObject("resultentitynumber") == null ? "msplan_checkresult"
					: (String) resourceCheck.getDynamicObject("resultentitynumber").getPkValue();

			Long resultTableDataId = getResultDataId(tagId, resultEntity, resourceCheck.getLong("id"));
			if (resultTableDataId == null || resultTableDataId.equals(0L)) {
				continue;
			}

			Map<String, Object> queryParamMap = new HashMap<>(16);
			queryParamMap.put("execSize", size);
			queryParamMap.put("resultTableId", resultTableDataId);
			queryParamMap.put("resultTableEntityNumber", resultEntity);

			queryParamMap.put("resourceCheckObj", resourceCheck);

			if (!execGroupCheckData(queryParamMap)) {
				// 跳过
				continue;
			}
		}

		// 90%
		this.feedbackProgress(90,
				ResManager.loadKDString("正在生成业务对象检查结果表数据。", "ExecResourceCheckTask_08", APPPARAM, new Object[] {}),
				null);

		// Property lists limit the loaded fields of result bills and business result records.
		String resultSelectProp = getResultProperties();
		String bizResultSelectProp = getBizResultProperties();

		Map<String, DynamicObject> allBizResults = new HashMap<>(64);

		// yyyyMMddHHmmss
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

		// Prefix for billnos of records that lack one: "B_" plus a 14-digit timestamp plus "_"
		// plus a running counter, so the third such record in a run ends in "_3".
		String yp = sdf.format(new Date());
		int seq = 0;

		// Both maps are keyed by "idsetfieldtag_entity". cacheBizMap holds queried business field
		// data, queried once per key. cacheBizIdSetMap starts as the queried id set and grows with
		// ids found in result entries.
		Map<String, Map<Long, JSONObject>> cacheBizMap = new HashMap<>(64);
		Map<String, Set<Long>> cacheBizIdSetMap = new HashMap<>(64);

		// Keeps the loaded result bills for the second loop, which needs every id set to be
		// complete first.
		List<DynamicObject> resultList = new ArrayList<>(64);

		// 按实体类分组提升效率
		for (Map.Entry<String, Set<Long>> resultTables : resultTableIdMap.entrySet()) {
			String resultEntity = resultTables.getKey();
			Set<Long> resultTableIds = resultTables.getValue();

			DynamicObject[] results = BusinessDataServiceHelper.load(resultEntity, resultSelectProp,
					new QFilter[] { new QFilter("id", "in", resultTableIds) });

			for (DynamicObject result : results) {
				if (isReturn()) {
					return false;
				}
				resultList.add(result);

				DynamicObject resourceCheck = result.getDynamicObject("resourcecheck");

				// Swaps the reference for the cached check item so idsetfieldtag and mainentity
				// come from the objects loaded at the start.
				resourceCheck = checkItemMap.get(resourceCheck.getPkValue());

				String idSetTag = resourceCheck.getString("idsetfieldtag");
				String bizEntityNumber = (String) resourceCheck.getDynamicObject("mainentity").getPkValue();

				// When idsetfieldtag is "id" in any case, the header bill id identifies a business
				// record; otherwise the entry id does.
				boolean isBillId = "id".equalsIgnoreCase(idSetTag);

				String bizKeys = idSetTag + "_" + bizEntityNumber;
				Map<Long, JSONObject> bizDataMap = cacheBizMap.get(bizKeys);
				// The first result bill seen for a key fixes the data range queried; later result
				// bills with the same key reuse that query.
				if (bizDataMap == null) {
					String execDatas = result.getString("execdatas_tag");
					// 取对应业务数据需要校验的数据，减小查询范围。

					Set<Long> selectBizIdSet = ResourceCheckUtils.getDataRangeIdSet(execDatas, idSetTag,
							bizEntityNumber);

					bizDataMap = ExecUtils.queryBizFieldData(selectBizIdSet, resourceCheck);

					cacheBizMap.put(bizKeys, bizDataMap);
					cacheBizIdSetMap.put(bizKeys, selectBizIdSet);
				}

				// 生成该实体的所有ID（需检查的数据ID+检查结果表中的数据ID）

				Set<Long> selectBizIdSet = cacheBizIdSetMap.get(bizKeys);

				DynamicObjectCollection resultEntryColl = result.getDynamicObjectCollection("entryentity");
				// Union of the ids gathered so far for this key and this bill's entry ids, written
				// back at the end, so ids pile up across result bills: queried {1,2} plus entries
				// 2,3 gives {1,2,3}; a later bill with entry 4 gives {1,2,3,4}.
				Set<Long> allBizIdSet = new HashSet<>(16);
				addToSet(allBizIdSet, selectBizIdSet);

				for (DynamicObject resultEntry : resultEntryColl) {
					Long bizBillEnryId = resultEntry.getLong("bizbillentryid");
					Long bizBillId = resultEntry.getLong("bizbillid");

					Long bizId = isBillId ? bizBillId : bizBillEnryId;

					// Entries with no business id of the chosen kind are ignored.
					if (bizId == null || bizId.equals(0L)) {
						continue;
					}

					allBizIdSet.add(bizId);
				}

				cacheBizIdSetMap.put(bizKeys, allBizIdSet);
			}
		}

		// Each result bill now sees the complete id set for its key, including ids that only
		// appear in other result bills.
		for (DynamicObject result : resultList) {

			if (isReturn()) {
				return false;
			}

			DynamicObject resourceCheck = result.getDynamicObject("resourcecheck");
			resourceCheck = checkItemMap.get(resourceCheck.getPkValue());

			String idSetTag = resourceCheck.getString("idsetfieldtag");
			String bizEntityNumber = (String) resourceCheck.getDynamicObject("mainentity").getPkValue();

			boolean isBillId = "id".equalsIgnoreCase(idSetTag);

			String bizKeys = idSetTag + "_" + bizEntityNumber;
			Map<Long, JSONObject> bizDataMap = cacheBizMap.get(bizKeys);
			Set<Long> allBizIdSet = cacheBizIdSetMap.get(bizKeys);

			DynamicObjectCollection resultEntryColl = result.getDynamicObjectCollection("entryentity");
			// An id present here failed this check item; an id missing from it passed. If two
			// entries carry the same id, the later one wins.
			Map<Long, DynamicObject> errorEntryMap = new HashMap<>(resultEntryColl.size());

			for (DynamicObject resultEntry : resultEntryColl) {
				Long bizBillEnryId = resultEntry.getLong("bizbillentryid");
				Long bizBillId = resultEntry.getLong("bizbillid");

				Long bizId = isBillId ? bizBillId : bizBillEnryId;

				if (bizId == null || bizId.equals(0L)) {
					continue;
				}
				errorEntryMap.put(bizId, resultEntry);
			}

			// Each source id yields its own set of business result records, since the source id is
			// part of the key.
			Set<Long> srcIdSet = srcMap.get((Long) resourceCheck.getPkValue());

			for (Long srcRosourceCheckId : srcIdSet) {

				if (allBizIdSet.isEmpty()) {
					continue;
				}

				// First find keys not held in memory, then load those from the database or create
				// new ones, so every id in allBizIdSet has a record in the map for the loop below.
				Set<Long> notIds = getNotExistsBizResult(allBizResults, allBizIdSet, bizEntityNumber, idSetTag,
						srcRosourceCheckId);

				getBizResultTableData(allBizResults, notIds, resourceCheck, bizResultSelectProp, resourceCheckIds,
						srcRosourceCheckId);

				for (Long bizId : allBizIdSet) {
					String keyStr = getKeyString(bizId, idSetTag, bizEntityNumber, srcRosourceCheckId);

					DynamicObject bizResult = allBizResults.get(keyStr);
					// Every touched record is restamped with this run's tag; only records without
					// a billno get a new one.
					bizResult.set("tagid", tagId);
					if (StringUtils.isEmpty(bizResult.getString("billno"))) {
						seq++;
						bizResult.set("billno", "B_" + yp + "_" + seq);
					}

					buildBizResultEntry(bizResult, errorEntryMap.get(bizId), result, bizDataMap);
				}

				// Checked after each source id, so the map can exceed 1000 by one source's worth;
				// saved records leave memory and are reloaded from the database if a later result
				// bill needs them.
				if (allBizResults.size() >= BATCH_SIZE) {
					saveBizResultData(allBizResults);
				}
			}
		}

		// Saves whatever remains below the threshold.
		if (allBizResults.size() > 0) {
			saveBizResultData(allBizResults);
		}

		// 执行完毕
		this.wrapFeedBack(true, "successNotice", ResManager.loadKDString("执行完毕", "ExecResourceCheckTask_04", APPPARAM,
				new Object[] {}), 3000);

		return true;
	}

	/**
	 * Recomputes each header status, then saves records without a primary key (null or 0) before
	 * records that already have one, and empties the map so the caller can refill it.
	 */
	private void saveBizResultData(Map<String, DynamicObject> allBizResults) {
		List<DynamicObject> dataListA = new ArrayList<>(16);
		List<DynamicObject> dataListB = new ArrayList<>(16);

		for (Map.Entry<String, DynamicObject> entrys : allBizResults.entrySet()) {
			DynamicObject data = entrys.getValue();

			resetBizResultHeadStatus(data);

			if (data.getPkValue() == null || data.getPkValue().equals(0L)) {
				dataListA.add(data);
			} else {
				dataListB.add(data);
			}
		}

		saveListData(dataListA);
		saveListData(dataListB);

		allBizResults.clear();
	}

	private void saveListData(List<DynamicObject> dataList) {
		if (dataList == null || dataList.isEmpty()) {
			return;
		}
		// Saves the batch in one call with default operation options.
		SaveServiceHelper.save(dataList.toArray(new DynamicObject[dataList.size()]), OperateOption.create());
	}

	/**
	 * Adds or updates the row for this result bill's check item. A failed record takes bill no,
	 * org and material from the result entry. A passed record takes them from the queried business
	 * data when present.
	 */
	private void buildBizResultEntry(DynamicObject bizResult, DynamicObject errorResultEntry, DynamicObject result,
			Map<Long, JSONObject> bizDataMap) {

		DynamicObjectCollection coll = bizResult.getDynamicObjectCollection("entryentity");

		DynamicObject entry = getBizResultEntry(coll, result.getDynamicObject("resourcecheck"));
		Long bizId = bizResult.getLong("bizbillid");

		// For a newly appended row, the collection size equals its 1-based position.
		entry.set("seq", coll.size());
		entry.set("entryresourcecheck", result.getDynamicObject("resourcecheck"));
		entry.set("entryresultbillid", result.getPkValue());
		entry.set("entryresultbillno", result.getString("billno"));
		entry.set("entrycheckresult", "A");

		if (errorResultEntry != null) {

			entry.set("entrycheckresult", "B");
			bizResult.set("bizbillno", errorResultEntry.get("bizbillno"));
			bizResult.set("bizorg", ResourceCheckUtils.getLongId(errorResultEntry, "bizorg"));
			bizResult.set("bizmaterial", ResourceCheckUtils.getLongId(errorResultEntry, "bizmaterial"));
			bizResult.set("checkresult", "B");

		} else {
			JSONObject bizDataJsonObject = bizDataMap.get(bizId);
			if (bizDataJsonObject != null) {
				bizResult.set("bizbillno", bizDataJsonObject.get("bizbillno"));
				bizResult.set("bizorg", bizDataJsonObject.get("bizorg"));
				bizResult.set("bizmaterial", bizDataJsonObject.get("bizmaterial"));
			}
		}

		// A result bill in checkstatus "D" overrides the row to "C" whatever the failure lookup
		// found.
		if ("D".equals(result.getString("checkstatus"))) {
			entry.set("entrycheckresult", "C");
			bizResult.set("checkresult", "C");
		}

	}

	/**
	 * Matches on the check item's primary key; rows kept by getBizResultTableData always have a
	 * check item, and new rows get one right after this call.
	 */
	private DynamicObject getBizResultEntry(DynamicObjectCollection coll, DynamicObject resourceCheck) {

		for (DynamicObject entry : coll) {

			if (entry.getDynamicObject("entryresourcecheck").getPkValue().equals(resourceCheck.getPkValue())) {
				return entry;
			}
		}
		return coll.addNew();

	}

	/**
	 * 获取业务规则检查结果表不存在的
	 * 
	 * @param allBizResults
	 * @param allBizIdSet
	 * @param entityNumber
	 * @param idSetTag
	 * @param srcResourceId
	 * 
	 * @return
	 */
	private Set<Long> getNotExistsBizResult(Map<String, DynamicObject> allBizResults, Set<Long> allBizIdSet,
			String entityNumber, String idSetTag, Long srcResourceId) {
		// Returns the ids whose composite key for this entity, id tag and source is not yet in the
		// map.
		Set<Long> ids = new HashSet<>(16);

		for (Long id : allBizIdSet) {
			String keyStr = getKeyString(id, idSetTag, entityNumber, srcResourceId);

			if (!allBizResults.containsKey(keyStr)) {
				ids.add(id);
			}
		}
		return ids;
	}

	/**
	 * 添加业务规则检查结果表字段
	 * 
	 * @param allBizResults
	 * @param bizId
	 * @param resourceCheck
	 * @param srcRosourceCheckId
	 */
	private void addBizResultTableData(Map<String, DynamicObject> allBizResults, Long bizId,
			DynamicObject resourceCheck, Long srcRosourceCheckId) {

		// Creates a record in status "A" with result "A", tag 0 and empty business fields,
		// registered under the same composite key the lookups use.
		DynamicObject mainEntity = resourceCheck.getDynamicObject("mainentity");

		DynamicObject bizResult = BusinessDataServiceHelper.newDynamicObject("msplan_bizbillcheckresult");

		bizResult.set("createtime", new Date());
		bizResult.set("creator", RequestContext.get().getCurrUserId());
		bizResult.set("billstatus", "A");
		bizResult.set("bizentity", mainEntity);
		bizResult.set("bizbillid", bizId);
		bizResult.set("bizidtag", resourceCheck.getString("idsetfieldtag"));
		bizResult.set("tagid", 0L);

		bizResult.set("checkresult", "A");
		bizResult.set("bizbillno", "");
		bizResult.set("bizorg", null);
		bizResult.set("bizmaterial", null);

		bizResult.set("srcresourcecheck", srcRosourceCheckId);

		allBizResults.put(
				getKeyString(bizId, resourceCheck.getString("idsetfieldtag"), (String) mainEntity.getPkValue(),
						srcRosourceCheckId),
				bizResult);

	}

	private String genRemark(DynamicObject bizResult) {
		String checkResult = bizResult.getString("checkresult");

		return getBizResultStr(checkResult);
	}

	/**
	 * Maps "A" to the pass text and "B" to the fail text; any other value, including "C" or null,
	 * yields the check exception text.
	 */
	private String getBizResultStr(String checkResult) {
		if ("A".equals(checkResult)) {
			// 通过检查项点
			return ResManager.loadKDString("通过", "ExecResourceCheckTask_09", APPPARAM, new Object[] {});
		}
		if ("B".equals(checkResult)) {
			// 不通过检查项点
			return ResManager.loadKDString("不通过", "ExecResourceCheckTask_10", APPPARAM, new Object[] {});
		}
		// 检查异常
		return ResManager.loadKDString("检查异常", "ExecResourceCheckTask_11", APPPARAM, new Object[] {});
	}

	/**
	 * Starts at "A", lowers to "B" on any failed row and stops at the first "C", so "C" outranks
	 * "B": rows A,B,C give C, and rows B,A give B. The remark is then derived from the final
	 * status.
	 */
	private void resetBizResultHeadStatus(DynamicObject bizResult) {

		DynamicObjectCollection coll = bizResult.getDynamicObjectCollection("entryentity");

		bizResult.set("checkresult", "A");

		for (DynamicObject entry : coll) {
			if ("B".equals(entry.getString("entrycheckresult"))) {
				bizResult.set("checkresult", "B");
			} else if ("C".equals(entry.getString("entrycheckresult"))) {
				bizResult.set("checkresult", "C");
				break;
			}
		}
		bizResult.set("checkremark", genRemark(bizResult));
	}

	/**
	 * Loads stored records for the given ids, entity, id tag and source, then creates fresh
	 * records for ids with none stored.
	 */
	private void getBizResultTableData(Map<String, DynamicObject> allBizResults, Set<Long> bizIdSet,
			DynamicObject resourceCheck, String selectProperties, Set<Long> resourceCheckIds, Long srcRosourceCheckId) {

		if (bizIdSet == null || bizIdSet.isEmpty()) {
			return;
		}

		String idSetTag = resourceCheck.getString("idsetfieldtag");
		String bizEntityNumber = (String) resourceCheck.getDynamicObject("mainentity").getPkValue();

		QFilter qfilter = new QFilter("bizbillid", "in", bizIdSet);
		qfilter.and(new QFilter("bizentity", "=", bizEntityNumber));
		qfilter.and(new QFilter("bizidtag", "=", idSetTag));
		qfilter.and(new QFilter("srcresourcecheck", "=", srcRosourceCheckId));

		DynamicObject[] bizResults = BusinessDataServiceHelper.load("msplan_bizbillcheckresult", selectProperties,
				new QFilter[] { qfilter });

		for (DynamicObject bizResult : bizResults) {

			DynamicObjectCollection coll = bizResult.getDynamicObjectCollection("entryentity");

			// Rows are collected first and removed afterwards, because removing while iterating
			// the collection would break the iteration.
			DynamicObjectCollection removeColl = new DynamicObjectCollection();

			for (DynamicObject entry : coll) {
				DynamicObject entryResourceCheck = entry.getDynamicObject("entryresourcecheck");

				// Keeps only rows whose check item is part of this run's id set, so rows of other
				// items in the same run survive.
				if (entryResourceCheck == null || !(resourceCheckIds.contains(entryResourceCheck.getLong("id")))) {
					removeColl.add(entry);
				}

			}

			if (!removeColl.isEmpty()) {
				for (DynamicObject entry : removeColl) {
					coll.remove(entry);
				}
			}
			// Loaded records are restamped with the current time and user, as new ones are.
			bizResult.set("createtime", new Date());
			bizResult.set("creator", RequestContext.get().getCurrUserId());

			String keyStr = getKeyString(bizResult.getLong("bizbillid"), idSetTag, bizEntityNumber, srcRosourceCheckId);
			allBizResults.put(keyStr, bizResult);
		}

		for (Long bizId : bizIdSet) {

			String keyStr = getKeyString(bizId, idSetTag, bizEntityNumber, srcRosourceCheckId);

			DynamicObject dy = allBizResults.get(keyStr);
			if (dy == null) {
				addBizResultTableData(allBizResults, bizId, resourceCheck, srcRosourceCheckId);
			}
		}

		return;
	}

	/**
	 * Composite map key, e.g. id 101, tag "id", entity "E", source 7 gives "101_id_E_7".
	 */
	private String getKeyString(Long bizId, String idSetTag, String entityNumber, Long srcResourceId) {
		StringBuilder sb = new StringBuilder();
		sb.append(bizId).append("_").append(idSetTag).append("_").append(entityNumber).append("_")
				.append(srcResourceId);

		return sb.toString();
	}

	/**
	 * On a stop request calls stop() and reports true; every caller then returns false from
	 * loopExecData.
	 */
	private boolean isReturn() {
		if (isStop()) {
			stop();
			return true;
		}
		return false;
	}

	private void addToSet(Set<Long> setA, Set<Long> setB) {
		// A null or empty second set leaves the first unchanged.
		if (setB == null || setB.isEmpty()) {
			return;
		}

		setA.addAll(setB);
	}

	private String getResultProperties() {
		StringBuilder sb = new StringBuilder();
		sb.append("id");
		sb.append(",").append("billno");
		sb.append(",").append("checkstatus");
		sb.append(",").append("execdatas_tag");
		sb.append(",").append("resourcecheck");
		sb.append(",").append("tagid");
		// Entry fields are selected with the "entryentity." prefix so the entry collection is
		// loaded along with the header.
		sb.append(",").append("entryentity").append(".").append("bizbillentryid");
		sb.append(",").append("entryentity").append(".").append("bizbillid");
		sb.append(",").append("entryentity").append(".").append("bizbillno");
		sb.append(",").append("entryentity").append(".").append("bizmaterial");
		sb.append(",").append("entryentity").append(".").append("bizorg");

		return sb.toString();

	}

	private String getBizResultProperties() {

		StringBuilder sb = new StringBuilder();
		sb.append("id");
		sb.append(",").append("billno");
		sb.append(",").append("billstatus");
		sb.append(",").append("bizentity");
		sb.append(",").append("bizbillid");
		sb.append(",").append("bizbillno");

		sb.append(",").append("bizidtag");
		sb.append(",").append("bizorg");
		sb.append(",").append("bizmaterial");
		sb.append(",").append("checkresult");

		sb.append(",").append("checkremark");

		sb.append(",").append("createtime");
		sb.append(",").append("creator");
		sb.append(",").append("modifytime");
		sb.append(",").append("modifier");
		sb.append(",").append("tagid");
		sb.append(",").append("entryentity").append(".").append("entryresourcecheck");
		sb.append(",").append("entryentity").append(".").append("entrycheckresult");
		sb.append(",").append("entryentity").append(".").append("entryresultbillid");
		sb.append(",").append("entryentity").append(".").append("entryresultbillno");
		sb.append(",").append("entryentity").append(".").append("seq");

		sb.append(",").append("entryentity.modifierfield");
		sb.append(",").append("entryentity.modifydatefield");
		sb.append(",").append("auditor");
		sb.append(",").append("auditdate");

		return sb.toString();
	}

	private boolean execSingleData(Map<String, Object> queryParamMap) {
		// Runs one check item inline; a false return makes the caller skip it.
		return ExecDataService.getInstance().execSingleData(queryParamMap);
	}

	private boolean execGroupCheckData(Map<String, Object> queryParamMap) {
		return ExecDataService.getInstance().execGroupCheckData(queryParamMap);
	}

	/**
	 * 获取批量计算引擎任务名。
	 * 
	 * @return
	 */
	private String getTaskName() {
		// Name under which the distributed batch task is created.
		return "msplan_ExecResourceCheck";
	}

	private void wrapFeedBack(boolean success, String msgType, String msg, Integer showTime) {

		// Sent through feedbackCustomdata with keys success, msgType and msg; showTime is added
		// only when given.
		HashMap<String, Object> result = new HashMap<>();
		result.put("success", success);
		result.put("msgType", msgType);
		result.put("msg", msg);
		if (null != showTime) {
			result.put("showTime", showTime);
		}

		feedbackCustomdata(result);
	}

	/**
	 * 是否走批量计算引擎。
	 * 
	 * @return true:走批量计算引擎执行<br>
	 *         false:单执行，不走批量计算引擎<br>
	 */
	private boolean isBatchCompute() {

		// Reads the batch flag from the cached parameter record, which is loaded again for the
		// queue name.
		DynamicObject dy = getParamSetConfig();
		return dy.getBoolean("isbatchcompute");
	}

	/**
	 * 批量计算引擎执行队列。
	 * 
	 * @return 返回队列。
	 */
	private String getBatchQueue() {
		DynamicObject dy = getParamSetConfig();
		return dy.getString("execqueue");
	}

	/**
	 * 查询参数设置单。
	 * 
	 * @return
	 */
	private DynamicObject getParamSetConfig() {
		// Loads the single parameter record identified by KEY_PARAMDEFID from cache, with only the
		// id, batch flag and queue fields.
		return BusinessDataServiceHelper.loadSingleFromCache(ResourceCheckConsts.KEY_PARAMDEFID,
				"msplan_rc_paramset", "id,isbatchcompute,execqueue");
	}

}
