/* Stand-in for the host platform's DynamicSimpleProperty. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {
    private boolean primaryKey;
    private boolean dbIgnore;

    public DynamicSimpleProperty() {
    }

    /**
     * Ignores defaultValue, which the platform keeps as the property's default.
     */
    public DynamicSimpleProperty(String name, Class<?> type, Object defaultValue) {
        setName(name);
        setPropertyType(type);
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }
}
