/* Stand-in for the host platform's SaveServiceHelper: writes entities through the ORM stand-in. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

/**
 * Writes each object through Store in order and returns their primary keys; the overload taking an
 * option ignores it.
 */
public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objs) {
        Object[] pks = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            Store.save(objs[i]);
            pks[i] = objs[i].getPkValue();
        }
        return pks;
    }

    public static Object[] save(DynamicObject[] objs, OperateOption option) {
        return save(objs);
    }

    public static void update(DynamicObject obj) {
        Store.save(obj);
    }

    public static void update(DynamicObject[] objs) {
        save(objs);
    }

    public static OperationResult saveOperate(String entityNumber, DynamicObject[] objs, OperateOption option) {
        return OperationServiceHelper.executeOperate("save", entityNumber, objs, option);
    }
}
