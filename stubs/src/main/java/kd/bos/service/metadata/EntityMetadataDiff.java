// Stand-in for the host platform's entity metadata diff: removing an item, or changing a type, column or table, breaks compatibility.
package kd.bos.service.metadata;

public class EntityMetadataDiff extends AbstractMetadataDiff {
    @Override
    protected boolean isCompatible(String action, String itemType, String attr) {
        return !"Remove".equals(action) && !("Modify".equals(action)
                && ("Type".equals(attr) || "FieldName".equals(attr) || "TableName".equals(attr)));
    }
}
