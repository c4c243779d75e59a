/* Stand-in for the host platform's BusinessDataWriter: saves entities (and their entries) through the ORM stand-in. */
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.stub.Store;

public class BusinessDataWriter {
    public static Object[] save(IDataEntityType type, Object[] dataEntities) {
        Object[] pks = new Object[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            Store.save((DynamicObject) dataEntities[i]);
            pks[i] = ((DynamicObject) dataEntities[i]).getPkValue();
        }
        return pks;
    }
}
