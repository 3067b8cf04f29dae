/*
 * Runs one slice of undoing a write-in. It deletes the payroll calculation persons linked to the
 * slice's temporary rows, resets the rows whose person was deleted, and records a detail for every
 * row that could not be undone. All work runs in one transaction, which is rolled back on error or
 * if cancellation is seen after saving. The shared CountDownLatch is counted down on every exit
 * path, which lets the submitting service's await return. The verifyDetailList and
 * saveTempoararyDataList fields fill up during run and are read by its helpers.
 */
package kd.swc.hscs.business.hisdata.writein;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.ImportTaskFailMsgEnum;
import kd.swc.hsbp.common.enums.MigrationFailTypeEnum;
import kd.swc.hscs.business.hisdata.helper.ImportTaskHelper;
import kd.swc.hscs.business.hisdata.utils.DataCheckUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * <p/>
 *
 * @description 导入任务反写明细，异步任务。
 */
public class ImportTaskUnWriteInAsyncTask implements Runnable {

    private static final Log logger = LogFactory.getLog(ImportTaskUnWriteInAsyncTask.class);

    private Long calPayRollTaskId;

    private Long importTaskId;

    private List<DynamicObject> temporaryDataList;

    private Long verifyRecordId;

    private List<DynamicObject> saveTempoararyDataList;

    List<DynamicObject> verifyDetailList;

    private CountDownLatch countDownLatch;

    public ImportTaskUnWriteInAsyncTask(Long importTaskId, List<DynamicObject> temporaryDataList, Long calPayRollTaskId,
                                        Long verifyRecordId, CountDownLatch countDownLatch) {
        this.importTaskId = importTaskId;
        this.temporaryDataList = temporaryDataList;
        this.calPayRollTaskId = calPayRollTaskId;
        this.verifyRecordId = verifyRecordId;
        this.countDownLatch = countDownLatch;
        saveTempoararyDataList = new ArrayList<>(temporaryDataList.size());
        verifyDetailList = new ArrayList<>(10);
    }

    @Override
    public void run() {
        logger.info("start unWriteInTask");
        // A cancel seen before any work skips the slice entirely; the latch must still be counted
        // down here, or the service's await would never finish.
        if (ImportTaskHelper.checkIsCancel(MessageFormat.format("dataUnWriteIn_progress_{0}", String.valueOf(verifyRecordId)))) {
            countDownLatch.countDown();
            logger.info("cancel unWriteInTask");
            return;
        }
        // 设置事务
        TXHandle required = TX.required();
        Set<Long> successCalPersonIdSet = new HashSet<>(temporaryDataList.size());
        Map<Long, ImportTaskFailMsgEnum> failCalPersonMsgMap = new HashMap<>(temporaryDataList.size());
        int successCount = 0;
        int failCount = 0;
        try {
            logger.info("start unWriteIn");
            // 核算人员Id集合
            Set<Long> calPersonIdSet = temporaryDataList.stream().filter(temporaryData -> temporaryData.getLong("calpersonid") != 0)
                    .map(temporaryData -> temporaryData.getLong("calpersonid")).collect(Collectors.toSet());
            // 根据核算人员Id集合,批量删除工资核算人员,错误信息放入failCalPersonMsgMap中
            ImportTaskHelper.deleteCalPerson(calPersonIdSet, true, successCalPersonIdSet, failCalPersonMsgMap);

            DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_verifydetail");
            // 遍历临时表数据，区分删除失败与成功的数据
            for (DynamicObject temporaryData : temporaryDataList) {
                Long calPersonId = temporaryData.getLong("calpersonid");
                ImportTaskFailMsgEnum msgEnum = failCalPersonMsgMap.get(calPersonId);
                // A row fails only when its person id has an entry in the failure map; rows with
                // calpersonid 0 count as success unless the map holds that key.
                if (msgEnum != null) {
                    // 根据关联删除失败产生的错误明细
                    verifyDetailList.add(DataCheckUtils.getVerifyDetailObj(type, temporaryData,
                            MigrationFailTypeEnum.FAIL_TYPE_RELATION.getCode(), msgEnum, verifyRecordId));
                    failCount++;
                    continue;
                }
                successCount++;
                // A successful row loses its person link and moves to status "4"; the service only
                // selects status "5" rows, so these are not picked up again.
                temporaryData.set("calpersonid", null);
                temporaryData.set("datastatus", "4");
                // 添加进入saveTempoararyDataList
                saveTempoararyDataList.add(temporaryData);
            }
            logger.info("start saveTemporaryData");
            // 批量保存临时表状态
            saveTemporaryData();
            // Cancellation is checked again after the save, so a cancel during the delete discards
            // the work through rollback; the counts reported below are still the computed ones.
            if (ImportTaskHelper.checkIsCancel(MessageFormat.format("dataUnWriteIn_progress_{0}", String.valueOf(verifyRecordId)))) {
                logger.info("rollback for cancel");
                required.markRollback();
            } else {
                logger.info("start update process");
                // 未取消时,按删除成功的核算人员数扣减核算人员数
                ImportTaskHelper.updateCalPersonCount(calPayRollTaskId, -successCalPersonIdSet.size());
            }
        } catch (Exception exception) {
            logger.error("反写失败：", exception);
            required.markRollback();
            replenishUnKnownErrorDetail();
            // After a failure nothing is kept, so every row of the slice is counted as failed; for
            // example, 500 rows give 0 and 500.
            successCount = 0;
            failCount = temporaryDataList.size();
        } finally {
            required.close();
            // 更新各种状态
            ImportTaskHelper.updateWriteInProgress(successCount, failCount, importTaskId, calPayRollTaskId, true,
                    verifyRecordId, verifyDetailList);
            countDownLatch.countDown();
        }
        logger.info("end unWriteInTask");
    }

    // 批量保存临时表中的数据
    private void saveTemporaryData() {
        if (CollectionUtils.isEmpty(saveTempoararyDataList)) {
            return;
        }
        SWCDataServiceHelper temporaryDataHelper = new SWCDataServiceHelper("hsas_temporarydata");
        DynamicObject[] temporaryDatas = new DynamicObject[saveTempoararyDataList.size()];
        temporaryDatas = saveTempoararyDataList.toArray(temporaryDatas);
        temporaryDataHelper.save(temporaryDatas);
    }

    private void replenishUnKnownErrorDetail() {
        // Set.add returns false for an id already seen, so a row that already has a
        // relation-failure detail keeps it, and every other row gets exactly one
        // UNDEFINE_EXCEPTION detail.
        Set<Long> errorTemporaryDataIdSet = verifyDetailList.stream().map(verifyDetail -> verifyDetail.getLong("temporarydata")).collect(Collectors.toSet());
        DynamicObjectType verifyType = EntityMetadataCache.getDataEntityType("hsas_verifydetail");
        for (DynamicObject temporaryData : temporaryDataList) {
            Long temporaryDataId = temporaryData.getLong("id");
            if (errorTemporaryDataIdSet.add(temporaryDataId)) {
                verifyDetailList.add(DataCheckUtils.getVerifyDetailObj(verifyType, temporaryData,
                        MigrationFailTypeEnum.FAIL_TYPE_NULL.getCode(), ImportTaskFailMsgEnum.UNDEFINE_EXCEPTION, verifyRecordId));
            }
        }
    }
}
