/*
 * Sync job for one basedata entity; it builds an empty result with no relations and, at
 * construction, seeds the inherited table name map with the tables this sync has already created
 * so they are reused.
 */
package kd.mpscmm.msplan.mservice.service.datasync.func;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.mservice.service.datasync.model.DataSyncCallableResult;

/**
 * 基础资料同步作业
 */
public class BasedataEntitySyncCallable extends AbstractEntitySyncCallable<BasedataEntityType, DataSyncCallableResult> {

    /**
     * @param creates 本次同步已创建的数据表(实体表标识 <> 数据表记录), 已创建的表直接复用, 不再重复创建
     */
    public BasedataEntitySyncCallable(BasedataEntityType bt, DynamicObject newHisEntry, FilterCondition[] filters,
            AtomicInteger offset, Map<String, DynamicObject> creates) {
        super(bt, newHisEntry, filters, offset);
        // Entries whose record has an empty table name are skipped; others are copied under the
        // same key.
        for (Map.Entry<String, DynamicObject> entry : creates.entrySet()) {
            String tableName = entry.getValue().getString("tablename");
            if (!StringUtils.isEmpty(tableName)) {
                this.tableNames.put(entry.getKey(), tableName);
            }
        }
    }

    @Override
    protected DataSyncCallableResult createEmptyResult() {
        return new DataSyncCallableResult();
    }
}
