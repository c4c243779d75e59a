/* Stand-in for the host platform's DataEntityPropertyCollection: properties in order, found by name. */
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    public DataEntityPropertyCollection() {
    }

    /** A copy of the properties of a type; this stand-in keeps neither the owner nor the flag. */
    public DataEntityPropertyCollection(Collection<? extends IDataEntityProperty> properties, IDataEntityType owner, boolean flag) {
        super(properties);
    }

    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty p : this) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }
}
