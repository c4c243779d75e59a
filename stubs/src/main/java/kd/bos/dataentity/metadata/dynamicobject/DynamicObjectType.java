/* Stand-in for the host platform's DynamicObjectType: a named type (table = alias) with ordered properties. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
    private String name;
    private String alias;
    private LocaleString displayName;
    private IDataEntityType parent;
    private ISimpleProperty primaryKey;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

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

    /**
     * Fixed in this stub for every type, unlike the platform, where each type carries its own
     * route key from its metadata.
     */
    public String getDBRouteKey() {
        return "msplan";
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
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

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public ISimpleProperty getPrimaryKey() {
        return primaryKey;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public DynamicProperty addProperty(DynamicProperty prop) {
        prop.setParent(this);
        properties.add(prop);
        if (prop instanceof ISimpleProperty && ((ISimpleProperty) prop).isPrimaryKey()) {
            primaryKey = (ISimpleProperty) prop;
        }
        return prop;
    }

    public DynamicSimpleProperty registerSimpleProperty(DynamicSimpleProperty prop) {
        return (DynamicSimpleProperty) addProperty(prop);
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }

    public boolean isQueryObj() {
        return false;
    }

    public IDataEntityProperty findProperty(String name) {
        return getProperty(name);
    }
}
