/* Stand-in for the host platform's QueryServiceHelper: flat query results read through the ORM stand-in. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.*;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.MetaLoader;
import kd.bos.stub.Store;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters) {
        return query(entity, select, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy) {
        return query(entity, select, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        LinkedHashMap<String, String> items = Store.parseSelect(select);
        DynamicObjectType type = MetaLoader.queryType(entity, items.keySet());
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (Object[] values : Store.query(entity, items, filters, orderBy, top)) {
            DynamicObject row = new DynamicObject(type);
            int i = 0;
            for (String alias : items.keySet()) {
                row.set(alias, values[i++]);
            }
            rows.add(row);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entity, String select, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, select, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Store.query(entity, Store.parseSelect("id"), filters, null, 1).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return Store.loadSingle(entity, pk) != null;
    }

    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, select, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy, int top) {
        LinkedHashMap<String, String> items = Store.parseSelect(select);
        List<Field> fields = new ArrayList<>();
        for (java.util.Map.Entry<String, String> item : items.entrySet()) {
            fields.add(new Field(item.getKey(), dataType(Store.propertyOf(entity, item.getValue()))));
        }
        return DataSet.of(new RowMeta(fields.toArray(new Field[0])), Store.query(entity, items, filters, orderBy, top));
    }

    /** The DataSet column type of an entity property. */
    public static DataType dataType(IDataEntityProperty p) {
        if (p instanceof IntegerProp) {
            return DataType.IntegerType;
        }
        if (p instanceof LongProp) {
            return DataType.LongType;
        }
        if (p instanceof DecimalProp) {
            return DataType.BigDecimalType;
        }
        if (p instanceof BooleanProp) {
            return DataType.BooleanType;
        }
        if (p instanceof DateTimeProp) {
            return p instanceof DateProp ? DataType.DateType : DataType.TimestampType;
        }
        return DataType.StringType;
    }
}
