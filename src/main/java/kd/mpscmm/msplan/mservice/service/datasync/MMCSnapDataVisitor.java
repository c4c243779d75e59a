/*
 * Reads entity data from the snapshot tables written by a data version sync. It picks a sync
 * history entry, maps each synced table to its snapshot table, turns the requested fields plus
 * every field used by filters and ordering into one SELECT over the main table t0 with LEFT JOINs
 * for each needed entry, and runs it without a WHERE clause. Filtering, ordering and the final
 * renaming to the requested aliases are then done on the returned DataSet.
 */
package kd.mpscmm.msplan.mservice.service.datasync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.mservice.service.datasync.utils.MMFilterUtil;

/**
 * 快照数据访问: 从同步记录的快照表读取实体数据. 字段为实体及分录的字段(基础资料字段取其ID),
 * 过滤与排序在读取后的数据集上进行.
 */
public class MMCSnapDataVisitor {

    private static final Log logger = LogFactory.getLog(MMCSnapDataVisitor.class);

    /**
     * 最近一次同步成功的记录, 没有时返回 null
     *
     * @param versionId 数据版本
     * @return hisEntry
     */
    public static DynamicObject loadLatestHisEntry(Long versionId) {
        DynamicObject dataVer = BusinessDataServiceHelper.loadSingle(versionId, "msplan_ds_version");
        if (dataVer == null) {
            return null;
        }
        // Sorts a copy, so the entity's own collection keeps its order.
        List<DynamicObject> hisEntrys = new ArrayList<>(dataVer.getDynamicObjectCollection("hisentity"));
        hisEntrys.sort(new DataVersionSyncHisEntrySorter());
        for (DynamicObject hisEntry : hisEntrys) {
            // After sorting, the first entry with status "S" is the most recently started
            // successful sync.
            if ("S".equals(hisEntry.getString("syncstatus"))) {
                return hisEntry;
            }
        }
        return null;
    }

    private static DynamicObject loadHisEntry(Long versionId, Long hisEntryId) {
        DynamicObject dataVer = BusinessDataServiceHelper.loadSingle(versionId, "msplan_ds_version");
        if (dataVer != null) {
            for (DynamicObject hisEntry : dataVer.getDynamicObjectCollection("hisentity")) {
                // Long.equals with the autoboxed row id; a null hisEntryId is never passed here.
                if (hisEntryId.equals(hisEntry.getLong("id"))) {
                    return hisEntry;
                }
            }
        }
        return null;
    }

    /**
     * 读取快照数据
     *
     * @param versionId 数据版本
     * @param hisEntryId 同步记录, 为空时取最近一次同步成功的记录
     * @param metaKey 实体标识
     * @param selectFields 字段, 如 "billno, billentry.qty as qty"
     * @param filters 过滤条件
     * @param orderBys 排序, 如 "id desc"
     * @return 数据集
     */
    public DataSet localFastDataVisit(Long versionId, Long hisEntryId, String metaKey, String selectFields,
            QFilter[] filters, String orderBys) {
        DynamicObject hisEntry = hisEntryId == null ? loadLatestHisEntry(versionId) : loadHisEntry(versionId, hisEntryId);
        if (hisEntry == null) {
            // Both a missing version and a missing history entry end here.
            throw new KDBizException(String.format("SYNC_HISENTRY_NOT_FOUND, ver: %s, his: %s", versionId, hisEntryId));
        }
        Map<String, String> snapTables = new HashMap<>();
        for (DynamicObject row : hisEntry.getDynamicObjectCollection("tblsubentryentity")) {
            // Lookups later use "dbKey.tableAlias", so syncentity values are keyed in that form.
            snapTables.put(row.getString("syncentity"), row.getString("tablename"));
        }
        MainEntityType type = MetadataServiceHelper.getDataEntityType(metaKey);

        // 查询字段: 选择的字段, 及过滤、排序用到的字段
        Map<String, String> selects = new LinkedHashMap<>();
        for (String item : selectFields.split(",")) {
            // Alias split is case-insensitive: "billentry.qty as qty" maps key "qty" to path
            // "billentry.qty", and "billno" maps "billno" to itself.
            String[] parts = item.trim().split("(?i)\\s+as\\s+");
            // A leading "metaKey." is dropped, so "pm_x.billno" becomes "billno" when metaKey is
            // "pm_x".
            String path = trimEntity(metaKey, parts[0].trim());
            selects.put(parts.length > 1 ? parts[1].trim() : path, path);
        }
        // Insertion ordered and deduplicated, so a field both selected and filtered is queried
        // once.
        Set<String> paths = new LinkedHashSet<>(selects.values());
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            collectPaths(metaKey, filter, paths);
        }
        if (!StringUtils.isEmpty(orderBys)) {
            for (String order : orderBys.split(",")) {
                // Only the field of an order item is queried; "id desc" adds "id".
                paths.add(trimEntity(metaKey, order.trim().split("\\s+")[0]));
            }
        }

