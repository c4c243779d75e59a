/* Stand-in for the host platform's DynamicCollectionProperty: a collection of rows of one item type. */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicCollectionProperty extends DynamicProperty {
    private DynamicObjectType itemType;
    /** The item type as the platform's public field of the same name. */
    public DynamicObjectType _collectionItemPropertyType;

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
        this._collectionItemPropertyType = itemType;
    }
}
