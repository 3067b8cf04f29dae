/*
 * Saves a batch of generated cost setup result objects on a worker thread. Objects with an empty
 * "entryentity" collection are first removed from the list. References on the remaining objects
 * are reloaded, and the whole array goes through the local "save" operation with permission checks
 * turned off. Failures are only logged, so the thread that runs it gets no error back from run().
 */
package kd.swc.hscs.business.cost.runnable;

import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsbp.common.util.SWCListUtils;

/**
 * 保存成本设置结果
 */
public class CostSetUpSaveRunnable implements Runnable {

    private static final Log LOGGER = LogFactory.getLog(CostSetUpSaveRunnable.class);


    /**
     * The caller passes this list in and it is filtered in place, so objects without entries are
     * also removed from the caller's list.
     */
    private List<DynamicObject> costSetupRstList;

    public CostSetUpSaveRunnable(List<DynamicObject> costSetupRstList) {
        this.costSetupRstList = costSetupRstList;
    }

    @Override
    public void run() {
        saveCostInfo();
    }

    private void saveCostInfo() {
        try {
            // Any exception is caught below and only its message is logged, so the thread never
            // fails. This includes an exception thrown during the save.
            LOGGER.info("CostSetUpSaveRunnable costSetupRstList size:{}", costSetupRstList.size());
            if (!SWCListUtils.isEmpty(costSetupRstList)) {
                // 注意:防止数据为空时生成空分录单据
                removeEmptyCostSetUpRst(costSetupRstList);
                LOGGER.info("CostSetUpSaveRunnable costSetupRstList finally not empty size:{}", costSetupRstList.size());
                // The array is built after filtering. It can be empty if every object lacked
                // entries, and in that case nothing is saved.
                DynamicObject[] costSetupRstArray = costSetupRstList.toArray(new DynamicObject[0]);
                if (costSetupRstArray.length > 0) {
                    // The type of the first element stands for the whole array when references are
                    // reloaded.
                    DynamicObjectType entityType = costSetupRstArray[0].getDynamicObjectType();
                    OperationResult operationResult = invokeSetUpRstHisBatchSaveOp(costSetupRstArray, entityType);
                    if (!operationResult.isSuccess()) {
                        // A failed result is not thrown. Each error or validation message is
                        // logged on its own line.
                        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
                        for (IOperateInfo operateInfo : allErrorOrValidateInfo) {
                            String message = operateInfo.getMessage();
                            LOGGER.error("CostSetUpSaveRunnable saveCostInfo invokeSetUpRstHisBatchSaveOp error{}",message);
                        }
                    }
                }
            }
            LOGGER.info("CostSetUpSaveRunnable saveCostInfo end");
        } catch (Exception e) {
            LOGGER.error("CostSetUpSaveRunnable save fail message:{}", e.getMessage());
        }

    }

    /**
     * 执行成本设置保存
     */
    private static OperationResult invokeSetUpRstHisBatchSaveOp(DynamicObject[] costSetupRstArray,
            DynamicObjectType entityType) {

        // 重新加载引用的基础资料
        BusinessDataServiceHelper.loadRefence(costSetupRstArray, entityType);
        // References are reloaded before the save so the objects carry their base data. The
        // variables set below turn off the right, data-permission and special data-permission
        // checks, and set ignoreResetEnable.
        OperateOption operateOption = OperateOption.create();

        // 忽略权限校验
        operateOption.setVariableValue("ishasright", "true");
        operateOption.setVariableValue("skipCheckDataPermission", "true");
        operateOption.setVariableValue("skipCheckSpecialDataPermission", "true");
        operateOption.setVariableValue("ignoreResetEnable", "true");

        OperationServiceImpl opImpl = new OperationServiceImpl();
        // The whole array is saved in one in-process call, so one batch gives one OperationResult.
        return opImpl.localInvokeOperation("save", costSetupRstArray, operateOption);
    }

    /**
     * 删除无分录的数据
     */
    private void removeEmptyCostSetUpRst(List<DynamicObject> costSetupRstList) {
        if (!SWCListUtils.isEmpty(costSetupRstList)) {
            Iterator<DynamicObject> iterator = costSetupRstList.iterator();
            while (iterator.hasNext()) {
                DynamicObject costSetupRstObj = iterator.next();
                // An object counts as empty when SWCListUtils.isEmpty reports its "entryentity"
                // collection as empty. Saving it would create a document with no entry rows.
                DynamicObjectCollection costSetUpRstEntryColl = costSetupRstObj.getDynamicObjectCollection("entryentity");
                if (SWCListUtils.isEmpty(costSetUpRstEntryColl)) {
                    // Removing through the iterator lets the list change while it is being
                    // scanned, without a ConcurrentModificationException.
                    iterator.remove();
                }
            }
        }
    }


}
