/*
 * Handles data-version synchronisation requests and keeps per-version run state in a distributed
 * cache named "MMC-DATASYNC". Most public methods pass their *Impl counterpart to callImpl, which
 * turns any thrown error into a result map. addDataVersion takes the version lock, appends an "A"
 * history entry, saves it and hands the work to two background tasks. stopDataVersion clears the
 * cache state and moves "A" rows to "C". queryDataSyncActionStatus reads the latest entry's detail
 * rows to report progress, and the remaining methods read synced data, resolve the latest snapshot
 * table name, or drop snapshot tables by history entry or by time span.
 */
package kd.mpscmm.msplan.mservice.service.datasync;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.CacheHint;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.mpscmm.msplan.mservice.datasync.api.IMMCDataSyncService;
import kd.mpscmm.msplan.mservice.service.datasync.func.DataSyncHistoryUpdater;
import kd.mpscmm.msplan.mservice.service.datasync.func.DataSyncRunnable;

public class MMCDataSyncService implements IMMCDataSyncService {

    /**
     * 日志
     */
    private static Log logger = LogFactory.getLog(MMCDataSyncService.class);

    /**
     * One cache instance is shared by all static helpers; it holds three kinds of key per version:
     * "<id>_lock", "<id>" with an "executor" field, and "<id>.execution".
     */
    private static CacheFactory fac = CacheFactory.getCommonCacheFactory();
    private static DistributeSessionlessCache cache = fac.getDistributeSessionlessCache("MMC-DATASYNC");

    /**
     * Every history-entry and detail-row statement in this class runs on the "scm" route.
     */
    private static final DBRoute mmcRoute = new DBRoute("scm");

    /**
     * Lets callImpl wrap any lambda that builds a result map, so the error handling is written
     * once.
     */
    @FunctionalInterface
    private interface FuncImpl {
        Map<String, Object> apply();
    }

    /**
     * Catches every Throwable, including Errors, logs it and returns a map with "ok" false, "ec"
     * "99999" and an "em" text carrying the exception class and message, so callers get a map
     * instead of an exception.
     */
    private Map<String, Object> callImpl(FuncImpl impl) {
        try {
            Map<String, Object> ret = impl.apply();
            return ret;
        } catch (Throwable e) {
            logger.error("mmc-datasync, system failed", e);
            HashMap<String, Object> ret = new HashMap<>();
            ret.put("ok", Boolean.FALSE);
            ret.put("ec", "99999");
            ret.put("em", "mmc-datasync, system-failed, class: " + e.getClass().getName() + ", msg: " + e.getMessage());
            return ret;
        }
    }

    /**
     * Delegates with the given orderBys; the overload below passes null for orderBys.
     */
    public Map<String, Object> executeDataQuery(Long versionId, String metaKey, String selectFields,
            QFilter[] filters, String orderBys) {
        return callImpl(() -> this.executeDataQueryImpl(versionId, metaKey, selectFields, filters, orderBys));
    }

    public Map<String, Object> executeDataQuery(Long versionId, String metaKey, String selectFields,
                                                QFilter[] filters) {
        return callImpl(() -> this.executeDataQueryImpl(versionId, metaKey, selectFields, filters, null));
    }

    /**
     * Unlike executeDataQuery, this does not first check that the version has a history entry; the
     * caller names the entry explicitly.
     */
    public Map<String, Object> executeDataQueryWithHisVersion(Long versionId, Long hisEntryId, String metaKey, String selectFields, QFilter[] filters, String orderBys) {
        return callImpl(() -> {
            Map<String, Object> ret = new HashMap<>();

            DataSet ds = new MMCSnapDataVisitor().localFastDataVisit(versionId, hisEntryId, metaKey,
                    selectFields, filters, orderBys);
            ret.put("ok", Boolean.TRUE);
            // The rows are not returned; the DataSet is cached and only its cache id goes back
            // under "id", for the caller to read the rows from the cache.
            ret.put("id", ds.cache(new CacheHint()).getCacheId());
            return ret;
        });
    }

