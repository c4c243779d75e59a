/*
 * Runs one data-sync version. It reads the version's sync mappings and groups their saved filters
 * and settings by entity type. It then syncs bill types before basedata types, each batch on its
 * own single-thread pool; bills go first so that basedata referenced by the bills can be added to
 * the basedata batch through the bill resolver. Per-mapping log rows, per-table row counts and the
 * overall status are written into the history entry under a lock on the version object. The
 * version is saved and its lock released on success, failure or cancellation, and cancellation is
 * found by polling the sync service with the version id.
 */
package kd.mpscmm.msplan.mservice.service.datasync.func;

import com.alibaba.fastjson.JSON;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.WaitingRejectedHandler;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.mservice.service.datasync.MMCDataSyncService;
import kd.mpscmm.msplan.mservice.service.datasync.model.ICallableResult;
import kd.mpscmm.msplan.mservice.service.datasync.utils.DataSyncUtils;

/**
 * @description 数据同步作业
 *
 */
public class DataSyncRunnable implements Runnable, Thread.UncaughtExceptionHandler {

	/**
	 * 日志
	 */
	private static final Log logger = LogFactory.getLog(DataSyncRunnable.class);

	/**
	 * 排除在外的实体标识
	 */
	private static final Set<String> EXCLUDE_ENTITIES = newSet("bos_billmainentity");

	/**
	 * 过滤器
	 */
	private final Map<MainEntityType, List<FilterCondition>> filters = new HashMap<>();

	/**
	 * 映射关系
	 */
	private final Map<MainEntityType, List<DynamicObject>> settingsMap = new HashMap<>();

	/**
	 * 最新一次执行的日志记录
	 */
	private final Map<MainEntityType, List<DynamicObject>> hisMap = new HashMap<>();

	/**
	 * 单据实体分类
	 */
	private final Set<BillEntityType> bills = new HashSet<>();
	
	/**
	 * 基础资料作业实体分类
	 */
	private final Set<BasedataEntityType> basedatas = new HashSet<>();

	/**
	 * 各同步任务共享的计数器
	 */
	private final AtomicInteger offset = new AtomicInteger();

	/**
	 * 数据同步当前版本
	 */
	private final DynamicObject dataVer;

	/**
	 * 数据同步当前执行记录(主表)
	 */
	private final DynamicObject newHisEntry;

	/**
	 * 数据表记录数
	 */
	private final Map<String, DynamicObject> dataStatsEntrys = new HashMap<>();

	/**
	 * filter缓存, 不存在映射变更, 无需加锁
	 */
	private final Map<Long, String> settingsFilters = new HashMap<>();

	/**
	 * 最终执行状态, 加锁修改
	 */
	private String finalStatus = "S";

