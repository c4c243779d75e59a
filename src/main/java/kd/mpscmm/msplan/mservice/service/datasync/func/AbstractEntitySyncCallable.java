/*
 * Copies the rows of one main entity's tables into newly created copies, running as a Callable on
 * a worker thread. call() first runs createTmpTables, which gives every entity table in the loaded
 * runtime metadata a generated name, creates those tables and widens their columns where the
 * source column is larger. doDataSync then copies the data: header and extension tables in batches
 * of filtered main ids, then sub-entry tables by their parent keys. Per-table row counts build up
 * in rowCounts and feed progress messages. Failures are stored in error and returned in the result
 * rather than thrown, and subclasses supply that result and may collect basedata ids after each
 * table.
 */
package kd.mpscmm.msplan.mservice.service.datasync.func;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.database.DataEntityTypeMap;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataColumnCollection;
import kd.bos.dataentity.metadata.database.DbMetadataDatabase;
import kd.bos.dataentity.metadata.database.DbMetadataRelation;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.metadata.database.DbMetadataTableCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.datasource.DBConfig;
import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.SplitTable;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.mservice.service.datasync.MMCDataSyncService;
import kd.mpscmm.msplan.mservice.service.datasync.model.ICallableResult;
import kd.mpscmm.msplan.mservice.service.datasync.utils.MMFilterUtil;
import kd.mpscmm.msplan.mservice.service.datasync.utils.MetaTableUtil;

@SuppressWarnings("unchecked")
public abstract class AbstractEntitySyncCallable<P extends MainEntityType, V extends ICallableResult> implements Callable<V> {

    private static Log logger = LogFactory.getLog(AbstractEntitySyncCallable.class);
    /**
     * Subtracted from the history entry's start time in the constructor, so that the seconds value
     * in generated table names stays smaller.
     */
    private static long TS_20201231 = 1612022400000L;
    /**
     * Number of ids bound in one IN-list; the placeholder string in doDataSync is built with this
     * many question marks.
     */
    private static final int DEFAULT_BATCH = 5000;
    /**
     * Captured on the constructing thread so that call() can restore it on a pool thread that has
     * no request context.
     */
    protected RequestContext rc = RequestContext.get();
    protected ORM orm = ORM.create();
    /**
     * Main entity type whose existing tables are the copy source; its route key and name drive
     * both queries and progress messages.
     */
    protected P bt;
    /**
     * History entry; its startdatetime seeds ts, and its parent's id is the version checked for
     * cancellation after each table copy.
     */
    protected DynamicObject newHisEntry;
    /**
     * Conditions combined with OR into an in-memory filter on main ids; a null element discards
     * the filter built so far, so every row is copied.
     */
    protected FilterCondition[] filters;
    /**
     * Counter shared between callables; it is the lock in createTmpTables and supplies the numeric
     * suffix of each generated table name, so names from different callables never collide.
     */
    protected AtomicInteger offset;
    /**
     * Seconds value embedded in generated table names; see the constructor.
     */
    protected long ts;
    /**
     * First failure seen; createTmpTables sets it, doDataSync returns at once when it is set, and
     * call() copies it into the result.
     */
    protected Throwable error;
    /**
     * Consulted by createTmpTables before generating a name; a value stored under "dbKey.table"
     * makes that table reuse the given name.
     */
    protected Map<String, String> tableNames;
    protected Map<String, Set<Object>> parentIds = new HashMap<>();
    /**
     * Runtime metadata whose entity table names createTmpTables overwrites; doDataSync builds the
     * target type from it, so createTmpTables must run first.
     */
    protected EntityMetadata entityMetadata;
    // tblName, rowCount
    protected Map<String, Integer> rowCounts = new HashMap<>();

    /**
     * Example: a start time of 1612022460000 ms gives (1612022460000 - 1612022400000) / 1000 = 60,
     * so tables are named t_mmc_dc_60_<n>.
     */
    protected AbstractEntitySyncCallable(P bt, DynamicObject newHisEntry, FilterCondition[] filters, AtomicInteger offset) {
        this.bt = bt;
        this.newHisEntry = newHisEntry;
        this.filters = filters;
        this.offset = offset;
        this.tableNames = new HashMap<>();
        this.ts = newHisEntry.getDate("startdatetime").getTime() - TS_20201231;
        this.ts /= 1000;
    }

    /**
     * Appends a new row to the history entry's subentryentity collection and returns it for the
     * caller to fill.
     */
    protected DynamicObject createSubEntry() {
        DynamicObject subEntry = this.newHisEntry.getDynamicObjectCollection("subentryentity").addNew();

        return subEntry;
    }

