/* Stand-in for the host platform's DynamicObject: a row of values keyed by its type's properties. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (Object p : type.getProperties()) {
            Object def = ((DynamicProperty) p).getDefaultValue();
            if (def != null) {
                values.put(key(((DynamicProperty) p).getName()), def);
            }
        }
    }

    private static String key(String name) {
        return name.toLowerCase();
    }

    private DynamicProperty prop(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            throw new KDException(new ErrorCode("PropertyNotFound",
                    String.format("实体 %s 不存在属性 %s", type.getName(), name)));
        }
        return p;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object get(IDataEntityProperty p) {
        return get(p.getName());
    }

    public Object get(String name) {
        if (type.getProperty(name) == null) {
            // "ref.field" reads a field of the referenced row; "ref_id" is the reference's id
            int dot = name.indexOf('.');
            if (dot > 0) {
                Object ref = get(name.substring(0, dot));
                return ref instanceof DynamicObject ? ((DynamicObject) ref).get(name.substring(dot + 1)) : null;
            }
            if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) != null) {
                return getRaw(name.substring(0, name.length() - 3));
            }
        }
        DynamicProperty p = prop(name);
        String k = key(p.getName());
        Object v = values.get(k);
        if (p instanceof DynamicCollectionProperty && v == null) {
            DynamicObjectType item = ((DynamicCollectionProperty) p).getItemType();
            v = p instanceof MulBasedataProp ? new MulBasedataDynamicObjectCollection(item, this) : new DynamicObjectCollection(item, this);
            values.put(k, v);
        } else if (p instanceof DynamicComplexProperty && v != null && !(v instanceof DynamicObject)) {
            v = ((DynamicComplexProperty) p).resolve(v);
            values.put(k, v);
        }
        return v;
    }

    /** The stored value without resolving references: a reference stays an id until it is read. */
    public Object getRaw(String name) {
        Object v = values.get(key(prop(name).getName()));
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    public void set(IDataEntityProperty p, Object value) {
        set(p.getName(), value);
    }

    /** The reference a "name_id" stands for, when the type has no property of that name. */
    private String refOfId(String name) {
        String ref = name.endsWith("_id") ? name.substring(0, name.length() - 3) : null;
        return ref != null && type.getProperty(name) == null && type.getProperty(ref) instanceof DynamicComplexProperty ? ref : null;
    }

    public void set(String name, Object value) {
        if (refOfId(name) != null) {
            if (!Objects.equals(getRaw(refOfId(name)), ((DynamicProperty) type.getProperty(refOfId(name))).toValue(value))) {
                set(refOfId(name), value);
            }
            return;
        }
        DynamicProperty p = prop(name);
        Object v = p.toValue(value);
        if (v instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) v).setParent(this);
        }
        Object old = values.put(key(p.getName()), v);
        boolean same = old instanceof BigDecimal && v instanceof BigDecimal && ((BigDecimal) old).compareTo((BigDecimal) v) == 0;
        if (!same && !Objects.equals(old, v)) {
            state.changed.add(p.getName());
        }
    }

    public Object getPkValue() {
        return type.getPrimaryKey() == null ? null : values.get(key(type.getPrimaryKey().getName()));
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null || v instanceof String) {
            return (String) v;
        }
        return v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v.toString();
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof LocaleString ? (LocaleString) v : new LocaleString(v == null ? null : v.toString());
    }

    private static Object idOf(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    public long getLong(String name) {
        Object v = idOf(get(name));
        if (v == null || "".equals(v)) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : new BigDecimal(v.toString().trim()).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public Integer getInteger(String name) {
        return getInt(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