	/**
	 * mmc-datasync 数据同步计划
	 * 
	 * @param dataVer
	 * @param newHisEntry
	 */
	public DataSyncRunnable(DynamicObject dataVer, DynamicObject newHisEntry) {
		// The finally block in run saves dataVer alone and never saves newHisEntry by itself, so
		// every log written into newHisEntry is stored only through that save.
		this.dataVer = dataVer;
		this.newHisEntry = newHisEntry;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void run() {
		try {
			// Each selector row wraps its mapping settings under fbasedataid, and the loop swaps
			// the row for that settings object, so settingsMap and the log rows hold the settings
			// and not the selector rows.
			DynamicObjectCollection settingsList = dataVer.getDynamicObjectCollection("datasyncselector");
			// 根据同步映射创建过滤器
			for (DynamicObject settings : settingsList) {
				// fbasedataid
				settings = settings.getDynamicObject("fbasedataid");
				// 业务实体
				DynamicObject et = settings.getDynamicObject("entitytype");
				String etStr = et.getString("number");
				MainEntityType mainType;
				try {
					// An entity number that the metadata service cannot resolve is logged and
					// skipped, so its mapping gets no filter, no log row and no task; the class in
					// that message is always printed as null.
					mainType = MetadataServiceHelper.getDataEntityType(etStr);
				} catch (Throwable e) {
					logger.error(String.format("mmc-datasync, unknown-entity-type: %s, class: %s", etStr, null), e);
					continue;
				}
				// 分类实体各自的过滤器
				Long id = settings.getLong("id");
				// The filter JSON is loaded again by id and cached in settingsFilters, so
				// initHisEntrys can copy it into the log rows later without another load.
				String filterStr = BusinessDataServiceHelper.loadSingle(id, "msplan_ds_settings", "id, filtervalue_tag")
						.getString("filtervalue_tag");
				settingsFilters.put(id, filterStr);
				// An empty filter string parses to null, and that null is still added to the
				// type's list, so a type with two mappings can hold one condition and one null.
				FilterCondition f = parseFilter(mainType, filterStr);
				// 分类筛选
				if (filters.get(mainType) != null) {
					filters.get(mainType).add(f);
				} else {
					List<FilterCondition> list = new ArrayList<>();
					list.add(f);
					filters.put(mainType, list);
				}
				// A type that is neither basedata nor bill keeps its filters and settings but
				// joins neither batch, so it is never synced.
				if (mainType instanceof BasedataEntityType) {
					BasedataEntityType bt = (BasedataEntityType) mainType;
					basedatas.add(bt);
				} else if (mainType instanceof BillEntityType) {
					BillEntityType bt = (BillEntityType) mainType;
					bills.add(bt);
				} else {
					logger.warn(String.format("mmc-datasync, unknown-entity-type: %s, class: %s", etStr,
							mainType.getClass()));
				}
				// 映射关系筛选
				List<DynamicObject> list = settingsMap.get(mainType);
				// Several mappings of one type share this list, and each of them gets its own log
				// row when the type runs.
				if (list == null) {
					settingsMap.put(mainType, list = new ArrayList<>());
				}
				list.add(settings);
			}

			// 数据同步版本ID
			Long versionId = dataVer.getLong("id");
			// 同步单据, 并合并其关联的基础资料
			execute(versionId, bills, "bill",
					(type, ver, filters, offset,
							dataStatsEntrys) -> new BillEntitySyncCallable(type, ver, filters, offset),
					result -> mergeFilters(result.getRelations()));

			// 同步基础资料
			execute(versionId, basedatas, "metadata", (type, ver, filters, offset,
					creates) -> new BasedataEntitySyncCallable(type, ver, filters, offset, creates), result -> {
					});
			// S: 成功, F: 失败, C: 取消
			newHisEntry.set("syncstatus", finalStatus);
			// 同步成功
			if ("S".equals(finalStatus)) {
				// 置为激活状态
				newHisEntry.set("activestatus", "A");
				// 将此前激活的记录置为不再激活
				DynamicObjectCollection hisEntrys = dataVer.getDynamicObjectCollection("hisentity");
				// Index 0 is skipped, and the scan changes only the first later entry with status
				// A to B. For example, statuses [A, B, A, A] from index 0 leave index 2 as B and
				// index 3 still A.
				int i = 1;
				for (; i < hisEntrys.size(); i++) {
					DynamicObject e = hisEntrys.get(i);
					String status = e.getString("activestatus");
					if ("A".equals(status)) {
						e.set("activestatus", "B");
						break;
					}
				}
			} else {
				newHisEntry.set("activestatus", "B");
			}
		} catch (Throwable e) {
			// Any throwable from setup, metadata loading or result handling marks the whole run
			// failed and inactive, and it replaces any status already set.
			newHisEntry.set("syncstatus", "F");
			newHisEntry.set("activestatus", "B");
			final String msgTag = "msg: " + e.getMessage();
			// Messages longer than 255 characters are cut to their first 254; the full stack trace
			// goes to synclog_tag.
			if (msgTag.length() > 255) {
				newHisEntry.set("synclog", msgTag.substring(0, 254));
			} else {
				newHisEntry.set("synclog", msgTag);
			}
			newHisEntry.set("synclog_tag", DataSyncUtils.getStackTrace(e));
		} finally {
			// This block runs on success, failure and cancellation alike, and the version lock is
			// released only after the save has been called.
			newHisEntry.set("finishdatetime", System.currentTimeMillis());
			BusinessDataWriter.save(dataVer.getDataEntityType(), new Object[] { dataVer });
			MMCDataSyncService.releasLock(dataVer.getLong("id"));
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Thread.UncaughtExceptionHandler#uncaughtException(java.lang.Thread, java.lang.Throwable)
	 */
	@Override
	public void uncaughtException(Thread t, Throwable e) {
		// This instance is passed to the thread factory of each pool that execute builds; the
		// handler only logs the thread name and the error.
		logger.error("mmc-datasync, uncaught-error, thread: " + t.getName(), e);
	}

	/**
	 * 任务分发
	 * 
	 * @param versionId
	 * @param metas
	 * @param typeWord
	 * @param creator
	 * @param resolver
	 */
	private <P extends MainEntityType, V extends ICallableResult> void execute(Long versionId, Set<P> metas,
			String typeWord, TaskCreator<P, V> creator, TaskResolver<V> resolver) {
		// 同步已被取消
		if (!MMCDataSyncService.exist(versionId)) {
			// Cancelled before any task starts: every type in the set, excluded names included,
			// still gets its log rows created and marked C, and finalStatus becomes C.
			for (P bt : metas) {
				initHisEntrys(newHisEntry, bt);
				updateCancelHisEntry(newHisEntry, bt);
			}
			return;
		}

		// 创建线程池
		String poolName = String.format("MMC-%s-DataSync-Executor-%s", typeWord, dataVer.getString("number"));
		// 数据同步单线程执行
		int poolSize = 1, maxSize = 1;
		// 拒绝策略允许等待
		ExecutorService executor = ThreadLifeCycleManager.wrapExecutorService(new ThreadPoolExecutor(poolSize, maxSize,
				0L, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<Runnable>(Integer.getInteger("threadpool.fix.maxqueue.size", 100000)),
				new ContextAwareableThreadFactory(poolName, this), new WaitingRejectedHandler()));
		// 提交任务
		Map<P, Future<V>> futures = new HashMap<>(metas.size());
		// Excluded types are skipped before initHisEntrys, so they get no log rows and no future,
		// and the result loop below never sees them.
		for (P bt : metas) {
			// 排除特定实体
			if (EXCLUDE_ENTITIES.contains(bt.getName())) {
				continue;
			}
			// 根据同步映射创建日志类型
			initHisEntrys(newHisEntry, bt);
			// A type with no filter list gets an empty array, as basedata added by mergeFilters
			// does through its empty list; a list can also hold nulls from empty filter strings.
			List<FilterCondition> tmp = filters.get(bt);
			// The bill creator ignores the stats-row map, while the basedata creator hands it to
			// its task as creates.
			Future<V> result = executor.submit(creator.createTask(bt, newHisEntry,
					tmp == null ? new FilterCondition[0] : tmp.toArray(new FilterCondition[0]), offset, dataStatsEntrys));
			futures.put(bt, result);
		}
		// The one-thread pool runs the types one after another, with a queue sized by the
		// threadpool.fix.maxqueue.size property (100000 by default). shutdown lets queued tasks
		// finish but takes no new ones.
		executor.shutdown();
		// 等待执行完成
		int seconds = 0;
		try {
			// The wait goes in 5-second steps, so a warning is logged at 60, 120, 180 seconds and
			// so on, and cancellation is checked after each step that ends unfinished.
			while (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
				seconds += 5;
				if (seconds % (5 * 12) == 0) {
					logger.warn(String.format("mmc-datasync, %s executor not finished after %s seconds", typeWord,
							seconds));
				}
				// 同步被取消时中断执行中的任务
				if (!MMCDataSyncService.exist(versionId)) {
					// shutdownNow interrupts the running task and drops queued ones; futures left
					// undone are then marked cancelled in the loop below.
					executor.shutdownNow();
				}
			}
		} catch (InterruptedException e) {
			// If the waiting thread is interrupted, running work is interrupted as well and the
			// flag is restored. Results are still recorded below.
			executor.shutdownNow();
			Thread.currentThread().interrupt();
		}
		for (Map.Entry<P, Future<V>> entry : futures.entrySet()) {
			P bt = entry.getKey();
			Future<V> future = entry.getValue();
			// 追加执行日志
			if (future.isDone()) {
				V result = null;
				Throwable e;
				try {
					// The error comes either from the result's getError or from get itself, such
					// as an ExecutionException when the task threw or a CancellationException; in
					// those cases result stays null and no row counts are merged.
					result = future.get();
					e = result.getError();
				} catch (Throwable ex) {
					e = ex;
				}
				if (e != null) {
					updateFailHisEntry(newHisEntry, bt, result, e);
				} else {
					// The resolver runs only for error-free results and before the success log;
					// for bills, this is where related basedata types join the basedata batch.
					resolver.resolveTask(result);
					updateSuccessHisEntry(newHisEntry, bt, result);
				}
			} else {
				updateCancelHisEntry(newHisEntry, bt);
			}
		}
	}

	/**
	 * 根据同步映射创建执行日志分录
	 * 
	 * @param newHisEntry
	 * @param bt
	 */
	private void initHisEntrys(DynamicObject newHisEntry, MainEntityType bt) {
		// 线程安全锁
		synchronized (dataVer) {
			// A type with no mapping, such as basedata added by mergeFilters, gets an empty list,
			// so the later status updates loop over nothing instead of failing on null.
			List<DynamicObject> settingList = settingsMap.get(bt);
			if (settingList == null) {
				// 映射中不存在此项目(业务实体), 更新为空白, 否则空指针异常
				hisMap.put(bt, new ArrayList<>());
				return;
			}
			// 创建零到多分录项并绑定变量
			DynamicObjectCollection subs = newHisEntry.getDynamicObjectCollection("subentryentity");
			for (DynamicObject settings : settingList) {
				// One log row is made per mapping of the type, starting with status A and the
				// current time.
				DynamicObject logEntry = (DynamicObject) subs.getDynamicObjectType().createInstance();
				logEntry.set("hissettings", settings);
				logEntry.set("hisstatus", "A");
				logEntry.set("hisstarttime", new Timestamp(System.currentTimeMillis()));
				logEntry.set("hismainentity", settings.getDynamicObject("entitytype"));
				String filterStr = settingsFilters.get(settings.getLong("id"));
				// The short column keeps at most 254 characters and the _tag column keeps the full
				// text; hiscols below is cut the same way.
				logEntry.set("hisfilter", filterStr == null ? null : filterStr.substring(0, Math.min(filterStr.length(), 254)));
				logEntry.set("hisfilter_tag", filterStr);
				DynamicObjectCollection fields = settings.getDynamicObjectCollection("entryentity");
				List<String> list = new ArrayList<>();
				for (DynamicObject row : fields) {
					String key = row.getString("field");
					list.add(key);
				}
				// Column keys are stored as a JSON array; for example, fields name and qty give
				// ["name","qty"].
				String allTags = JSON.toJSONString(list);
				logEntry.set("hiscols", allTags.substring(0, Math.min(254, allTags.length())));
				logEntry.set("hiscols_tag", allTags);
				subs.add(logEntry);
				// hisMap collects the rows made for each type so the update methods can set the
				// final status on exactly those rows; calling again for the same type appends more
				// rows.
				List<DynamicObject> entrys = hisMap.get(bt);
				if (entrys == null) {
					hisMap.put(bt, entrys = new ArrayList<>());
				}
				entrys.add(logEntry);
			}
		}
	}

	/**
	 * 更新执行状态
	 * 
	 * @param newHisEntry
	 * @param bt
	 * @param result
	 */
	private void updateSuccessHisEntry(DynamicObject newHisEntry, MainEntityType bt, ICallableResult result) {
		// 线程安全锁
		synchronized (dataVer) {
			// 更新子实体映射执行状态
			List<DynamicObject> entrys = hisMap.get(bt);
			// Every mapping row of the type is marked S with its own finish time, and row counts
			// are merged while the lock on dataVer is still held.
			for (DynamicObject logEntry : entrys) {
				logEntry.set("hisfinishtime", new Timestamp(System.currentTimeMillis()));
				logEntry.set("hisstatus", "S");
			}
			// 更新实体执行状态
			updateTableRecords(result);
		}
	}

	/**
	 * 更新实体表记录数
	 * 
	 * @param result
	 */
	private void updateTableRecords(ICallableResult result) {
		// No result or no table map means there is nothing to count; the failure path also calls
		// this, and there result may be null.
		if (result == null) {
			return;
		}
		// 实体标识 <> 表名
		Map<String, String> tables = result.getTableNames();
		if (tables == null) {
			return;
		}
		// 表名 <> 行数
		Map<String, Integer> rowCounts = result.getRowCounts();
		// 实体数据表记录数
		DynamicObjectCollection subs = newHisEntry.getDynamicObjectCollection("tblsubentryentity");
		for (Map.Entry<String, String> entry : tables.entrySet()) {
			String key = entry.getKey();
			// Stats rows are keyed by entity key in dataStatsEntrys, which is shared across both
			// batches and with basedata tasks, so an entity reported twice updates a single row.
			DynamicObject logEntry = dataStatsEntrys.get(key);
			if (logEntry == null) {
				dataStatsEntrys.put(key, logEntry = (DynamicObject) subs.getDynamicObjectType().createInstance());
				subs.add(logEntry);
			}
			// 关联数据对象|实体标识
			logEntry.set("syncentity", key);
			String newTableName = entry.getValue();
			logEntry.set("tablename", newTableName);
			int last = logEntry.getInt("datacount");
			// Counts add up instead of replacing: a row at 10 with rowCounts {t1=5} for its table
			// t1 ends at 15, and a table missing from rowCounts adds 0.
			Integer rc = rowCounts == null || !rowCounts.containsKey(newTableName) ? 0 : rowCounts.get(newTableName);
			Integer delta = rc;
			// 增量
			logEntry.set("datacount", last + delta);
		}
	}

	/**
	 * 更新执行状态
	 * 
	 * @param newHisEntry
	 * @param bt
	 * @param result
	 * @param e
	 */
	private void updateFailHisEntry(DynamicObject newHisEntry, MainEntityType bt, ICallableResult result, Throwable e) {
		// 线程安全锁
		synchronized (dataVer) {
			// 更新实体执行状态
			finalStatus = "F";
			// 更新子实体映射执行状态
			List<DynamicObject> entrys = hisMap.get(bt);
			// The run status has just become F and stays F unless a later type is cancelled and
			// sets C; every mapping row of the type is marked F.
			for (DynamicObject logEntry : entrys) {
				logEntry.set("hisfinishtime", new Timestamp(System.currentTimeMillis()));
				logEntry.set("hisstatus", "F");
			}
			DynamicObjectCollection subs = newHisEntry.getDynamicObjectCollection("tblsubentryentity");
			String key = bt.getName();
			// The failure row is keyed by the entity name, so it shares the stats row that
			// updateTableRecords uses for that same key.
			DynamicObject logEntry = dataStatsEntrys.get(key);
			if (logEntry == null) {
				dataStatsEntrys.put(key, logEntry = (DynamicObject) subs.getDynamicObjectType().createInstance());
				subs.add(logEntry);
			}
			// Here key is always bt's name, so syncentity is set to that name.
			logEntry.set("syncentity", key.equals(bt.getName()) ? key : bt.getName() + "." + key);
			// 错误信息
			final String msgTag = "msg: " + e.getMessage();
			// The same 254-character cut as in run applies, with the stack trace in logdetail_tag;
			// counts from a result that carries an error are still merged below.
			if (msgTag.length() > 255) {
				logEntry.set("logdetail", msgTag.substring(0, 254));
			} else {
				logEntry.set("logdetail", msgTag);
			}
			logEntry.set("logdetail_tag", DataSyncUtils.getStackTrace(e));
			// 更新实体执行状态
			updateTableRecords(result);
		}
	}

	/**
	 * 更新执行状态
	 * 
	 * @param newHisEntry
	 * @param bt
	 */
	private void updateCancelHisEntry(DynamicObject newHisEntry, MainEntityType bt) {
		// 线程安全锁
		synchronized (dataVer) {
			// 更新实体执行状态
			finalStatus = "C";
			// 更新子实体映射执行状态
			List<DynamicObject> entrys = hisMap.get(bt);
			// C overwrites any earlier F, so one cancelled type makes the final status C even if
			// another type failed.
			for (DynamicObject logEntry : entrys) {
				logEntry.set("hisfinishtime", new Timestamp(System.currentTimeMillis()));
				logEntry.set("hisstatus", "C");
			}
		}
	}

	/**
	 * 合并单据关联的基础资料
	 * 
	 * @param relations
	 */
	private void mergeFilters(Map<BasedataEntityType, Set<Object>> relations) {
		// Only the entity types of the relations are used; the related ids in each set are not
		// turned into filters here.
		for (Map.Entry<BasedataEntityType, Set<Object>> entry : relations.entrySet()) {
			BasedataEntityType key = entry.getKey();
			Set<Object> val = entry.getValue();
			if (val == null || val.isEmpty()) {
				continue;
			}
			// 关联的基础资料尚无过滤器时, 加入基础资料同步
			List<FilterCondition> list = filters.get(key);
			// A basedata type that already has a filter list from its own mapping keeps it
			// unchanged; only types with no list are added, each with an empty one.
			if (list == null) {
				list = new ArrayList<>();
				filters.put(key, list);
				basedatas.add(key);
			}
		}
	}

	/**
	 * 解析默认过滤器
	 * 
	 * @param mainType 业务实体
	 * @param filterContent
	 * @return filter
	 */
	private FilterCondition parseFilter(MainEntityType mainType, String filterContent) {
		// Null or empty text gives null instead of a condition; any other text is deserialized
		// from JSON into a FilterCondition.
		if (StringUtils.isEmpty(filterContent)) {
			return null;
		}
		return (FilterCondition) SerializationUtils.fromJsonString(filterContent, FilterCondition.class);
	}

	/**
	 * 解析成动态过滤器
	 * 
	 * @param mainType
	 * @param condition
	 * @return f
	 */
	public static QFilter parse2QFilter(MainEntityType mainType, FilterCondition condition) {
		// The builder for the entity type and condition is given new time and user services, then
		// builds with false, and the resulting QFilter is returned.
		FilterBuilder fb = new FilterBuilder(mainType, condition);
		
		TimeService timeService = new TimeService();
		
		fb.setTimeService(timeService);
		
		UserService userService = new UserService();
		
		fb.setUserService(userService);
		
		fb.buildFilter(false);
		return fb.getQFilter();
	}

	/**
	 * 创建字符串集合
	 * 
	 * @param args
	 * @return
	 */
	public static Set<String> newSet(String... args) {
		// Duplicate arguments collapse into one entry.
		return new HashSet<>(Arrays.asList(args));
	}

	/**
	 * Builds the task for one entity type from the history entry, its filter array, the shared
	 * offset counter and the map of stats rows.
	 */
	@FunctionalInterface
	private interface TaskCreator<P extends MainEntityType, T extends ICallableResult> {

		Callable<T> createTask(P type, DynamicObject ver, FilterCondition[] arr, AtomicInteger offset, Map<String, DynamicObject> creates);

	}

	/**
	 * Receives a finished task's result; execute calls it only when that result carries no error.
	 */
	@FunctionalInterface
	private interface TaskResolver<T> {

		void resolveTask(T result);

	}

}
