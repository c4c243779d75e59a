/*
 * Null-tolerant helpers for collections and for looking up columns of a DataSet by name. Both
 * field queries go through one private lookup that scans the row metadata and ignores case, so
 * they agree on which column a name means.
 */
package kd.mpscmm.msplan.mservice.service.reportext;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;

/**
 * 报表扩展工具类
 */
public class ReportUtils {

    public static boolean isNullMap(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNullSet(Set<?> set) {
        return set == null || set.isEmpty();
    }

    public static boolean isNullList(List<?> list) {
        return list == null || list.isEmpty();
    }

    /**
     * 数据集中是否包含字段（不区分大小写）
     */
    public static boolean isContainsField(String fieldName, DataSet dataSet) {
        return getField(fieldName, dataSet) != null;
    }

    /**
     * 字段的数据类型，字段不存在时返回null
     */
    public static DataType getDataType(String fieldName, DataSet dataSet) {
        Field field = getField(fieldName, dataSet);
        return field == null ? null : field.getDataType();
    }

    /**
     * Does nothing when either set is null, so callers can merge optional sets without checks.
     */
    public static <T> void addToSet(Set<? super T> toSet, Set<? extends T> fromSet) {
        if (toSet != null && fromSet != null) {
            toSet.addAll(fromSet);
        }
    }

    private static Field getField(String fieldName, DataSet dataSet) {
        if (fieldName == null || dataSet == null) {
            return null;
        }
        for (Field field : dataSet.getRowMeta().getFields()) {
            // The first case-insensitive match wins, so of columns Qty and qty only the earlier
            // one is ever found.
            if (field.getName().equalsIgnoreCase(fieldName)) {
                return field;
            }
        }
        return null;
    }
}
