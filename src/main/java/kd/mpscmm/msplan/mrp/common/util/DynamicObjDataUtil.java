/*
 * Reads a reference-type field from a dynamic object and returns null instead of failing.
 */
package kd.mpscmm.msplan.mrp.common.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 动态对象取值工具
 */
public class DynamicObjDataUtil {

    private DynamicObjDataUtil() {
    }

    /**
     * 取基础资料等对象类型的字段值，对象或值为空、值不是动态对象时返回null
     */
    public static DynamicObject getDynamicObjectDynamicObjectData(DynamicObject obj, String key) {
        if (obj == null) {
            return null;
        }
        Object value = obj.get(key);
        // instanceof is false for null, so a missing value and a value of another type both give
        // null.
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }
}
