/*
 * Derives two strings from a property's metadata: a dotted path made of each enclosing entry's
 * name, and a lower-case type name taken from the property's class name.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import java.util.Locale;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntryType;

/**
 * 单据字段辅助类
 */
public class BillFieldEntityHelper {

    /**
     * 字段的完整属性名：单据头字段为字段名，分录字段为 分录名.字段名
     */
    public static String getAbsolutePropertyName(IDataEntityProperty prop) {
        StringBuilder name = new StringBuilder(prop.getName());
        IDataEntityType parent = prop.getParent();
        // Walks up through nested entries, so field f in subentry s under entry e gives e.s.f; the
        // first parent that is not an entry stops the walk without adding its name.
        while (parent instanceof EntryType) {
            name.insert(0, parent.getName() + ".");
            parent = parent.getParent();
        }
        return name.toString();
    }

    /**
     * 字段的元数据类型，如 text、decimal、basedata、materiel（属性类名去掉Prop，小写）
     */
    public static String getMetaDataFieldType(IDataEntityProperty prop) {
        String type = prop.getClass().getSimpleName();
        // e.g. a class named DecimalProp gives decimal; a class name without the Prop suffix is
        // only lower-cased.
        if (type.endsWith("Prop")) {
            type = type.substring(0, type.length() - 4);
        }
        return type.toLowerCase(Locale.ENGLISH);
    }
}