        // 主表关联所需的分录表
        String dbKey = type.getDBRouteKey();
        Map<DynamicObjectType, String> aliases = new LinkedHashMap<>();
        StringBuilder cols = new StringBuilder();
        // The main entity's snapshot table is always t0 and registered as its own alias so join
        // stops there.
        StringBuilder from = new StringBuilder(" FROM ").append(snapTable(snapTables, dbKey, type)).append(" t0");
        aliases.put(type, "t0");
        for (String path : paths) {
            String[] col = resolve(type, path);
            DynamicObjectType owner = ownerOf(type, col[0]);
            String alias = join(snapTables, dbKey, owner, aliases, from);
            // Each column is aliased by its path, so DataSet field names match the paths that
            // filters, ordering and the final select use.
            cols.append(cols.length() == 0 ? "SELECT " : ", ").append(alias).append('.').append(col[1])
                    .append(" AS `").append(path).append('`');
        }
        // The query has no WHERE, so the whole joined snapshot is read before the filters below
        // apply.
        DataSet ds = DB.queryDataSet(getClass().getName(), new DBRoute(dbKey), cols.toString() + from);
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                // trimFilter rewrites the caller's QFilter objects in place before converting them
                // to a string.
                ds = ds.filter(MMFilterUtil.qfilter2String(new StringBuilder(), trimFilter(metaKey, filter)).toString());
            }
        }
        if (!StringUtils.isEmpty(orderBys)) {
            String[] orders = orderBys.split(",");
            for (int i = 0; i < orders.length; i++) {
                orders[i] = trimEntity(metaKey, orders[i].trim());
            }
            // Order items keep their direction, e.g. "id desc".
            ds = ds.orderBy(orders);
        }
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> select : selects.entrySet()) {
            result.append(result.length() == 0 ? "" : ", ").append(select.getValue());
            // The final select restores the requested names: path "billentry.qty" is selected as
            // "qty".
            if (!select.getKey().equals(select.getValue())) {
                result.append(" as ").append(select.getKey());
            }
        }
        logger.info(String.format("mmc-datasync-snap-visit, ver: %s, his: %s, entity: %s", versionId,
                hisEntry.getLong("id"), metaKey));
        return ds.select(result.toString());
    }

    private static String trimEntity(String metaKey, String path) {
        return path.startsWith(metaKey + ".") ? path.substring(metaKey.length() + 1) : path;
    }

    private static QFilter trimFilter(String metaKey, QFilter filter) {
        // Mutates the given filter and each nested filter rather than a copy.
        filter.__setProperty(trimEntity(metaKey, filter.getProperty()));
        for (QFilter.QFilterNest nest : filter.getNests(true)) {
            nest.getFilter().__setProperty(trimEntity(metaKey, nest.getFilter().getProperty()));
        }
        return filter;
    }

    /**
     * Adds the field of the filter and of each nested filter to the queried paths.
     */
    private static void collectPaths(String metaKey, QFilter filter, Set<String> paths) {
        if (filter == null) {
            return;
        }
        List<QFilter> all = new ArrayList<>();
        all.add(filter);
        for (QFilter.QFilterNest nest : filter.getNests(true)) {
            all.add(nest.getFilter());
        }
        for (QFilter f : all) {
            // 表达式条件(如 1 = 1)不涉及字段
            if (!f.isExpressValue()) {
                paths.add(trimEntity(metaKey, f.getProperty()));
            }
        }
    }

    /**
     * 字段所在实体(或分录)名及其列名
     */
    private static String[] resolve(MainEntityType type, String path) {
        // Splits at the last dot: "billentry.qty" gives owner "billentry" and name "qty"; "billno"
        // has the main entity as owner.
        int dot = path.lastIndexOf('.');
        String owner = dot > 0 ? path.substring(0, dot) : type.getName();
        String name = dot > 0 ? path.substring(dot + 1) : path;
        DynamicObjectType ownerType = ownerOf(type, owner);
        // "id" on a known entity or entry resolves to its primary key column.
        if (ownerType != null && "id".equalsIgnoreCase(name)) {
            return new String[] { owner, ownerType.getPrimaryKey().getAlias() };
        }
        IDataEntityProperty prop = type.findProperty(path);
        // Collection properties and properties without a column alias have no column in the
        // snapshot, so they are rejected.
        if (prop == null || prop instanceof DynamicCollectionProperty || StringUtils.isEmpty(prop.getAlias())) {
            throw new KDBizException(String.format("SYNC_FIELD_NOT_FOUND, entity: %s, field: %s", type.getName(), path));
        }
        // Returns the name of the entity or entry that declares the property, used to pick the
        // table to join.
        return new String[] { prop.getParent().getName(), prop.getAlias() };
    }

    /**
     * Depth-first search of the entity and its nested entry collections by name; null when no
     * match.
     */
    private static DynamicObjectType ownerOf(DynamicObjectType type, String name) {
        if (type.getName().equals(name)) {
            return type;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectType found = ownerOf(((DynamicCollectionProperty) p).getItemType(), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * 关联分录的快照表(连同其上级), 返回其别名
     */
    private static String join(Map<String, String> snapTables, String dbKey, DynamicObjectType type,
            Map<DynamicObjectType, String> aliases, StringBuilder from) {
        // Memoised: each entity or entry is joined once and shares its alias across all fields.
        String alias = aliases.get(type);
        if (alias != null) {
            return alias;
        }
        IDataEntityType parentType = type.getParent();
        // Recursion joins the parent first and ends at the main type, already mapped to t0.
        String parentAlias = join(snapTables, dbKey, (DynamicObjectType) parentType, aliases, from);
        // Aliases are numbered in order of first need: t1, t2 and so on.
        alias = "t" + aliases.size();
        aliases.put(type, alias);
        String parentPk = parentType.getPrimaryKey().getAlias();
        // The child table is joined on the parent's primary key column name on both sides, e.g. "
        // LEFT JOIN s1 t1 ON t1.fid = t0.fid".
        from.append(" LEFT JOIN ").append(snapTable(snapTables, dbKey, type)).append(' ').append(alias).append(" ON ")
                .append(alias).append('.').append(parentPk).append(" = ").append(parentAlias).append('.').append(parentPk);
        return alias;
    }

    private static String snapTable(Map<String, String> snapTables, String dbKey, DynamicObjectType type) {
        // Missing or empty table names fail rather than produce SQL with no table.
        String tableName = snapTables.get(dbKey + "." + type.getAlias());
        if (StringUtils.isEmpty(tableName)) {
            throw new KDBizException(String.format("SYNC_TABLE_NOT_FOUND, route: %s, table: %s", dbKey, type.getAlias()));
        }
        return tableName;
    }
}
