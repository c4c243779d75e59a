/*
 * Shows the synced snapshot data of one data version and sync setting as a report, with its
 * columns taken from the stored column list of the matching history entry. query finds the
 * version's active history entry and picks the detail row for the chosen setting. It resolves that
 * row's columns against entity metadata and hands them to doQuery, whose result sortAndFilter then
 * narrows and orders. doQuery sets rowMeta, and getColumns turns it into text columns and saves a
 * map from underscore names to field names in the page cache keyed by pageCacheId. replaceColName
 * reads that map back to rewrite header filters and sort keys, so query must precede getColumns
 * and the cache reads.
 */
package kd.mpscmm.msplan.datasync.report.query;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.mservice.service.datasync.MMCSnapDataVisitor;

import org.apache.log4j.Logger;

public class SyncDataListQueryPlugin extends AbstractReportListDataPlugin {
    private static Logger logger = Logger.getLogger(SyncDataListQueryPlugin.class);

    /**
     * Snapshot rows are fetched with the newest id first, before any user sort is applied.
     */
    protected static final String orderBys = "id desc";
    /**
     * Set only by doQuery; it stays null when query returns the empty set, so getColumns then adds
     * no columns.
     */
    protected RowMeta rowMeta;
    protected String instId;
    protected DataSetBuilder builder = Algo.create(SyncDataListQueryPlugin.class.getName()).createDataSetBuilder(new RowMeta(new Field[]{}));
    /**
     * A single set with no fields and no rows, built at construction and returned on every path
     * that finds no data.
     */
    protected DataSet empty = builder.build();
    /**
     * Taken from the _pageCacheId custom parameter on each query; it keys the page cache used by
     * getColumns and getColMap.
     */
    protected String pageCacheId;
    private static final String CACHE_COL_MAP = "colNameMap";
    /**
     * Filled lazily from the page cache by getColMap and then reused for the life of the instance.
     */
    private Map<String, String> colMap;

    @Override
    public DataSet query(ReportQueryParam queryParam, Object o) throws Throwable {
        pageCacheId = (String) queryParam.getCustomParam().get("_pageCacheId");
        FilterInfo filter = queryParam.getFilter();
        Long versionId = filter.getLong("dataversion");
        Long id = filter.getLong("syncsettings");
        // Only the setting's material field is needed, to filter the snapshot by the chosen
        // materials.
        DynamicObject selectedSettings = QueryServiceHelper.queryOne("msplan_ds_settings", "id, materialfield", new QFilter[]{new QFilter("id", "=", id)});

        // Loads the version with its active (status A) history entries; only the first returned
        // row is used.
        try (DataSet hisDs = ORM.create().queryDataSet(this.getClass().getName(), "msplan_ds_version"
                , "id, hisentity.id, hisentity.activestatus", new QFilter[]{new QFilter("id", "=", versionId), new QFilter("hisentity.activestatus", "=", "A")})) {
            if (hisDs.hasNext()) {
                Row row = hisDs.next();
                Long entryId = row.getLong("hisentity.id");
                // Reads the detail rows of that history entry from the scm route; each row names a
                // setting, an entity and a JSON list of column paths.
                try (DataSet syncEntrys = DB.queryDataSet(this.getClass().getName(), new DBRoute("scm"), "select fhissettings, fhisentity, fhisfilter_tag, fhiscols_tag, fhisstatus from t_msplan_dv_detail where fentryid = " + entryId)) {
                    QFilter[] filters = null;
                    DynamicObjectCollection selectedMaterials = filter.getDynamicObjectCollection("materials");
                    String materialField = selectedSettings.getString("materialfield");
                    List<String> selectedFields = new ArrayList<>();
                    HashSet<String> addedCols = new HashSet<>();
                    // A material filter applies only when the setting has a material field and at
                    // least one material is chosen; that field is then placed first in the column
                    // list and marked as added, so the stored list cannot repeat it.
                    if (!StringUtils.isEmpty(materialField) && selectedMaterials != null && selectedMaterials.size() > 0) {
                        HashSet<Long> ids = new HashSet<>();
                        for (DynamicObject m : selectedMaterials) {
                            ids.add(m.getLong("id"));
                        }
                        QFilter materialFilter = new QFilter(materialField, "in", ids);
                        filters = new QFilter[]{materialFilter};
                        selectedFields.add(materialField);
                        addedCols.add(materialField);
                    }
                    while (syncEntrys.hasNext()) {
                        row = syncEntrys.next();
                        // Only the first detail row for the chosen setting is used, because query
                        // returns from inside the loop.
                        if (id.equals(row.getLong("fhissettings"))) {
                            String etStr = row.getString("fhisentity");
                            String colStr = row.getString("fhiscols_tag");
                            List<String> cols = JSON.parseArray(colStr, String.class);
                            MainEntityType type = MetadataServiceHelper.getDataEntityType(etStr);
                            for (String col : cols) {
                                // Duplicate paths are skipped, and paths that do not resolve to a
                                // property with an alias are dropped, so only resolvable columns
                                // reach doQuery.
                                if (addedCols.contains(col)) {
                                    continue;
                                }
                                addedCols.add(col);
                                String[] tags = col.split("\\.");
                                DynamicProperty prop = getLeafProp(type, tags, 0);
                                if (prop == null || StringUtils.isEmpty(prop.getAlias())) {
                                    continue;
                                }
                                selectedFields.add(col);
                            }
                            logger.warn(String.format("mmc-datasync-match-sync-hisentry, vid: %s, sid: %s, fields: %s", versionId, id, colStr));
                            return sortAndFilter(queryParam, doQuery(versionId, etStr, selectedFields, filters));
                        }
                    }
                    logger.warn(String.format("mmc-datasync-no-match-sync-entity, vid: %s, sid: %s", versionId, id));
                }
            } else {
                logger.warn(String.format("mmc-datasync-no-match-sync-hisentry, vid: %s", versionId));
            }
        }
        return empty;
    }

