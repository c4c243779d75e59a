package kd.mpscmm.msplan.mservice.service.datasync.model;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;

/**
 * Result of one entity sync task: the copied tables ("dbKey.oldTable" -> new table), the rows copied
 * per new table, the base data the copied rows refer to, and the error that stopped the task.
 */
public interface ICallableResult {

    DynamicObject getHisEntry();

    void setHisEntry(DynamicObject hisEntry);

    Map<String, String> getTableNames();

    void setTableNames(Map<String, String> tableNames);

    Map<String, Integer> getRowCounts();

    void setRowCounts(Map<String, Integer> rowCounts);

    Throwable getError();

    void setError(Throwable error);

    /**
     * There is no setter, so relations are only added through the map this returns.
     */
    Map<BasedataEntityType, Set<Object>> getRelations();
}