    private Map<String, Object> executeDataQueryImpl(Long versionId, String metaKey, String selectFields, QFilter[] filters, String orderBys) {
        Map<String, Object> ret = new HashMap<>();

        // A version with no loadable history entry is rejected with "ec" "10002" before any query
        // is built.
        DynamicObject hisEntry = MMCSnapDataVisitor.loadLatestHisEntry(versionId);
        if (hisEntry == null) {
            ret.put("ok", Boolean.FALSE);
            ret.put("ec", "10002");
            ret.put("em", ResManager.loadKDString("未找到可用的历史版本。", "MMCDataSyncService_0",
                    "mpscmm-msplan-mservice"));
            return ret;
        }

        // Passes a null history entry id; which snapshot that selects is decided inside
        // MMCSnapDataVisitor.
        DataSet ds = new MMCSnapDataVisitor().localFastDataVisit(versionId, null, metaKey,
                selectFields, filters, orderBys);
        ret.put("ok", Boolean.TRUE);
        ret.put("id", ds.cache(new CacheHint()).getCacheId());
        return ret;
    }

    public Map<String, Object> addDataVersion(Long versionId) {
        return callImpl(() -> addDataVersionImpl(versionId));
    }

    /**
     * Rejects the call when the lock key is already set, rejects it again when the newest entry is
     * "A" and the running marker still exists, and otherwise appends a new "A" entry, saves it and
     * launches the sync.
     */
    private Map<String, Object> addDataVersionImpl(Long versionId) {
        Map<String, Object> ret = new HashMap<>();

        // 版本锁定，锁释放之前不允许进行版本同步
        if (!MMCDataSyncService.tryLock(versionId)) {
            // The lock key is only removed by releasLock, so later calls on this version keep
            // getting "10000" until a stop releases it.
            ret.put("ok", Boolean.FALSE);
            ret.put("ec", "10000");
            ret.put("em", ResManager.loadKDString("版本被锁定，请释放版本锁后进行数据同步。", "MMCDataSyncService_1",
                    "mpscmm-msplan-mservice"));
            return ret;
        }


        // The version is loaded with its "hisentity" collection; the new entry is added to that
        // same collection so that one save writes both.
        DynamicObject dataVer =
                BusinessDataServiceHelper.loadSingle(versionId, "msplan_ds_version");

        DynamicObjectCollection hisEntrys =  dataVer.getDynamicObjectCollection("hisentity");

        // 是否正在执行
        if (!hisEntrys.isEmpty()) {
            // Only the first entry after sorting is checked; older entries with status "A" do not
            // block a new run.
            hisEntrys.sort(new DataVersionSyncHisEntrySorter());
            if ("A".equals(((DynamicObject) hisEntrys.get(0)).getString("syncstatus"))) {
                // Status "A" alone is not enough to refuse: if the running marker is gone, for
                // example after its 12-hour expiry, a new entry is created beside the stale one.
                if (exist(versionId)) {
                    // re-enter
                    ret.put("ok", Boolean.FALSE);
                    ret.put("ec", "10001");
                    ret.put("em", ResManager.loadKDString("数据版本同步中，请等待本次同步完成再进行后续操作。", "MMCDataSyncService_2",
                            "mpscmm-msplan-mservice"));
                    return ret;
                }
            }
        }

        // The new entry is built from the collection's own type, so it gets the same fields as the
        // saved entries.
        DynamicObject newHisEntry = (DynamicObject) hisEntrys.getDynamicObjectType().createInstance();
        newHisEntry.set("startdatetime", System.currentTimeMillis());
        newHisEntry.set("syncstatus", "A");
        newHisEntry.set("executor", RequestContext.get().getCurrUserId());
        // The version's modifier and modify time are copied into the entry, recording which edit
        // of the version this run synchronised.
        newHisEntry.set("versioneditor", dataVer.get("modifier"));
        newHisEntry.set("versionedittime", dataVer.get("modifytime"));

        hisEntrys.add(newHisEntry);
        // Re-sorting after the add and then renumbering keeps "seq" matching the sorter's order, 0
        // to n-1 with no gaps.
        hisEntrys.sort(new DataVersionSyncHisEntrySorter());

        int i = 0;
        for (DynamicObject entry: hisEntrys) {
            entry.set("seq", i ++);
        }

        // The running marker is set before the save and before the tasks start, so any exist()
        // check made after this point sees the run as active.
        MMCDataSyncService.regist(versionId); // 标记为正在执行中
        BusinessDataWriter.save(dataVer.getDataEntityType(), new Object[] {
                        dataVer });

        // The task keys contain the version id, so runs on different versions get separate keys;
        // both tasks receive the same dataVer, and the runner also gets the entry it must fill in.
        ThreadPools.executeOnceIncludeRequestContext("mmc-datasync-" + versionId,
                new DataSyncRunnable(dataVer, newHisEntry));

        ThreadPools.executeOnceIncludeRequestContext("mmc-datasync-log-saver-" + versionId,
                new DataSyncHistoryUpdater(dataVer));

        ret.put("ok", Boolean.TRUE);

        return ret;
    }

