/*
 * Issues a CREATE TABLE statement built from entity metadata on the entity's database route. The
 * primary key column comes first, then a BIGINT parent key column for entries, then the remaining
 * fields in item order, closed by a primary key clause.
 */
package kd.mpscmm.msplan.mservice.service.datasync.utils;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.util.StringUtils;

/**
 * 按实体元数据建表: 表名取自元数据(同步时已改为临时表名), 字段取自实体的字段; 主键缺省为 BIGINT
 */
public class MetaTableUtil {

    private static final Log logger = LogFactory.getLog(MetaTableUtil.class);

    /**
     * 创建实体(或分录)的数据表
     *
     * @param entityMetadata 实体元数据
     * @param entity 实体或分录
     * @param dropIfExists 表已存在时是否先删除; 否则保留已存在的表
     */
    public void createTable(EntityMetadata entityMetadata, Entity<?, ?> entity, Boolean dropIfExists) {
        String tableName = entity.getTableName();
        if (StringUtils.isEmpty(tableName)) {
            return;
        }
        DBRoute route = new DBRoute(entityMetadata.getDBRouteKey());
        // Null or false keeps an existing table, and the IF NOT EXISTS below then leaves it
        // unchanged.
        if (Boolean.TRUE.equals(dropIfExists)) {
            DB.execute(route, "DROP TABLE IF EXISTS " + tableName);
        }
        Map<String, String> cols = new LinkedHashMap<>();
        for (EntityItem<?> item : entity.getItems()) {
            if (item instanceof Field) {
                Field<?> field = (Field<?>) item;
                // Names are lower-cased so the key lookups below match. A repeated field name
                // keeps its first position but takes the last column type.
                cols.put(field.getFieldName().toLowerCase(Locale.ENGLISH), field.getColumnType());
            }
        }
        String pk = entity.getPkFieldName().toLowerCase(Locale.ENGLISH);
        // Removing the key stops it appearing twice. A key with no matching field falls back to
        // BIGINT.
        String pkType = cols.remove(pk);
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName).append(" (");
        sql.append(pk).append(' ').append(pkType == null ? "BIGINT" : pkType).append(" NOT NULL");
        String parentPk = entity.getParentPkFieldName();
        if (!StringUtils.isEmpty(parentPk)) {
            // The parent key is always typed BIGINT and written in its original case, even when a
            // field declares it.
            cols.remove(parentPk.toLowerCase(Locale.ENGLISH));
            sql.append(", ").append(parentPk).append(" BIGINT");
        }
        for (Map.Entry<String, String> col : cols.entrySet()) {
            sql.append(", ").append(col.getKey()).append(' ').append(col.getValue());
        }
        sql.append(", PRIMARY KEY (").append(pk).append("))");
        logger.info("mmc-datasync, create table: " + tableName);
        DB.execute(route, sql.toString());
    }
}