    /**
     * Follows a dotted path through the entity metadata and returns the last property. A leading
     * tag equal to the current type's name is skipped, so a path that holds only that name yields
     * null. A complex property without an alias, or a collection whose item type has none, also
     * yields null. A plain property met before the last tag is returned as is, and the remaining
     * tags are ignored.
     */
    private DynamicProperty getLeafProp(IDataEntityType rootType, String[] tags, int idx) {
        if (!(rootType instanceof DynamicObjectType)) {
            return null;
        }
        if (rootType.getName().equals(tags[idx])) {
            idx++;
        }
        if (idx == tags.length) {
            return null;
        }
        DynamicProperty prop = ((DynamicObjectType) rootType).getProperty(tags[idx]);
        if (prop == null) {
            return null;
        }
        if (idx == tags.length - 1) {
            return prop;
        }

        IDataEntityType subType = null;
        if (prop instanceof DynamicComplexProperty) {
            DynamicComplexProperty dcp = (DynamicComplexProperty) prop;
            if (StringUtils.isEmpty(dcp.getAlias())) {
                return null;
            }
            subType = dcp.getComplexType();
        } else if (prop instanceof DynamicCollectionProperty) {
            DynamicCollectionProperty dcp = (DynamicCollectionProperty) prop;
            subType = dcp.getItemType();
            if (StringUtils.isEmpty(subType.getAlias())) {
                return null;
            }
        }
        if (subType == null) {
            return prop;
        }
        // E.g. with root type order and tags order, entry, qty: idx moves to 1, entry is a
        // collection whose item type has an alias, and the call recurses at idx 2 and returns qty.
        return getLeafProp(subType, tags, ++idx);
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> reportColumns) throws Throwable {
        if (reportColumns == null) {
            reportColumns = new ArrayList<>();
        }
        if (rowMeta == null) {
            return reportColumns;
        }
        // This local map hides the colMap field and is written only to the page cache; it maps
        // each name with dots turned to underscores back to the field name, e.g. entry_qty to
        // entry.qty.
        Map<String, String> colMap = new HashMap<>(rowMeta.getFieldCount());
        int len = rowMeta.getFieldCount();
        for (int i = 0; i < len; i++) {
            Field field = rowMeta.getField(i);
            ReportColumn endRpt = new ReportColumn();
            String name = field.getName();
            endRpt.setCaption(new LocaleString(name));
            endRpt.setFieldKey(name);
            endRpt.setZeroShow(true);
            endRpt.setFieldType("text");
            endRpt.setScale(10);
            reportColumns.add(endRpt);
            colMap.put(name.replace('.', '_'), name);
        }
        PageCache pageCache = new PageCache(pageCacheId);

        // 序列化map
        String colMapStr = SerializationUtils.serializeToBase64(colMap);

        // The map is serialized to Base64 so it can be kept as a string value under colNameMap.
        pageCache.put(CACHE_COL_MAP, colMapStr);
        return reportColumns;
    }