    public Map<String, Object> stopDataVersion(Long versionId, Long hisEntryID) {
        return callImpl(() -> stopDataVersionImpl(versionId, hisEntryID));
    }

    /**
     * Clears the cache state first, then sets the given entry and its detail rows from "A" to "C".
     */
    private Map<String, Object> stopDataVersionImpl(Long versionId, Long hisEntryID) {
        MMCDataSyncService.releasLock(versionId);

        StringBuilder sql = new StringBuilder();
        Long hisEntryId = hisEntryID;
        sql.setLength(0);
        // The "fsyncstatus = 'A'" condition leaves finished entries untouched, so stopping a
        // completed run changes no rows.
        sql.append("update t_msplan_dv_hisentry set fsyncstatus = 'C' where fsyncstatus = 'A' and fentryid = ")
                .append(hisEntryId);
        DB.execute(mmcRoute, sql.toString());

        sql.setLength(0);
        // Detail rows are matched by the history entry id in fentryid, so only steps of the
        // stopped run are cancelled.
        sql.append("update t_msplan_dv_detail set fhisstatus = 'C' where fhisstatus = 'A' and fentryid = ")
                .append(hisEntryId);
        DB.execute(mmcRoute, sql.toString());

        // clear cache
        BaseDataServiceHelper.clearCache(
                BusinessDataServiceHelper.loadSingle(versionId, "msplan_ds_version"));

        // "ok" is true even when no row matched the given id.
        Map<String, Object> ret = new HashMap<>();
        ret.put("ok", Boolean.TRUE);
        return ret;
    }

    public Map<String, Object> activeMinorDataVersion(Long versionId, int minorVersion) {
        return callImpl(() -> this.activeMinorDataVersionImpl(versionId, minorVersion));
    }

    private Map<String, Object> activeMinorDataVersionImpl(Long versionId, int minorVersion) {
        Map<String, Object> ret = new HashMap<>();
        return ret;
    }

    public Map<String, Object> removeMinorDataVersion(Long versionId, int minorVersion) {
        return callImpl(() -> this.removeMinorDataVersionImpl(versionId, minorVersion));
    }

    private Map<String, Object> removeMinorDataVersionImpl(Long versionId, int minorVersion) {
        Map<String, Object> ret = new HashMap<>();
        return ret;
    }

    public Map<String, Object> queryDataSyncActionStatus(Long versionId) {
        return callImpl(() -> queryDataSyncActionStatusImpl(versionId));
    }

