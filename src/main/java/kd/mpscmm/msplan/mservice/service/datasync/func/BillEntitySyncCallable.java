/*
 * Sync job for one bill entity that, besides the copying done by its base class, gathers the
 * basedata ids referenced by the copied rows. For each new table it finds the matching entity or
 * entry, reads the distinct values of each basedata column and adds them to a set per referenced
 * basedata type. The result is created around that same relations map.
 */
package kd.mpscmm.msplan.mservice.service.datasync.func;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msplan.mservice.service.datasync.model.DataSyncCallableResult;

/**
 * 单据同步作业: 复制单据数据, 并收集已复制数据引用的基础资料
 */
public class BillEntitySyncCallable extends AbstractEntitySyncCallable<BillEntityType, DataSyncCallableResult> {

    /**
     * 关联的基础资料 <> 引用的数据ID
     */
    private final Map<BasedataEntityType, Set<Object>> relations = new HashMap<>();

    public BillEntitySyncCallable(BillEntityType bt, DynamicObject newHisEntry, FilterCondition[] filters,
            AtomicInteger offset) {
        super(bt, newHisEntry, filters, offset);
    }

    @Override
    protected DataSyncCallableResult createEmptyResult() {
        // Passes the map that collectBasedataIds fills, so the result carries whatever ids have
        // been collected into it.
        return new DataSyncCallableResult(relations);
    }

    /**
     * 读取新表中各基础资料字段的取值
     */
    @Override
    protected void collectBasedataIds(DBRoute dbRoute, String tableName, DbMetadataTable table, boolean isSplitTable) {
        // Matches the table name to the entity or entry alias, ignoring case; tables that match
        // neither are skipped.
        DynamicObjectType type = findType(this.bt, table.getName());
        if (type == null) {
            return;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof BasedataProp)) {
                continue;
            }
            MainEntityType refType = MetadataServiceHelper.getDataEntityType(((BasedataProp) p).getBaseEntityId());
            // Only references to basedata entities are collected; other referenced types are
            // skipped.
            if (!(refType instanceof BasedataEntityType)) {
                continue;
            }
            // The set is created before any query, so a referenced type can appear with no ids;
            // ids from several fields or tables pointing at the same type share one set.
            Set<Object> ids = relations.computeIfAbsent((BasedataEntityType) refType, k -> new HashSet<>());
            // Distinct values of the field's column in the newly written table.
            String sql = "select distinct " + p.getAlias() + " from " + tableName;
            // The DataSet is closed after each field's query.
            try (DataSet ds = DB.queryDataSet(getClass().getName(), dbRoute, sql)) {
                while (ds.hasNext()) {
                    Object id = ds.next().get(0);
                    // Null, empty string and numeric zero, such as 0L or an Integer 0, are treated
                    // as no reference and not collected.
                    if (id != null && !"".equals(id) && !(id instanceof Number && ((Number) id).longValue() == 0L)) {
                        ids.add(id);
                    }
                }
            }
        }
    }

    /**
     * 按表名查找实体或分录
     */
    private static DynamicObjectType findType(DynamicObjectType type, String tableName) {
        // Depth-first over the entity and its nested entry collections; returns null when no alias
        // matches.
        if (tableName.equalsIgnoreCase(type.getAlias())) {
            return type;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectType found = findType(((DynamicCollectionProperty) p).getItemType(), tableName);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
