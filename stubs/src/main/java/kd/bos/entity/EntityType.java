/* Stand-in for the host platform's EntityType: an entity or entry type read from metadata/<entity>.json. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class EntityType extends DynamicObjectType {
    private String dbRouteKey = "msplan";

    public String getExtendName() {
        return getName();
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    /** Fields of this type itself, entries left out. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (!(p instanceof EntryProp) && !p.equals(getPrimaryKey())) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }

    /** A property of this type, of one of its entries (by name or "entry.field"). */
    @Override
    public IDataEntityProperty findProperty(String name) {
        DynamicProperty p = getProperty(name);
        if (p != null) {
            return p;
        }
        int dot = name.indexOf('.');
        for (IDataEntityProperty e : getProperties()) {
            if (e instanceof EntryProp) {
                EntityType item = (EntityType) ((EntryProp) e).getItemType();
                IDataEntityProperty found = dot > 0 && e.getName().equalsIgnoreCase(name.substring(0, dot))
                        ? item.findProperty(name.substring(dot + 1)) : dot < 0 ? item.findProperty(name) : null;
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