    /**
     * Builds "desc" with the latest entry's status, its detail rows, a percentage and the current
     * step text; "status" is "N" when the version has no history entry.
     */
    private Map<String, Object> queryDataSyncActionStatusImpl(Long versionId) {
        Map<String, Object> ret = new HashMap<>();
        Map<String, Object> desc = new HashMap<>();
        ret.put("desc", desc);

        StringBuilder sql = new StringBuilder();
        // Ordering by start time descending with TOP 1 selects the most recent run.
        sql.append("SELECT TOP 1 fentryid, fsyncstatus FROM t_msplan_dv_hisentry WHERE fid = ").append(versionId);
        sql.append(" ORDER BY fstartdatetime DESC");
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), mmcRoute, sql.toString())) {
            if (ds.hasNext()) {
                sql.setLength(0);
                Row row = ds.next();
                Long hisEntryId = row.getLong("fentryid");
                String syncStatus = row.getString("fsyncstatus");
                desc.put("status", syncStatus);

                sql.append("SELECT fdetailid, fhissettings, fhisentity, fhisstatus, fhisstarttime, fhisfinishtime FROM t_msplan_dv_detail WHERE fentryid = ");
                sql.append(hisEntryId);

                try (DataSet entryDs = DB.queryDataSet(this.getClass().getName(), mmcRoute, sql.toString())) {
                    List<Map<String, Object>> entrys = new ArrayList<>(1);
                    int notFinishCount = 0;
                    while (entryDs.hasNext()) {
                        Map<String, Object> entry = new HashMap<>();
                        Row next = entryDs.next();
                        entry.put("detailid", next.getLong("fdetailid"));
                        entry.put("hissettings", next.getLong("fhissettings"));
                        entry.put("hisentity", next.getString("fhisentity"));
                        String status = next.getString("fhisstatus");
                        entry.put("hisstatus", status);
                        // Detail rows still in "A" count as unfinished; every other status counts
                        // as done in the progress figure.
                        if ("A".equals(status)) {
                            notFinishCount ++;
                        }

                        // Start and finish times are returned as epoch milliseconds and left out
                        // when the column is null.
                        Timestamp start = next.getTimestamp("fhisstarttime");
                        if (start != null) {
                            entry.put("hisstarttime", start.getTime());
                        }
                        Timestamp end = next.getTimestamp("fhisfinishtime");
                        if (end != null) {
                            entry.put("hisfinishtime", end.getTime());
                        }

                        entrys.add(entry);
                    }


                    // The integer remainder goes into the base so a fully finished run reads
                    // exactly 100: with 3 rows, item is 33 and start is 1, so one unfinished row
                    // gives 1 + 2 * 33 = 67 and none gives 100.
                    int allCount = entrys.size();
                    int progress;
                    if (allCount > 0) {
                        int item = 100 / allCount;
                        int start = 100 - item * allCount;
                        progress = start + (allCount - notFinishCount) * item;
                    } else {
                        progress = 0;
                    }

                    desc.put("entrys", entrys);
                    desc.put("progress", progress);
                    // The step text set by refreshStepLogString; it is null once releasLock has
                    // removed it.
                    desc.put("current", cache.get(getExecutionLogKey(versionId)));
                }
            } else {
                desc.put("status", "N");
            }
        }


        ret.put("ok", Boolean.TRUE);
        return ret;
    }

    public Map<String, Object> queryLatestSnapTableName(Long versionId, String dbRouteKey, String tableName) {
        return callImpl(() -> this.queryLatestSnapTableNameImpl(versionId, dbRouteKey, tableName));
    }

    /**
     * Maps a pre-sync "route.table" pair to the table name recorded for the version's latest
     * history entry.
     */
    private Map<String, Object> queryLatestSnapTableNameImpl(Long versionId, String dbRouteKey, String tableName) {
        Map<String, Object> ret = new HashMap<>();
        ret.put("ok", Boolean.TRUE);

        DynamicObject hisEntry = MMCSnapDataVisitor.loadLatestHisEntry(versionId);
        if (hisEntry == null) {
            // With no history entry the map has "ok" true and no "tableName", which callers must
            // handle.
            return ret;
        }

        // The lookup key has the same "route.table" form as fsyncentitytag in
        // t_msplan_dv_syncinfo.
        String key = dbRouteKey + "." + tableName;
        StringBuilder sql = new StringBuilder();
        sql.append("select fsyncentitytag, ftextfield from t_msplan_dv_syncinfo");
        sql.append(" where fentryid = ").append(hisEntry.getLong("id"));
        sql.append(" and fsyncentitytag = ? ");

        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), new DBRoute("scm"), sql.toString(),
                new Object[] { key })) {
            if (ds.hasNext()) {
                ret.put("tableName", ds.next().getString("ftextfield"));

            } else {
                DynamicObject version = (DynamicObject) hisEntry.getParent();
                String msg = String.format("SYNC_TABLE_NOT_FOUND, ver: %s, oldRoute: %s, oldTable: %s", version.getString("number"), dbRouteKey, tableName);
                // A missing mapping is thrown rather than returned; callImpl then reports it with
                // "ec" "99999" and this message in "em".
                throw new KDBizException(msg);
            }


        }
        return ret;
    }

    public Map<String, Object> clearDatas(Long hisEntryId) {
        return callImpl(() -> this.clearDatasImpl(hisEntryId));
    }

    /**
     * Drops every table recorded for one history entry, trying each table's own route first and
     * "scm" second.
     */
    public Map<String, Object> clearDatasImpl(Long hisEntryId) {
        StringBuilder sql = new StringBuilder();
        sql.append("select fsyncentitytag, ftextfield from t_msplan_dv_syncinfo");
        sql.append(" where fentryid = ").append(hisEntryId);

        Set<String> tables = new HashSet<>();
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), new DBRoute("scm"), sql.toString())) {
            while (ds.hasNext()) {
                Row row = ds.next();
                String oldTableName = row.getString("fsyncentitytag");
                String tableName = row.getString("ftextfield");

                // The route key is the part of the tag before its first dot, while the table name
                // comes from ftextfield; e.g. tag "a.t_x" with text "t_y" yields "a.t_y".
                String dbRouteKey = oldTableName.split("\\.")[0];
                tables.add(dbRouteKey + "." + tableName);
            }
        }

        // clear table
        int count = 0;
        // Passes repeat while the previous pass removed at least one table; a pass that drops
        // nothing leaves count equal to the size and ends the loop, so tables that cannot be
        // dropped stop it rather than looping.
        while (tables.isEmpty() == false && count != tables.size()) {
            count = tables.size();

            Iterator<String> iter = tables.iterator();
            while (iter.hasNext()) {
                String next = iter.next();
                String[] splits = next.split("\\.");
                String dbRouteKey = splits[0];
                String tableName = splits[1];
                // A table leaves the set only when its main DROP succeeds; the "_l" drop result
                // does not matter.
                if (dropTable(dbRouteKey, tableName)) {
                    iter.remove();
                } else if (dropTable("scm", tableName)) {
                    iter.remove();
                }
            }
        }

        HashMap<String, Object> ret = new HashMap<>();
        ret.put("ok", Boolean.TRUE);
        return ret;
    }

    public Map<String, Object> batchClearDatas(Long[] hisEntryIds, Long startTime, Long finishTime) {
        return callImpl(() -> this.batchClearDatasImpl(hisEntryIds, startTime, finishTime));
    }

    /**
     * Base in milliseconds that dropTableByTimeSpan subtracts from its bounds; snapshot table
     * names hold a number on the same scale, in seconds from this base.
     */
    private static long TS_20201231 = 1612022400000L;

    /**
     * An id array takes precedence and the time span is then ignored; with neither, nothing is
     * dropped and "ok" is still true.
     */
    public Map<String, Object> batchClearDatasImpl(Long[] hisEntryIds, Long startTime, Long finishTime) {
        if (hisEntryIds != null) {
            logger.warn(String.format("mmc-datasync-batch-table-clear, startTime: %s, finishTime: %s", startTime, finishTime));
            for (Long hisEntryId : hisEntryIds) {
                this.clearDatasImpl(hisEntryId);
            }
        } else if (startTime != null && finishTime != null) {
            dropTableByTimeSpan(startTime, finishTime);
        }

        HashMap<String, Object> ret = new HashMap<>();
        ret.put("ok", Boolean.TRUE);
        return ret;
    }

    /**
     * Finds the route keys used by versions whose history entries started inside the span, lists
     * matching snapshot tables on each route, and drops those whose embedded number falls in
     * range.
     */
    private void dropTableByTimeSpan(Long startTime, Long finishTime) {
        Map<String, Set<String>> dropTables = new HashMap<>();
        // Converts both bounds to seconds from TS_20201231, the scale isNeedDrop compares the name
        // number against; e.g. startTime TS_20201231 + 5000 gives min 5.
        long min = (startTime - TS_20201231) / 1000;
        long max = (finishTime - TS_20201231) / 1000;

        List<QFilter> filters = new ArrayList<>();
        QFilter startFilter = new QFilter("hisentity.startdatetime", ">=", new Date(startTime));
        filters.add(startFilter);
        QFilter endFilter = new QFilter("hisentity.startdatetime", "<=", new Date(finishTime));
        filters.add(endFilter);

        ORM orm = ORM.create();
        Set<String> usedDBRouteKeys = new HashSet<>();
        // Each row is one sync-entity tag under a matching history entry; tags are "route.table",
        // and only the route part is kept.
        try (DataSet ds = orm.queryDataSet(this.getClass().getName(), "msplan_ds_version", "id, hisentity.tblsubentryentity.syncentity", filters.toArray(new QFilter[0]))) {
            while (ds.hasNext()) {
                Row row = ds.next();
                String old = row.getString("hisentity.tblsubentryentity.syncentity");
                if (old == null) {
                    continue;
                }
                String[] parts = old.split("\\.");
                if (parts.length < 2) {
                    continue;
                }

                // A set removes duplicates, so each route is scanned once however many tags it
                // has.
                if (usedDBRouteKeys.contains(parts[0])) {
                    continue;
                }
                usedDBRouteKeys.add(parts[0]);
            }
        }

        String dbRouteKey;
        Iterator<String> iterator = usedDBRouteKeys.iterator();
        while (iterator.hasNext()) {
            dbRouteKey = iterator.next();

            Set<String> tables = dropTables.get(dbRouteKey);
            if (tables == null) {
                dropTables.put(dbRouteKey, tables = new HashSet<>());
            }

            // Both letter cases of the prefix are matched because table name case depends on the
            // database.
            String sql = "SELECT TABLE_NAME FROM KSQL_USERTABLES WHERE TABLE_NAME like 't_mmc_dc_%' or TABLE_NAME LIKE 'T_MMC_DC_%';";
            try (DataSet ds = DB.queryDataSet(this.getClass().getName(), new DBRoute(dbRouteKey), sql)) {
                while (ds.hasNext()) {
                    String tableName = ds.next().getString(0);
                    if (isNeedDrop(tableName, min, max)) {
                        tables.add(tableName);
                    }
                }
            } catch (Throwable e) {
                logger.warn(String.format("mmc-datasync-batch， failed to load table names from KSQL_USERTABLS, dbRouteKey: %s, ", dbRouteKey));

                // Fallback when the route cannot list its own tables: lists matching tables across
                // all schemas through the "scm" route instead.
                sql = "SELECT TABLE_SCHEMA, TABLE_NAME FROM information_schema.tables WHERE TABLE_NAME like 't_mmc_dc_%' or TABLE_NAME LIKE 'T_MMC_DC_%';";
                try (DataSet ds = DB.queryDataSet(this.getClass().getName(), new DBRoute("scm"), sql)) {
                    Row row;
                    while (ds.hasNext()) {
                        row = ds.next();
                        dbRouteKey = row.getString("TABLE_SCHEMA");
                        // The route key is the text after the last underscore of the schema name;
                        // e.g. "x_y_z" gives "z".
                        dbRouteKey = dbRouteKey.substring(dbRouteKey.lastIndexOf('_') + 1);
                        tables = dropTables.get(dbRouteKey);
                        if (tables == null) {
                            dropTables.put(dbRouteKey, tables = new HashSet<>());
                        }

                        String tableName = row.getString("TABLE_NAME");
                        if (isNeedDrop(tableName, min, max)) {
                            tables.add(tableName);
                        }
                    }
                } catch (Throwable ex) {
                    logger.warn("mmc-datasync-batch， failed to load table names from MYSQL sys schema.");
                }
            }
        }

        // For each main table its "_l" companion is dropped too; each DROP fails on its own and is
        // only logged, so one failure does not stop the rest.
        final String dropSql = "DROP TABLE %s;";
        for (Map.Entry<String, Set<String>> entry : dropTables.entrySet()) {
            DBRoute route = new DBRoute(entry.getKey());
            for (String tableName : entry.getValue()) {
                try {
                    DB.execute(route, String.format(dropSql, tableName));
                } catch (Throwable e) {
                    logger.warn(String.format("mmc-datasync-batch, failed to drop table, db: %s, table: %s.", entry.getKey(), tableName), e);
                }

                try {
                    DB.execute(route, String.format(dropSql, tableName + "_l"));
                } catch (Throwable e) {
                    logger.warn(String.format("mmc-datasync-batch, failed to drop multilang table, db: %s, table: %s.", entry.getKey(), tableName), e);
                }
            }
        }
    }

    /**
     * Lowercases the name, strips the "t_mmc_dc_" prefix and parses the digits before the next
     * underscore; e.g. "T_MMC_DC_12345_ab" yields 12345 and is dropped when min <= 12345 <= max.
     */
    private boolean isNeedDrop(String tableName, long min, long max) {
        tableName = tableName.toLowerCase(Locale.ENGLISH);
        if (tableName.startsWith("t_mmc_dc_")) {
            tableName = tableName.substring("t_mmc_dc_".length());
            int idx = tableName.indexOf('_');
            // No later underscore, or one right after the prefix, leaves no number to test, so the
            // table is kept.
            if (idx > 0) {
                tableName = tableName.substring(0, idx);
                try {
                    // Text that is not a number throws here and is caught below, so the table is
                    // kept rather than dropped.
                    long act = Long.parseLong(tableName);
                    if (min <= act && act <= max) {
                        return true;
                    }
                } catch (Throwable e) {
                    // ignored
                }
            }
        }
        return false;
    }

    /**
     * Returns true only when the main table's DROP succeeds; the "_l" table is always attempted
     * and its failure is only logged.
     */
    private boolean dropTable(String dbRouteKey, String tableName) {
        boolean ret = false;
        String sqlTemplate = "DROP TABLE %s;";
        try {
            DB.execute(new DBRoute(dbRouteKey), String.format(sqlTemplate, tableName));
            ret = true;
        } catch (Throwable e) {
            logger.warn(String.format("mmc-datasync, failed to drop table, db: %s, table: %s.", dbRouteKey, tableName), e);
        }

        try {
            DB.execute(new DBRoute(dbRouteKey), String.format(sqlTemplate, tableName + "_l"));
        } catch (Throwable e) {
            logger.warn(String.format("mmc-datasync, failed to drop multilang table, db: %s, table: %s.", dbRouteKey, tableName), e);
        }

        return ret;
    }

    /**
     * Takes the lock when its key is absent; the key is set with no expiry and stays until
     * releasLock.
     */
    public static boolean tryLock(Long versionId) {
        String lockKey = String.valueOf(versionId) + "_lock";
        boolean ret = cache.get(lockKey) == null;
        if (ret) {
            cache.put(lockKey, "1");
        }
        return ret;
    }

    /**
     * Marks the version as running through the hash field "executor", which exist() reads; the
     * whole "<id>" key expires after 43,200 seconds.
     */
    public static void regist(Long versionId) {
        cache.put(String.valueOf(versionId), "executor", "1");
        // 默认12小时超时
        cache.expireAfter(String.valueOf(versionId), 60 * 60 * 12);
    }

    /**
     * Key for the current step text written by refreshStepLogString and read by the status query.
     */
    private static String getExecutionLogKey(Long versionId) {
        return versionId + ".execution";
    }

    /**
     * Removes the lock, the running marker and the step text, so the next tryLock and exist()
     * calls see the version as idle.
     */
    public static void releasLock(Long versionId) {
        String lockKey = String.valueOf(versionId) + "_lock";
        cache.remove(lockKey);
        cache.remove(String.valueOf(versionId));

        cache.remove(getExecutionLogKey(versionId));
    }

    /**
     * True only while the "executor" field holds "1", i.e. after regist and before releasLock or
     * the expiry.
     */
    public static boolean exist(Long versionId) {
        String val = (String) cache.get(String.valueOf(versionId), "executor");
        return "1".equals(val);
    }

    /**
     * Overwrites the step text shown as "current" by queryDataSyncActionStatus; this key has no
     * expiry set here.
     */
    public static void refreshStepLogString(Long versionId, String text) {
        cache.put(getExecutionLogKey(versionId), text);
    }

    /**
     * Stops the version's most recent run without the caller naming its history entry.
     */
    public Map<String, Object> stopDataVersion(Long versionId) {
        return callImpl(() -> this.stopDataVersionImpl(versionId));
    }

    /**
     * Same steps as the two-argument stop, except that the entry is found as the latest by start
     * time; with no history entry only the cache state is cleared.
     */
    private Map<String, Object> stopDataVersionImpl(Long versionId) {
        MMCDataSyncService.releasLock(versionId);

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT TOP 1 fentryid FROM t_msplan_dv_hisentry where fid = ").append(versionId);
        sql.append(" ORDER BY fstartdatetime DESC");

        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), mmcRoute, sql.toString())) {
            if (ds.hasNext()) {
                Row row = ds.next();
                Long hisEntryId = row.getLong("fentryid");

                sql.setLength(0);
                // Only rows still in "A" move to "C", so a finished latest run keeps its status.
                sql.append("update t_msplan_dv_hisentry set fsyncstatus = 'C' where fsyncstatus = 'A' and fentryid = ")
                        .append(hisEntryId);
                DB.execute(mmcRoute, sql.toString());

                sql.setLength(0);
                sql.append("update t_msplan_dv_detail set fhisstatus = 'C' where fhisstatus = 'A' and fentryid = ")
                        .append(hisEntryId);
                DB.execute(mmcRoute, sql.toString());
            }
        }

        // clear cache
        BaseDataServiceHelper.clearCache(
                BusinessDataServiceHelper.loadSingle(versionId, "msplan_ds_version"));

        Map<String, Object> ret = new HashMap<>();
        ret.put("ok", Boolean.TRUE);
        return ret;
    }
}