    /**
     * Returns a map from "dbKey.sourceTable" to the generated table name, covering split tables
     * and "_l" tables as well. Exceptions are logged and stored in error, and whatever mappings
     * were gathered are still returned.
     */
    protected Map<String, String> createTmpTables() {
        Map<String, String> currentTableNames = new HashMap<>();

        try {
            // Locking the shared counter keeps one callable at a time reading metadata, naming,
            // creating and altering tables, so existence checks and counter increments do not
            // interleave.
            synchronized (this.offset) {
                String id = MetadataDao.getIdByNumber(this.bt.getName(), MetaCategory.Entity);
                this.entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Entity);
                String dbKey = this.entityMetadata.getDBRouteKey();
                // Configuration is read only to pick the column-query dialect in
                // getColLengthByTable.
                DBConfig dbCfg = DataSourceFactory.getDBConfig(this.rc.getTenantId(), dbKey, this.rc.getAccountId());
                List<Entity<?, ?>> entityList = this.entityMetadata.getEntitys();
                for (final Entity<?, ?> entity : entityList) {
                    String old = entity.getTableName();
                    // Keys combine route and table, e.g. "route1.t_src", so identical table names
                    // on different routes stay apart.
                    String key = dbKey + "." + old;
                    if (StringUtils.isEmpty(old)) {
                        continue;
                    }
                    String tblName;
                    if (this.tableNames.get(key) != null) {
                        tblName = (String) this.tableNames.get(key);
                    } else {
                        tblName = genTableName(dbKey);
                    }
                    // Renaming the entity inside the loaded metadata is what makes createTable
                    // below and buildDataEntityType in doDataSync use the new name.
                    entity.setTableName(tblName);
                    currentTableNames.put(key, tblName);
                    List<SplitTable> splits = (List<SplitTable>) entity.getSplitTables();
                    for (SplitTable s : splits) {
                        // Split tables keep their suffix on the new name, e.g. t_src_s1 maps to
                        // t_mmc_dc_60_3_s1.
                        currentTableNames.put(dbKey + "." + old + "_" + s.getSuffix(), tblName + "_" + s.getSuffix());
                    }
                    List<EntityItem<?>> entityItem = entity.getItems();
                    for (EntityItem<?> item : entityItem) {
                        // One multilingual text field is enough to imply a "_l" table, so the loop
                        // stops at the first match.
                        if (item instanceof MuliLangTextField) {
                            currentTableNames.put(dbKey + "." + old + "_l", tblName + "_l");
                            break;
                        }
                    }
                }

                // For bill entities with a primary key field name, removes the first item whose
                // field name matches it case-insensitively before tables are created; other entity
                // kinds are left untouched.
                for (final Entity<?, ?> entity : entityList) {
                    String tableName = entity.getTableName();
                    if (StringUtils.isEmpty(tableName) || !(entity instanceof BillEntity)) {
                        continue;
                    }
                    String pkFieldName = ((BillEntity) entity).getPkFieldName();
                    if (StringUtils.isEmpty(pkFieldName)) {
                        continue;
                    }
                    List<EntityItem<?>> items = (List<EntityItem<?>>) entity.getItems();
                    Iterator<EntityItem<?>> iter = items.iterator();
                    while (iter.hasNext()) {
                        EntityItem<?> next = iter.next();
                        if (next instanceof Field) {
                            String fieldName = ((Field) next).getFieldName();
                            if (pkFieldName.equalsIgnoreCase(fieldName)) {
                                iter.remove();
                                break;
                            }
                        }
                    }
                }

                for (final Entity<?, ?> entity : entityList) {
                    try {
                        // A failed creation is attempted once more; a second failure reaches the
                        // outer catch and ends the whole method.
                        new MetaTableUtil().createTable(this.entityMetadata, entity, Boolean.FALSE);
                    } catch (Exception e) {
                        new MetaTableUtil().createTable(this.entityMetadata, entity, Boolean.FALSE);
                    }
                }

                // Arguments are new table, column, data type, length suffix, type code and default
                // value, filled in by the String.format call below.
                String alterSql = "EXEC p_AlterColumn '%s', '%s', '%s%s', '', %s, %s;";

                for (Map.Entry<String, String> entry : currentTableNames.entrySet()) {
                    logger.warn(String.format("mmc-datasync-table-mapping, %s, %s", entry.getKey(), entry.getValue()));
                    // The part after the first dot of the key is the source table name.
                    String oldTableName = entry.getKey().split("\\.")[1];
                    // Both lookups tag columns with the new table name, so the alter statement
                    // always targets the copy.
                    Map<String, ColumnDesc> srcDefines = getColLengthByTable(dbKey, oldTableName, entry.getValue(), dbCfg);
                    Map<String, ColumnDesc> currentDefines = getColLengthByTable(dbKey, entry.getValue(), entry.getValue(), dbCfg);
                    for (Map.Entry<String, ColumnDesc> colDefine : currentDefines.entrySet()) {
                        ColumnDesc vals = colDefine.getValue();
                        ColumnDesc oldCol = srcDefines.get(colDefine.getKey());
                        if (oldCol == null) {
                            continue;
                        }
                        Integer srcLen = oldCol.getDataLen();
                        Integer newLen = vals.getDataLen();
                        // Alters only when the source column is at least as long as the new one; a
                        // missing length on either side skips the column.
                        if (srcLen == null || newLen == null || srcLen < newLen) {
                            continue;
                        }

                        if (srcLen < 0 || newLen < 0) {
                            continue;
                        }

                        String dataLen = null;
                        String type = "'0100'"; // 默认是 VARCHAR 参数

                        String defaultVal = "''' '''"; // 输出字符串为替换语句的单引号

                        // Data types arrive upper-cased from getColLengthByTable, so the
                        // case-sensitive VARCHAR check still matches. Example: VARCHAR(100) on
                        // both sides gives EXEC p_AlterColumn 'T', 'COL', 'NVARCHAR(100)', '',
                        // '0100', ''' ''';
                        if ("NVARCHAR2".equalsIgnoreCase(vals.getDataType())) {
                            vals.setDataType("NVARCHAR");
                        } else if ("VARCHAR".equals(vals.getDataType())) {
                            vals.setDataType("NVARCHAR");
                        } else if ("VARCHAR2".equalsIgnoreCase(vals.getDataType())) {
                            vals.setDataType("NVARCHAR");
                        } else if ("DECIMAL".equalsIgnoreCase(vals.getDataType())
                                || "NUMERIC".equalsIgnoreCase(vals.getDataType())) {
                            // 仅当原表的精度或小数位更大时才修改
                            if (vals.getPrecision() == null || vals.getScale() == null
                                    || oldCol.getPrecision() == null || oldCol.getScale() == null
                                    || (vals.getPrecision() >= oldCol.getPrecision() && vals.getScale() >= oldCol.getScale())) {
                                // Example: new (18, 2) against source (23, 10) is altered with
                                // dataLen "(23, 10)"; when the new precision and scale are both at
                                // least the source's, the column is skipped.
                                continue;
                            }

                            type = "'1111'"; // 数字类型，替换字段不加引号
                            defaultVal = "'0'"; // 输出字符串为替换语句的单引号
                            dataLen = "(" + oldCol.getPrecision() + ", " + oldCol.getScale() + ")";
                        } else if (kd.bos.dataentity.utils.StringUtils.containsIgnoreCase(vals.getDataType(), "CHARACTER")) {
                            // CHARACTER 类型：仅当新表字段更短时才修改
                            if (newLen >= srcLen) {
                                continue;
                            }
                            vals.setDataType("NVARCHAR");
                        } else {
                            // Types outside the string, decimal and character groups are never
                            // altered.
                            continue;
                        }

                        // 修改表结构
                        String tblName = vals.getNewTableName();
                        String colName = vals.getColName();
                        String dataType = vals.getDataType();
                        // Without a decimal precision, the length suffix is the source length,
                        // e.g. "(100)".
                        if (dataLen == null) {
                            dataLen = "(" + String.valueOf(srcLen) + ")";
                        }
                        // 默认用 nvarchar 代替 varchar
                        DB.execute(new DBRoute(dbKey), String.format(alterSql, tblName, colName, dataType, dataLen,
                                type, defaultVal));
                    }
                }
            }
        } catch (Exception e2) {
            // Setting error here makes doDataSync skip all copying while call() still returns a
            // result.
            logger.error("mmc-datasync, failed to copy table.", e2);
            this.error = e2;
        }
        return currentTableNames;
    }

    /**
     * Increments the shared counter until the name is not found in KSQL_USERTABLES. Example: ts 60
     * with the counter at 2 tries t_mmc_dc_60_3, then t_mmc_dc_60_4 if that exists; each call uses
     * at least one counter value.
     */
    private String genTableName(String dbKey) {
        String tblName = String.format("t_mmc_dc_%1$s_%2$s", new Object[] { this.ts,
                this.offset.incrementAndGet() });
        String sql = "SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '%s'";
        DataSet ds = DB.queryDataSet(getClass().getName(), new DBRoute(dbKey), String.format(sql, new Object[] { tblName }));
        while (ds.hasNext()) {
            ds.close();
            tblName = String.format("t_mmc_dc_%1$s_%2$s", new Object[] { this.ts, this.offset.incrementAndGet() });
            ds = DB.queryDataSet(getClass().getName(), new DBRoute(dbKey), String.format(sql, new Object[] { tblName }));
        }
        ds.close();
        return tblName;
    }

    /**
     * Returns column descriptions of tblName keyed by upper-cased column name, each tagged with
     * newTblName. The table is matched in both upper and lower case, and the SQL used depends on
     * whether the database is MySQL, PostgreSQL or another type.
     */
    private Map<String, ColumnDesc> getColLengthByTable(String dbRouteKey, String tblName, String newTblName, DBConfig dbCfg) {
        Map<String, ColumnDesc> ret = new HashMap<>();
        String sql;
        DataSet ds;
        if (DBType.MySQL.equals(dbCfg.getDBType())) {
            // MySQL
            sql = "SELECT COLUMN_NAME, ";
            sql += "ISNULL(CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION) AS 'DATA_LENGTH', DATA_TYPE";
            sql += ", NUMERIC_PRECISION as 'DATA_PRECISION', NUMERIC_SCALE as 'DATA_SCALE'";
            sql += " FROM information_schema.columns WHERE";
            sql += " TABLE_SCHEMA='%s' AND (TABLE_NAME = '%s' OR TABLE_NAME = '%s')";
            ds = DB.queryDataSet(getClass().getName(), new DBRoute(dbRouteKey), String.format(sql, dbCfg.getSchema(),
                    tblName.toUpperCase(), tblName.toLowerCase()));
        } else if (DBType.PostgreSQL.equals(dbCfg.getDBType())) {
            // postgres
            sql = "SELECT COLUMN_NAME, DATA_TYPE,CHARACTER_MAXIMUM_LENGTH AS DATA_LENGTH ,NUMERIC_PRECISION AS DATA_PRECISION,";
            sql += "NUMERIC_SCALE AS DATA_SCALE FROM KSQL_USERCOLUMNS WHERE TABLE_NAME = '%s' OR TABLE_NAME = '%s'";
            ds = DB.queryDataSet(getClass().getName(), new DBRoute(dbRouteKey), String.format(sql
                    , tblName.toUpperCase(), tblName.toLowerCase()));
        } else {
            // 其他数据库
            sql = "SELECT COLUMN_NAME, DATA_LENGTH, DATA_TYPE, DATA_PRECISION, DATA_SCALE";
            sql += " FROM KSQL_USERCOLUMNS WHERE TABLE_NAME = '%s' OR TABLE_NAME = '%s'";
            ds = DB.queryDataSet(getClass().getName(), new DBRoute(dbRouteKey), String.format(sql, tblName.toUpperCase(), tblName.toLowerCase()));
        }

        try {
            while (ds.hasNext()) {
                Row row = ds.next();
                ColumnDesc col = new ColumnDesc();
                col.setNewTableName(newTblName);
                // Upper-casing lets columns from different dialects and case variants be compared
                // by key.
                col.setColName(row.getString("COLUMN_NAME").toUpperCase());
                col.setDataType(row.getString("DATA_TYPE").toUpperCase());
                col.setDataLen(row.getInteger("DATA_LENGTH"));
                col.setPrecision(row.getInteger("DATA_PRECISION"));
                col.setScale(row.getInteger("DATA_SCALE"));
                String name = row.getString("COLUMN_NAME").toUpperCase();
                // When a column appears twice, for example from both case variants, the entry with
                // the larger length is kept; a null length never replaces one.
                ColumnDesc old = ret.get(name);
                if (old == null) {
                    ret.put(name, col);
                } else if (old.getDataLen() != null && col.getDataLen() != null
                        && old.getDataLen() < col.getDataLen()) {
                    ret.put(name, col);
                }
            }
        } finally {
            ds.close();
        }
        return ret;
    }

    /**
     * Builds per-table copy statements by pairing the source and renamed database metadata. It
     * copies header and extension tables for batches of filtered main ids, then sub-entry tables
     * whose parent rows were copied. Each insert skips rows whose key already exists in the
     * target, and a cancelled version stops the copy with an exception.
     */
    protected void doDataSync() {
        // No copying happens when table creation failed.
        if (this.error != null) {
            return;
        }
        String dbRouteKey = this.bt.getDBRouteKey();
        DBRoute dbRoute = new DBRoute(dbRouteKey);
        RefObject<DbMetadataDatabase> ref = new RefObject(null);
        DataEntityTypeMap.Build(this.bt, (RefObject<DbMetadataDatabase>) ref);
        DbMetadataDatabase db = (DbMetadataDatabase) ref.argvalue;
        DbMetadataTableCollection oldTables = db.getTables();
        // The first entity of the renamed metadata is built into a type whose tables carry the
        // generated names.
        MainEntityType bt2 = (MainEntityType) this.entityMetadata.getEntitys().get(0).buildDataEntityType();
        ref = new RefObject(null);
        DataEntityTypeMap.Build(bt2, (RefObject<DbMetadataDatabase>) ref);
        db = (DbMetadataDatabase) ref.argvalue;
        DbMetadataTableCollection tables = db.getTables();

        List<Object[]> sqls = new ArrayList<>(), subEntitySqls = new ArrayList<>();
        HashMap<String, DbMetadataTable> extendTables = new HashMap<>();
        // Tables are paired by position, which relies on both builds listing them in the same
        // order.
        for (int i = 0; i < oldTables.size(); i++) {
            DbMetadataTable table = tables.get(i);
            DbMetadataTable oldTable = oldTables.get(i);
            String oldTableName = oldTable.getName(), tableName = table.getName();
            // Only tables that were renamed and actually exist are copied.
            if (!oldTableName.equals(tableName) && DB.exitsTable(dbRoute, tableName)) {
                int j;
                StringBuilder querySql = new StringBuilder();
                StringBuilder insertSql = new StringBuilder();
                DbMetadataColumnCollection cols = oldTable.getColumns();
                Set<String> colFilter = new HashSet<String>();
                for (j = 0; j < cols.size(); j++) {
                    DbMetadataColumn col = (DbMetadataColumn) cols.get(j);
                    String colName = col.getName(), group = col.getTableGroup();
                    // A column name listed twice is handled once.
                    if (colFilter.contains(colName))
                        continue;
                    colFilter.add(colName);
                    // Grouped columns belong to "<table>_<group>" tables, collected separately.
                    // The first column of a group also copies the primary key and any parent
                    // foreign key into that table, so the copied rows can be matched by key.
                    if (!StringUtils.isEmpty(group)) {

                        String tableName2 = tableName + "_" + group, oldTableName2 = oldTableName + "_" + group;
                        DbMetadataTable extendTable = extendTables.get(tableName2);
                        if (extendTable == null) {
                            extendTables.put(tableName2, extendTable = new DbMetadataTable());
                            extendTable.setParentRelation(oldTable.getParentRelation());
                            extendTable.setDataEntityTypeMap(col.getTable().getDataEntityTypeMap());
                            extendTable.setName(oldTableName2);
                            DbMetadataColumnCollection subCols = new DbMetadataColumnCollection(extendTable);
                            extendTable.setColumns(subCols);
                            DbMetadataColumn pk = oldTable.getPrimaryKey();
                            DbMetadataColumn clonePk = pk.clone(pk.getName(), pk.getEnableNull());
                            extendTable.setPrimaryKey(clonePk);
                            subCols.add(clonePk);
                            DbMetadataRelation relation = oldTable.getParentRelation();
                            if (relation != null) {
                                DbMetadataColumn fk = relation.getChildColumn();
                                subCols.add(fk.clone(fk.getName(), fk.getEnableNull()));
                            }
                        }
                        extendTable.getColumns().add(col.clone(col.getName(), col.getEnableNull()));

                    } else {
                        // Columns of ILocaleString type are left out of the header copy.
                        if (col.getClrType() != ILocaleString.class) {
                            if (querySql.length() == 0) {
                                querySql.append("select ");
                            } else {
                                querySql.append(',');
                            }
                            querySql.append(colName);
                            if (insertSql.length() == 0) {
                                insertSql.append("insert into ");
                                insertSql.append(tableName).append('(');
                            } else {
                                insertSql.append(',');
                            }
                            insertSql.append(colName);
                        }
                    }
                }
                querySql.append(" from ").append(oldTableName);
                // The insert is a template such as "insert into T(a,b) (%s)", filled later with
                // the select and its where clause.
                insertSql.append(") (%s)");
                // Sub-entry entries hold {select, insert, source table, target name, flag}, while
                // header entries hold {select, insert, target name, source table, flag}. Readers
                // of these arrays depend on those positions.
                if (oldTable.isSubEntry()) {
                    subEntitySqls.add(new Object[] { querySql.toString(), insertSql.toString(), oldTable, tableName,
                            Boolean.FALSE });
                } else {
                    sqls.add(new Object[] { querySql.toString(), insertSql.toString(), table.getName(), oldTable,
                            Boolean.FALSE });
                }
            }
        }
        for (Map.Entry<String, DbMetadataTable> entry : extendTables.entrySet()) {
            DbMetadataTable table = entry.getValue();
            // The table's own name is the source name set when it was collected; the map key is
            // the target name.
            String oldTableName = table.getName(), tableName = entry.getKey();
            int j;
            StringBuilder querySql = new StringBuilder();
            StringBuilder insertSql = new StringBuilder();
            DbMetadataColumnCollection cols = table.getColumns();
            for (j = 0; j < cols.size(); j++) {
                DbMetadataColumn col = (DbMetadataColumn) cols.get(j);
                String colName = col.getName();

                if (querySql.length() == 0) {
                    querySql.append("select ");
                } else {
                    querySql.append(',');
                }
                querySql.append(colName);
                if (insertSql.length() == 0) {
                    insertSql.append("insert into ");
                    insertSql.append(tableName).append('(');
                } else {
                    insertSql.append(',');
                }
                insertSql.append(colName);
            }
            querySql.append(" from ").append(oldTableName);
            insertSql.append(") (%s)");
            if (table.isSubEntry()) {
                subEntitySqls.add(new Object[] { querySql.toString(), insertSql.toString(), table, tableName,
                        Boolean.TRUE });
            } else {
                // TRUE marks extension-table entries and is passed on to collectBasedataIds.
                sqls.add(new Object[] { querySql.toString(), insertSql.toString(), tableName, table,
                        Boolean.TRUE });
            }
        }

        // Builds " where %s in (?,?,...)" with 5000 markers; %s becomes the key column of each
        // table.
        int batch = DEFAULT_BATCH;
        StringBuilder placeHolder = new StringBuilder(" where %s in (?");
        for (int i = 1; i < batch; i++) {
            placeHolder.append(',');
            placeHolder.append('?');
        }
        placeHolder.append(')');
        logger.warn(String.format("mmc-datasync, resolve-bt: %s, sqls.size: %s, extendTables.size: %s", this.bt.getName(),
                sqls.size(), extendTables.size()));
        // 先复制主表数据
        StringBuilder fields = new StringBuilder("id");
        Set<String> fieldsFilter = new HashSet<>();
        StringBuilder filterStr = new StringBuilder();
        if (this.filters != null) {
            for (FilterCondition f : this.filters) {
                if (f == null) {
                    filterStr.setLength(0);
                    break;
                }

                QFilter parsed = DataSyncRunnable.parse2QFilter(this.bt, f);
                if (parsed != null) {
                    // Properties used by the filter are added to the queried fields so the
                    // in-memory DataSet filter can evaluate them.
                    appendColsByFilter(parsed, fields, fieldsFilter);
                    if (filterStr.length() > 0) {
                        filterStr.append(" or ");
                    }
                    filterStr.append('(');
                    MMFilterUtil.qfilter2String(filterStr, parsed);
                    filterStr.append(')');
                }
            }

        }
        // Every main id is read without a database filter; rows are narrowed afterwards with the
        // filter string.
        try (DataSet main = this.orm.queryDataSet(getClass().getName(), this.bt.getName(), fields.toString(), new QFilter[0])) {
            DataSet rs = main;
            try {
                if (filterStr.length() > 0) {
                    rs = rs.filter(filterStr.toString());
                }
                Set<Object> ids = new HashSet<>(batch);
                while (rs.hasNext()) {
                    Object id = rs.next().get("id");
                    ids.add(id);
                    // copyDatas clears ids, so the same set collects the next batch.
                    if (ids.size() == batch) {
                        copyDatas(ids, sqls, dbRoute, placeHolder.toString());
                    }
                }
                // The last, shorter batch needs a placeholder with exactly as many markers as ids.
                // Example: 12,345 ids give two batches of 5000 and a last one of 2345.
                if (!ids.isEmpty()) {
                    batch = ids.size();
                    placeHolder = new StringBuilder(" where %s in (?");
                    for (int i = 1; i < batch; i++) {
                        placeHolder.append(',');
                        placeHolder.append('?');
                    }
                    placeHolder.append(')');
                    copyDatas(ids, sqls, dbRoute, placeHolder.toString());
                }
            } finally {
                rs.close();
            }
        }
        logger.warn(String.format("mmc-datasync-execute-main-%s, finished", this.bt.getName()));

        // 再复制子表数据
        batch = DEFAULT_BATCH;
        // Sub-entry tables are copied only after all header rows, because their selection joins to
        // the parent's target table.
        for (Object[] pair : subEntitySqls) {
            String querySql = (String) pair[0];
            String insertSql = (String) pair[1];
            DbMetadataTable table = (DbMetadataTable) pair[2];
            String tableName = (String) pair[3];
            DbMetadataRelation relation = table.getParentRelation();
            DbMetadataTable parent = relation.getParentTable();
            DbMetadataColumn fk = relation.getChildColumn();
            String tmpParentName = parent.getName();
            // The parent's target name is found by its position among the source tables; if no
            // name matches, the source name is kept.
            for (int k = 0; k < oldTables.size(); k++) {
                if (oldTables.get(k).getName().equals(parent.getName())) {
                    tmpParentName = tables.get(k).getName();
                    break;
                }
            }
            // The count of child rows not yet in the target is taken before the insert and added
            // to rowCounts for progress reporting.
            StringBuilder rcQuery = new StringBuilder();
            rcQuery.append("select count(1) from ").append(table.getName());
            rcQuery.append(" where ").append(fk.getName()).append(" in (select ")
                .append(parent.getPrimaryKey().getName()).append(" from ").append(tmpParentName).append(") and ")
                .append(table.getPrimaryKey().getName()).append(" not in (")
                .append("select ").append(table.getPrimaryKey().getName())
                .append(" from ").append(tableName).append(")");
            try(DataSet rcDs = DB.queryDataSet(getClass().getName(), dbRoute, rcQuery.toString())) {
                if (rcDs.hasNext()) {
                    Integer rc = rcDs.next().getInteger(0);
                    Integer old = this.rowCounts.get(tableName);
                    if (old == null) {
                        old = 0;
                    }
                    this.rowCounts.put(tableName, rc + old);
                }
            }
            StringBuilder selection = new StringBuilder();
            selection.append(querySql);
            selection.append(" where ").append(fk.getName()).append(" in (select ")
                    .append(parent.getPrimaryKey().getName()).append(" from ").append(tmpParentName).append(") and ")
                    .append(table.getPrimaryKey().getName()).append(" not in (")
                    .append("select ").append(table.getPrimaryKey().getName())
                    .append(" from ").append(tableName)
                    .append(')');
            insertSql = String.format(insertSql, selection.toString());
            DB.execute(dbRoute, insertSql);
            Long versionId = ((DynamicObject)this.newHisEntry.getParent()).getLong("id");
            // A version no longer known to the sync service is treated as a manual stop; call()
            // catches the exception and returns it as the result's error.
            if (!MMCDataSyncService.exist(versionId)) {
                throw new KDBizException(new ErrorCode("DATASYNC_MANU_STOPPED", ResManager.loadKDString("取消操作。", "AbstractEntitySyncCallable_0", "mpscmm-msplan-mservice", new Object[0])), new Object[0]);
            }
            updateStepLog(tableName);
            collectBasedataIds(dbRoute, (String) pair[3], table, (Boolean)pair[4]);
        }
    }

    /**
     * Walks the filter and its nested filters recursively, appending each new property to fields.
     * "1" and "id" are skipped, and fieldsFilter keeps every property to a single entry.
     */
    private void appendColsByFilter(QFilter parsed, StringBuilder fields,
                                    Set<String> fieldsFilter) {
        if (parsed == null) {
            return;
        }

        String p = parsed.getProperty();
        if (!"1".equals(p) && !"id".equalsIgnoreCase(p) && fieldsFilter.add(p)) {
            fields.append(", ").append(p);
        }
        List<QFilter.QFilterNest> allFilters = parsed.getNests(true);
        for (QFilter.QFilterNest sub : allFilters) {
            appendColsByFilter(sub.getFilter(), fields, fieldsFilter);
        }
    }

    /**
     * Copies one batch of main ids into every header and extension table. Child tables are matched
     * on their parent foreign key and others on their primary key. The "not in" clause skips keys
     * already in the target, so overlapping batches or reruns add no duplicates.
     */
    private void copyDatas(Set<Object> ids, List<Object[]> sqls, DBRoute dbRoute, String placeHolder) {
        // 下面将此批次数据同步到临时表中
        for (Object[] pair : sqls) {
            String querySql = (String) pair[0];
            String insertSql = (String) pair[1];
            DbMetadataTable oldTable = (DbMetadataTable) pair[3];
            String tableName = (String) pair[2];
            String relationKey;
            if (oldTable.getParentRelation() != null) {
                DbMetadataColumn relationCol = oldTable.getParentRelation().getChildColumn();
                relationKey = relationCol.getName();
            } else {
                relationKey = oldTable.getPrimaryKey().getName();
            }
            StringBuilder rcQuery = new StringBuilder();
            rcQuery.append("select count(1) from ").append(oldTable.getName());
            // The same id array is bound to both the count and the insert, so the placeholder's
            // marker count must equal ids.size().
            rcQuery.append(String.format(placeHolder, relationKey));
            rcQuery.append(" and ").append(relationKey).append(" not in (select ")
                    .append(relationKey).append(" from ").append(tableName).append(')');
            try(DataSet rcDs = DB.queryDataSet(getClass().getName(), dbRoute, rcQuery.toString(), ids.toArray())) {
                if (rcDs.hasNext()) {
                    Integer rc = rcDs.next().getInteger(0);
                    Integer old = this.rowCounts.get(tableName);
                    if (old == null) {
                        old = 0;
                    }
                    this.rowCounts.put(tableName, rc + old);
                }
            }
            StringBuilder subQuery = new StringBuilder();
            subQuery.append(querySql);
            subQuery.append(String.format(placeHolder, relationKey));
            subQuery.append(" and ").append(relationKey).append(" not in (select ")
                    .append(relationKey).append(" from ").append(tableName).append(')');
            insertSql = String.format(insertSql, subQuery.toString());
            DB.execute(dbRoute, insertSql, ids.toArray());

            DynamicObject version = (DynamicObject)this.newHisEntry.getParent();
            Long versionId = version.getLong("id");
            if (!MMCDataSyncService.exist(versionId)) {
                String name = version.getString("name");
                throw new KDBizException(new ErrorCode("DATASYNC_MANU_STOPPED",
                        String.format(ResManager.loadKDString("数据版本：（%1$s）-%2$s，同步运算被终止或实例缓存被清除。", "AbstractEntitySyncCallable_3", "mpscmm-msplan-mservice", new Object[0]),
                                name, versionId)), new Object[0]);
            }
            // Progress shows the running total for this table, which includes earlier batches.
            updateStepLog(tableName);
            collectBasedataIds(dbRoute, (String) pair[2], oldTable, (Boolean)pair[4]);
        }
        // Clearing lets doDataSync reuse the set for the next batch.
        ids.clear();
    }

    /**
     * Called after each table copy with the target table name; isSplitTable is TRUE for grouped
     * extension tables. It does nothing here.
     */
    protected void collectBasedataIds(DBRoute dbRoute, String tableName, DbMetadataTable table, boolean isSplitTable) {
        // Subclasses may override this to collect basedata ids.
    }

    /**
     * Called once per call() to create the result that is then filled.
     */
    protected abstract V createEmptyResult();

    /**
     * Publishes the accumulated row count of tableName for the version; a table with no count yet
     * is reported as 0.
     */
    protected void updateStepLog(String tableName) {
        Long versionId = ((DynamicObject)this.newHisEntry.getParent()).getLong("id");
        Integer rc = this.rowCounts.get(tableName);
        if (rc == null) {
            rc = 0;
        }
        MMCDataSyncService.refreshStepLogString(versionId,
                String.format(ResManager.loadKDString("正在同步“%1$s”实体数据，已同步数据行数：“%2$s”。", "AbstractEntitySyncCallable_4", "mpscmm-msplan-mservice", new Object[0]),
                        this.bt.getName(), rc));
    }

    @Override
    public final V call() throws Exception {
        RequestContext rc = RequestContext.get();
        // Pool threads may lack a request context; the one captured at construction is installed.
        if (rc == null) {
            logger.warn("mmc-datasync, requestctx lost!");
            RequestContext.set(this.rc);
        }
        try (TraceSpan ts = Tracer.create("MMCDataSync", "worker")) {
            try (TXHandle h = TX.notSupported("MMCDataSync-worker")) {
                V ret = createEmptyResult();
                ret.setHisEntry(this.newHisEntry);
                ret.setTableNames(createTmpTables());
                try {
                    doDataSync();
                } catch (Throwable e) {
                    logger.error("mmc-datasync, failed to copy table datas.", e);
                    this.error = e;
                }
                ret.setRowCounts(this.rowCounts);
                ret.setError(this.error);
                return ret;
            }
        }
    }

}
