/* Stand-in for the host platform's BasedataProp: a reference to a base-data entity, stored as its id. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.stub.Store;

public class BasedataProp extends DynamicComplexProperty {
    private String baseEntityId;
    private String displayProp = "name";
    private String refIdPropName;
    private DynamicSimpleProperty refIdProp;

    /** A new simple property for the referenced id (named after this field with "_id"). */
    public DynamicSimpleProperty createRefIDProp() {
        DynamicSimpleProperty p = new DynamicSimpleProperty();
        p.setName(getName() + "_id");
        p.setAlias(getAlias());
        return p;
    }

    public String getRefIdPropName() {
        return refIdPropName;
    }

    public void setRefIdPropName(String refIdPropName) {
        this.refIdPropName = refIdPropName;
    }

    public DynamicSimpleProperty getRefIdProp() {
        return refIdProp;
    }

    public void setRefIdProp(DynamicSimpleProperty refIdProp) {
        this.refIdProp = refIdProp;
    }

    public BasedataProp() {
        setPropertyType(DynamicObject.class);
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    @Override
    public DynamicObjectType getComplexType() {
        if (super.getComplexType() == null) {
            setComplexType(EntityMetadataCache.getDataEntityType(baseEntityId));
        }
        return super.getComplexType();
    }

    /** Column type of the stored id. */
    public String getColumnType() {
        return "string".equals(Store.pkKind(getComplexType())) ? "VARCHAR(100)" : "BIGINT";
    }

    @Override
    public Object toValue(Object v) {
        if (v == null || v instanceof DynamicObject) {
            return v;
        }
        if (v instanceof Number && ((Number) v).longValue() == 0L || "".equals(v)) {
            return null;
        }
        return Store.pkValue(getComplexType(), v);
    }

    @Override
    public Object resolve(Object id) {
        DynamicObject found = Store.loadSingle(getComplexType().getName(), id);
        return found != null ? found : super.resolve(id);
    }
}