    protected DataSet doQuery(Long versionId, String etStr, List<String> selectFields, QFilter[] filters) {
        // Removes every occurrence of the entity name plus a dot from each path, e.g. with etStr
        // order, order.billno becomes billno; the list must hold at least one field because its
        // first item seeds the select text.
        selectFields = selectFields.stream().map(x -> x.replace(etStr + ".", "")).collect(Collectors.toList());
        StringBuilder sb = new StringBuilder(selectFields.get(0));
        for (int i = 1; i < selectFields.size(); i++) {
            sb.append(", ").append(selectFields.get(i));
        }
        // 没有历史版本时返回空数据集
        DynamicObject latestVersion = MMCSnapDataVisitor.loadLatestHisEntry(versionId);
        if (latestVersion == null) {
            return empty;
        }

        // Reads the snapshot of that version and entity with the material filters, ordered by id
        // descending.
        DataSet ds = new MMCSnapDataVisitor().localFastDataVisit(versionId, null, etStr, sb.toString(), filters, orderBys);

        sb.setLength(0);
        // Each field is cast to String under its own name, e.g. Cast(billno as String) as billno,
        // so every column shares one type before getColumns labels it as text.
        sb.append("Cast(").append(selectFields.get(0)).append(" as String) as ").append(selectFields.get(0));
        for (int i = 1; i < selectFields.size(); i++) {
            sb.append(", ").append("Cast(").append(selectFields.get(i)).append(" as String) as ").append(selectFields.get(i));
        }

        ds = ds.select(sb.toString());
        rowMeta = ds.getRowMeta();
        return ds;
    }

    protected DataSet sortAndFilter(ReportQueryParam queryParam, DataSet dataSet) {
        // Header filters are applied one after another, so they combine as AND; then the sort info
        // is applied as a single orderBy key, and both have their leading column name rewritten
        // through the cached map first.
        if (queryParam.getFilter().getHeadFilters() != null && !queryParam.getFilter().getHeadFilters().isEmpty()) {
            for (QFilter qf : queryParam.getFilter().getHeadFilters()) {
                String ft = qf.toString();
                // Any occurrence of the text null '' in the filter string is shortened to null
                // before use.
                if (ft.contains("null ''")) {
                    ft = ft.replace("null ''", "null");
                }
                ft = replaceColName(ft);
                dataSet = dataSet.filter(ft);
            }
        }

        String sortInfo = queryParam.getSortInfo();
        if (sortInfo != null) {
            sortInfo = replaceColName(sortInfo);
            dataSet = dataSet.orderBy(new String[]{sortInfo});
        }
        return dataSet;
    }

    /**
     * Only the first space-separated token is mapped, e.g. entry_qty desc becomes entry.qty desc;
     * with no cached map the text comes back unchanged, and a token missing from the map becomes
     * the text null.
     */
    private String replaceColName(String filterColName) {
        Map<String, String> colMap = getColMap();
        if (colMap == null) {
            return filterColName;
        }
        String[] split = filterColName.split(" ");
        split[0] = colMap.get(split[0]);
        filterColName = String.join(" ", split);
        return filterColName;
    }

    /**
     * Returns the instance copy if present, otherwise deserializes the map that getColumns stored
     * under colNameMap in this page's cache; it returns null when no map has been stored for the
     * page.
     */
    private Map<String, String> getColMap() {
        if (colMap != null) {
            return colMap;
        }
        PageCache pageCache = new PageCache(pageCacheId);
        String colMapStr = pageCache.get(CACHE_COL_MAP);
        if (colMapStr == null) {
            return null;
        }
        colMap = (Map<String, String>) SerializationUtils.deSerializeFromBase64(colMapStr);
        return colMap;
    }
}
