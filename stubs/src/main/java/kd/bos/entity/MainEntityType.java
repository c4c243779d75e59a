/* Stand-in for the host platform's MainEntityType: a bill or base-data entity with its entries. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType implements Cloneable {
    private String appId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** Every field of the entity and of its entries, by field name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        collect(this, all);
        return all;
    }

    private static void collect(EntityType type, Map<String, IDataEntityProperty> all) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                collect((EntityType) ((EntryProp) p).getItemType(), all);
            } else if (!p.equals(type.getPrimaryKey()) && !all.containsKey(p.getName())) {
                all.put(p.getName(), p);
            }
        }
    }

    /** This entity and all its entries, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        entries(this, all);
        return all;
    }

    private static void entries(EntityType type, Map<String, EntityType> all) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                EntityType item = (EntityType) ((EntryProp) p).getItemType();
                all.put(item.getName(), item);
                entries(item, all);
            }
        }
    }

    /** A shallow copy: a new type object over the same properties. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
