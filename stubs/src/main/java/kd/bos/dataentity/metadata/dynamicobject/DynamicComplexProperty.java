/* Stand-in for the host platform's DynamicComplexProperty: a reference to another object type. */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicComplexProperty extends DynamicProperty {
    private DynamicObjectType complexType;

    /** Turns a stored id into the referenced object; here an object holding just the id. */
    public Object resolve(Object id) {
        kd.bos.dataentity.entity.DynamicObject ref = new kd.bos.dataentity.entity.DynamicObject(getComplexType());
        ref.set(getComplexType().getPrimaryKey().getName(), id);
        return ref;
    }

    public DynamicObjectType getComplexType() {
        return complexType;
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }
}
