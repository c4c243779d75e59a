/* Stand-in for the host platform's DynamicProperty: a named property with its column (alias). */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty, Cloneable {
    private String tableGroup;
    private String name;
    private String alias;
    private LocaleString displayName;
    private IDataEntityType parent;
    private Class<?> propertyType = Object.class;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    public Class<?> getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(Class<?> propertyType) {
        this.propertyType = propertyType;
    }

    public Object getValue(Object entity) {
        return ((DynamicObject) entity).get(name);
    }

    public void setValue(Object entity, Object value) {
        ((DynamicObject) entity).set(name, value);
    }

    /** Converts a value being set to the property's type (the platform's typed setters). */
    public Object toValue(Object value) {
        // Returned unchanged in this stub, while the platform converts it to the property's type.
        return value;
    }

    /** Value a new object starts with. */
    public Object getDefaultValue() {
        return null;
    }

    @Override
    public String toString() {
        return name;
    }

    public String getTableGroup() {
        return tableGroup;
    }

    public void setTableGroup(String tableGroup) {
        this.tableGroup = tableGroup;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
