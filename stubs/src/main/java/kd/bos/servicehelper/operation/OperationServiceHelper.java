/* Stand-in for the host platform's OperationServiceHelper: runs an entity's operation with the plug-ins its metadata binds. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Operation;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        return Operation.run(entityNumber, operationKey, dataEntities, option, Operation.bound(entityNumber, operationKey));
    }
}
