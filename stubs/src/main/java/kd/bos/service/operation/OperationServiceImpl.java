/*
 * Stand-in for the platform's operation service: the "save" operation stores the objects in the
 * in-memory store of their entity.
 */
package kd.bos.service.operation;

import java.util.Arrays;

import host.DataStore;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;

public class OperationServiceImpl {
    public OperationResult localInvokeOperation(String opKey, DynamicObject[] objs, OperateOption option) {
        if (!"save".equals(opKey)) {
            throw new KDBizException("operation not supported by the stand-in: " + opKey);
        }
        OperationResult result = new OperationResult();
        if (objs.length > 0) {
            DataStore.save(objs[0].getDataEntityType().getName(), Arrays.asList(objs));
            Arrays.stream(objs).forEach(o -> result.getSuccessPkIds().add(o.getPkValue()));
        }
        return result;
    }
}
