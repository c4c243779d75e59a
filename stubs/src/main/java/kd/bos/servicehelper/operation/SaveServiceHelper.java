/* Stand-in for the host platform's SaveServiceHelper: writes entities through the ORM stand-in. */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Operation;
import kd.bos.stub.Store;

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

    /** Runs the entity's save operation (no plug-ins are bound in the stand-in) and returns its result. */
    public static OperationResult saveOperate(String entity, DynamicObject[] objs, OperateOption option) {
        return Operation.run(entity, "save", objs, option, new ArrayList<>());
    }

    public static void update(DynamicObject obj) {
        Store.save(obj);
    }

    public static void update(DynamicObject[] objs) {
        save(objs);
    }
}
