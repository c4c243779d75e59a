/* Stand-in for the host platform's FilterInfo: the report's filter panel values and head filters. */
package kd.bos.entity.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class FilterInfo {
    private final Map<String, Object> values = new HashMap<>();
    private List<QFilter> headFilters = new ArrayList<>();

    public void addFilterItem(String name, Object value) {
        values.put(name, value);
    }

    public Object getValue(String name) {
        return values.get(name);
    }

    public String getString(String name) {
        Object v = values.get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = values.get(name);
        return v instanceof DynamicObject ? (Long) ((DynamicObject) v).getPkValue()
                : v == null ? 0L : new BigDecimal(v.toString()).longValue();
    }

    public boolean getBoolean(String name) {
        Object v = values.get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equals(v.toString()));
    }

    public Date getDate(String name) {
        return (Date) values.get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) values.get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) values.get(name);
    }

    public List<QFilter> getHeadFilters() {
        return headFilters;
    }

    public void setHeadFilters(List<QFilter> headFilters) {
        this.headFilters = headFilters;
    }
}
