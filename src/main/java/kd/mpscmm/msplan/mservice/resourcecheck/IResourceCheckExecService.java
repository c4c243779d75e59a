package kd.mpscmm.msplan.mservice.resourcecheck;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;

/**
 * Contract for running one resource check. Results are maps with "result" (Boolean) and "msg".
 */
public interface IResourceCheckExecService {

    /**
     * Both methods report through the result/msg map and may also throw KDException.
     */
    Map<String, Object> exec(DynamicObject resourceCheckObj, DynamicObject resultTableDataObj) throws KDException;

    Map<String, Object> validData(DynamicObject resourceCheckObj) throws KDException;
}
