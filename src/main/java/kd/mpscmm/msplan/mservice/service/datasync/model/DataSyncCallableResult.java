/*
 * Mutable result of one sync task. The history entry, table mapping, row counts and error stay
 * null until set. The relations map is fixed at construction and filled in place through
 * getRelations.
 */
package kd.mpscmm.msplan.mservice.service.datasync.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;

/**
 * 数据同步任务执行结果
 */
public class DataSyncCallableResult implements ICallableResult {

    private DynamicObject hisEntry;

    private Map<String, String> tableNames;

    private Map<String, Integer> rowCounts;

    private Throwable error;

    private final Map<BasedataEntityType, Set<Object>> relations;

    public DataSyncCallableResult() {
        // Starts with its own empty relations map.
        this(new HashMap<>());
    }

    /**
     * Keeps the given map itself, so results built on one map add their relations to the same
     * collection.
     */
    public DataSyncCallableResult(Map<BasedataEntityType, Set<Object>> relations) {
        this.relations = relations;
    }

    @Override
    public DynamicObject getHisEntry() {
        return hisEntry;
    }

    @Override
    public void setHisEntry(DynamicObject hisEntry) {
        this.hisEntry = hisEntry;
    }

    @Override
    public Map<String, String> getTableNames() {
        return tableNames;
    }

    @Override
    public void setTableNames(Map<String, String> tableNames) {
        this.tableNames = tableNames;
    }

    @Override
    public Map<String, Integer> getRowCounts() {
        return rowCounts;
    }

    @Override
    public void setRowCounts(Map<String, Integer> rowCounts) {
        this.rowCounts = rowCounts;
    }

    @Override
    public Throwable getError() {
        return error;
    }

    @Override
    public void setError(Throwable error) {
        this.error = error;
    }

    @Override
    public Map<BasedataEntityType, Set<Object>> getRelations() {
        return relations;
    }
}
