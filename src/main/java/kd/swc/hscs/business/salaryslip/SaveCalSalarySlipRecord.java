/*
 * Persists one cached batch of payslip release results and adds its outcome to the batch,
 * task-batch and overall record progress counts. saveCalResultData reads the batch DTO from a
 * per-record app cache and loads it into the instance fields. In one transaction it then writes or
 * updates hsas_salaryslip rows, copies each person's status onto hsas_calperson and inserts
 * hsas_calsalaryslipdetail rows. The success and failure counters gathered while writing detail
 * rows are then added to three progress tables under a distributed lock. The fields carry state
 * between these steps, so one instance handles one batch at a time.
 */
package kd.swc.hscs.business.salaryslip;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipDTO;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipPersonRecordDTO;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipRecordDTO;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.ReleaseStateEnum;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.thread.CalSalaryReleaseMsgThreadTask;

/**
 * 异步保存发布工资条结果数据
 */
public class SaveCalSalarySlipRecord {

    private static final Log logger = LogFactory.getLog(SaveCalSalarySlipRecord.class);
    /** 核算任务id */
    private Long           taskId;
    /** 记录id */
    private String         recordId;
    /** 核算任务发放批次id */
    private Long           batchId;
    /** 成功人数 */
    private int            successCount;
    /** 失败人数 */
    private int            failCount;
    /** 操作类型 **/
    private String         operationType;
    /** 人员结果集合 */
    private Map<Long, Map<String, Object>> responseMap;
    /** 是否同步发放 */
    private Boolean        isSyn;

    /**
     * Copies the batch identity and operation type into the fields later steps read, and resets
     * both counters so counts from an earlier batch on the same instance are not carried over.
     * batchId arrives as a string and is parsed, so a non-numeric value throws here, inside the
     * try, and takes the failure path. A null sync flag counts as false.
     */
    private void saveCalSalarySlipRecord(CalSalarySlipRecordDTO batchResult) {
        this.taskId = batchResult.getCalTaskId();
        this.recordId = batchResult.getRecordId();
        this.batchId = Long.parseLong(batchResult.getBatchId());
        this.operationType = batchResult.getOperationType();
        this.successCount = 0;
        this.failCount = 0;
        this.isSyn = batchResult.getSyn() == null ? Boolean.FALSE : batchResult.getSyn();
    }

    /**
     * 保存工资数据
     *
     * @param recordId
     *            记录id
     * @param cacheKey
     *            缓存key
     */
    public void saveCalResultData(String recordId, String cacheKey) {
        long beginTime = System.currentTimeMillis();
        // All batches of one record share this region, holding both their result DTOs and the
        // finished set; for record id 123 the region is SWC_CAL_SALARY_123.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_SALARY_%s", recordId));
        // 已处理完成的批次缓存key
        Set<String> finishSet = appCache.get("calBatchFinishSet", Set.class);
        // A cacheKey already in the finished set returns at once, so one batch's counts are added
        // to the progress tables at most once while the set is cached.
        if (finishSet == null) {
            finishSet = new HashSet<>(16);
        } else if (finishSet.contains(cacheKey)) {
            return;
        }

        // 发放结果
        CalSalarySlipRecordDTO batchResult = appCache.get(cacheKey, CalSalarySlipRecordDTO.class);
        // The DTO is removed from the cache in the final block below, so a missing entry means
        // nothing is left to write for this key.
        if (null == batchResult) {
            return;
        }
        // Slip rows, person statuses and detail rows are written under one required transaction
        // handle.
        Map<Long, CalSalarySlipPersonRecordDTO> failSalaryRecordMap = null;
        TXHandle txHandle = TX.required();
        try {
            // 保存本次发放结果信息
            saveCalSalarySlipRecord(batchResult);
            // 保存工资条数据
            saveOrUpdateSalarySlipData(batchResult.getCalSalarySlipList());
            // 更新状态
            List<CalSalarySlipPersonRecordDTO> calPersonList = batchResult.getCalPersonList();
            Map<Long, CalSalarySlipPersonRecordDTO> calPersonSalaryRecordMap = new HashMap<>(calPersonList.size());
            for (CalSalarySlipPersonRecordDTO dto : calPersonList) {
                calPersonSalaryRecordMap.put(dto.getCalPersonId(), dto);
            }

            // 更新人员核算信息--工资条发放状态
            updateCalTableSalaryStatus(batchResult.getOperationType(), calPersonSalaryRecordMap);
            // 保存人员工资条发放详情
            saveCalSalarySlipDetail(calPersonSalaryRecordMap);
        } catch (Exception e) {
            // Failure path: the transaction is marked for rollback, both operation locks on the
            // task are released, the batch's slips are cleared by primary key through the hspp
            // service, and every person is rewritten as RELEASEFAILED so the detail rows and
            // counters report the batch as failed.
            logger.error("save salarySlip result error,recordId={}", recordId, e);
            // 标记异常
            txHandle.markRollback();
            // 解锁-工资条回收
            unLock(CalPersonOperationEnum.OP_RECOVERSALARY.getOperationKey());
            // 解锁-创建工资条
            unLock(CalPersonOperationEnum.OP_CREATESALARY.getOperationKey());
            // 回滚工资条数据
            if (batchResult.getCalSalarySlipList() != null) {
                List<Long> salarySlipList = batchResult.getCalSalarySlipList().stream()
                        .map(CalSalarySlipDTO::getPrimaryKey).collect(Collectors.toList());
                SWCMServiceUtils.invokeSWCService("hspp", "IHSPPService", "clearSalaryByIds", new Object[] {salarySlipList});
            }

            List<CalSalarySlipPersonRecordDTO> calPersonList = batchResult.getCalPersonList();
            failSalaryRecordMap = new HashMap<>(calPersonList.size());
            for (CalSalarySlipPersonRecordDTO dto : calPersonList) {
                dto.setSalaryStatus(ReleaseStateEnum.RELEASEFAILED.getCode());
                failSalaryRecordMap.put(dto.getCalPersonId(), dto);
            }
        } finally {
            txHandle.close();
        }
        // The failed statuses and detail rows are written in a new transaction once the rolled-back
        // one is closed.
        if (failSalaryRecordMap != null) {
            TXHandle failTxHandle = TX.requiresNew();
            try {
                // 更新人员核算信息--工资条发放状态
                updateCalTableSalaryStatus(batchResult.getOperationType(), failSalaryRecordMap);
                // 保存人员工资条发放详情
                saveCalSalarySlipDetail(failSalaryRecordMap);
            } finally {
                failTxHandle.close();
            }
        }

        // 更新工资条发放进度，工资条发放记录、在线发放任务发放情况的成功失败统计
        // 需要保证锁的粒度
        String lockKey = "_updateSaveSalarySlipProcess_" + recordId;
        // The lock serialises the read-add-write of the three progress rows across batches of the
        // same record; without it two batches could read the same stored counts and one increment
        // would be lost.
        DLock lock = DLock.create(lockKey);
        try {
            // Waits until the lock is held. updateCalSalaryRecord runs last because on completion it
            // clears the whole cache region; the finished set is put back by the lines that
            // follow.
            lock.lock();
            updateCalBatch();
            updateCalTaskBatch();
            updateCalSalaryRecord(appCache);
            finishSet.add(cacheKey);
            appCache.put("calBatchFinishSet", finishSet);
        } catch (Exception e) {
            // If the progress update throws, the cacheKey is not marked finished, and both
            // operation locks are released so the task is not left locked.
            logger.error("save operation or updatestate error,recordId = {}", recordId, e);
            // 解锁-工资条回收
            unLock(CalPersonOperationEnum.OP_RECOVERSALARY.getOperationKey());
            // 解锁-创建工资条
            unLock(CalPersonOperationEnum.OP_CREATESALARY.getOperationKey());
        } finally {
            lock.unlock();
            lock.close();
            // The batch DTO is removed on every path, so the same cacheKey finds no DTO on a later
            // call even when it was not marked finished.
            appCache.remove(cacheKey);

            // Runs on every path, including failure, when operationType is not "2" and a slip list
            // exists; the notice task gets the current RequestContext and runs on the common async
            // pool, so this method does not wait for it.
            if (!"2".equals(operationType) && batchResult.getCalSalarySlipList() != null) {
                // 发送发放通知
                CalSalaryReleaseMsgThreadTask task = new CalSalaryReleaseMsgThreadTask(RequestContext.get(), batchResult.getCalSalarySlipList());
                SWCThreadPoolFactory.getCommonAsyncThreadpool().execute(task);
            }
            logger.info("end save salarySlip data :{}", System.currentTimeMillis() - beginTime);
        }
    }

    /**
     * 保存工资条的操作详情
     *
     * @param calPersonSalaryRecordMap
     *            核算人员发放状态信息
     */
    private void saveCalSalarySlipDetail(Map<Long, CalSalarySlipPersonRecordDTO> calPersonSalaryRecordMap) {
        // Builds one detail row per person, all sharing the record, batch, task, current user and
        // one timestamp, and counts outcomes into successCount and failCount for the three
        // progress updates. An empty map writes nothing.
        if (!calPersonSalaryRecordMap.isEmpty()) {
            SWCDataServiceHelper calDetailHelper = new SWCDataServiceHelper("hsas_calsalaryslipdetail");
            DynamicObjectCollection list = new DynamicObjectCollection();
            DynamicObject tempCalDetail = null;
            Long userId = RequestContext.get().getCurrUserId();
            Date date = new Date();
            for (Map.Entry<Long, CalSalarySlipPersonRecordDTO> entry : calPersonSalaryRecordMap.entrySet()) {
                tempCalDetail = calDetailHelper.generateEmptyDynamicObject();
                tempCalDetail.set("record", Long.parseLong(recordId));
                tempCalDetail.set("batch", batchId);
                tempCalDetail.set("caltask", taskId);
                tempCalDetail.set("calpersonid", entry.getKey());
                tempCalDetail.set("creator", userId);
                tempCalDetail.set("createtime", date);
                CalSalarySlipPersonRecordDTO calPersonSalaryRecordDTO = entry.getValue();
                // The row is filled before this check but added only at the end of the loop, so a
                // null DTO leaves no row and no count.
                if (calPersonSalaryRecordDTO == null) {
                    continue;
                }
                String salaryStatus = calPersonSalaryRecordDTO.getSalaryStatus();
                // 发放工资条成功
                if (!"2".equals(operationType) && ReleaseStateEnum.RELEASED.getCode().equals(salaryStatus)) {
                    ++successCount;
                    tempCalDetail.set("operationtype", "1");
                    tempCalDetail.set("salarystatus", "2");
                }

                // 发放工资条失败
                if (ReleaseStateEnum.RELEASEFAILED.getCode().equals(salaryStatus)) {
                    ++failCount;
                    tempCalDetail.set("operationtype", "1");
                    tempCalDetail.set("salarystatus", "5");
                }

                // 回收
                if (ReleaseStateEnum.RECOVERED.getCode().equals(salaryStatus)) {
                    ++successCount;
                    tempCalDetail.set("operationtype", "1");
                    tempCalDetail.set("salarystatus", "4");
                }

                // 自由重新发放的发放工资条成功
                if ("2".equals(operationType) && ReleaseStateEnum.RELEASED.getCode().equals(salaryStatus)) {
                    ++successCount;
                    tempCalDetail.set("operationtype", "1");
                    tempCalDetail.set("salarystatus", "6");
                }
                list.add(tempCalDetail);
            }
            calDetailHelper.save(list);
        }
    }

    /**
     * 更新人员核算表、工资条是否导入过明细、工资条发放状态
     *
     * @param operationType
     *            操作类型
     * @param calPersonSalaryRecordMap
     *            核算人员发放状态信息
     */
    private void updateCalTableSalaryStatus(String operationType, Map<Long, CalSalarySlipPersonRecordDTO> calPersonSalaryRecordMap) {
        // Loads the stored calperson rows by id, sets status and needs-pay-detail from the
        // matching DTO, and saves all rows in one update. Map ids with no stored row are ignored.
        if (!calPersonSalaryRecordMap.isEmpty()) {
            SWCDataServiceHelper calPersonHelper =
                new SWCDataServiceHelper("hsas_calperson");
            DynamicObject[] dynamicObjects = getCalPersonList(calPersonSalaryRecordMap.keySet());
            for (DynamicObject dynamicObject : dynamicObjects) {
                Long id = dynamicObject.getLong("id");
                CalSalarySlipPersonRecordDTO calPersonSalaryRecordDTO = calPersonSalaryRecordMap.get(id);
                if (null != calPersonSalaryRecordDTO) {
                    String salaryStatus = calPersonSalaryRecordDTO.getSalaryStatus();
                    dynamicObject.set("salarystatus", salaryStatus);
                    Boolean needPayDetail = calPersonSalaryRecordDTO.getNeedPayDetail();
                    dynamicObject.set("isneedpaydetail", needPayDetail);
                    // For synchronous releases only, a per-person result goes into responseMap, so
                    // setResponseMap must have been called with a mutable map first. Success means
                    // the status equals RECOVERED when operationType is "2", RELEASED otherwise.
                    if (isSyn != null && isSyn) {
                        if ("2".equals(operationType)) {
                            buildResponseMap(id, SWCStringUtils.equals(salaryStatus, ReleaseStateEnum.RECOVERED.getCode()),
                                ResManager.loadKDString("工资条已回收,但回收失败，错误详情请查看日志。", "SaveCalSalarySlipRecord_1", "swc-hscs-business", new Object[]{}));
                        } else {
                            buildResponseMap(id, SWCStringUtils.equals(salaryStatus, ReleaseStateEnum.RELEASED.getCode()),
                                ResManager.loadKDString("工资条已发布,但发布失败，错误详情请查看日志。", "SaveCalSalarySlipRecord_0", "swc-hscs-business", new Object[]{}));
                        }
                    }
                }
            }
            calPersonHelper.update(dynamicObjects);
        }
    }

    /**
     * 查询人员核算表对象数组
     *
     * @param calTableIdList
     *            核算表id
     *
     * @return DynamicObject[]
     */
    private DynamicObject[] getCalPersonList(Set<Long> calTableIdList) {
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        String selectProperties = "id,calmainid,salarystatus,isneedpaydetail";
        QFilter filter = new QFilter("id", "in", calTableIdList);
        return calPersonHelper.query(selectProperties, new QFilter[]{filter});
    }

    /**
     * 保存/更新工资条
     *
     * @param calSalarySlipList
     *            工资条实体
     */
    private void saveOrUpdateSalarySlipData(List<CalSalarySlipDTO> calSalarySlipList) {
        // DTOs flagged as updates only change issend and sendtime on existing slips found by
        // primary key; the rest become new rows with the DTO's own primary key. A null or empty
        // list writes nothing.
        if (null == calSalarySlipList || calSalarySlipList.isEmpty()) {
            return;
        }
        // 待更新的工资条
        Map<Long, CalSalarySlipDTO> salarySlipUpdateIds = new HashMap<>(16);
        // 待保存的工资条
        DynamicObject[] salarySlipSaveDatas = new DynamicObject[calSalarySlipList.size()];
        SWCDataServiceHelper helper =
            new SWCDataServiceHelper("hsas_salaryslip");
        List<Long> salarySlipSavePersonIds = new ArrayList<>(10);
        int index = 0;
        for (CalSalarySlipDTO calSalarySlipDTO : calSalarySlipList) {
            if (calSalarySlipDTO.getUpdate()) {
                salarySlipUpdateIds.put(calSalarySlipDTO.getPrimaryKey(), calSalarySlipDTO);
            } else {
                DynamicObject salarySlipData = helper.generateEmptyDynamicObject();
                setSalarySlipData(salarySlipData, calSalarySlipDTO);
                salarySlipSaveDatas[index] = salarySlipData;
                salarySlipSavePersonIds.add(calSalarySlipDTO.getCalpersonId());
                index++;
            }
        }
        // Runs before the new slips are saved, so the persons' older latest slips are flagged '0'
        // and the new rows keep the islastversion their DTO carries.
        updateSalarySlip(salarySlipSavePersonIds);
        // 处理更新工资条逻辑
        QFilter filter = new QFilter("id", "in", salarySlipUpdateIds.keySet());
        DynamicObject[] dynamicObjects = helper.query("id,issend,sendtime", new QFilter[]{filter});
        for (DynamicObject object : dynamicObjects) {
            Long id = object.getLong("id");
            CalSalarySlipDTO calSalarySlipDTO = salarySlipUpdateIds.get(id);
            String sendStatus = calSalarySlipDTO.getIssend();
            object.set("issend", sendStatus);
            Boolean isInvalidNotEdit =
                calSalarySlipDTO.getInvalidNotEdit() == null ? Boolean.FALSE : calSalarySlipDTO.getInvalidNotEdit();
            // sendtime is overwritten only when issend is "1" and invalidNotEdit is not set (null
            // counts as false).
            if ("1".equals(sendStatus) && !isInvalidNotEdit) {
                object.set("sendtime", calSalarySlipDTO.getSendtime());
            }
        }
        helper.update(dynamicObjects);
        // 保存工资条
        if (index > 0) {
            DynamicObject[] validSaveDatas = Arrays.copyOf(salarySlipSaveDatas, index);
            helper.save(validSaveDatas);
        }
    }

    /**
     * 更新工资条属性islastversion
     *
     * @param salarySlipSavePersonIds
     *            核算人员id
     */
    public void updateSalarySlip(List<Long> salarySlipSavePersonIds) {
        // Clears fislastversion on the persons' current latest slips by direct SQL. One
        // placeholder per id is appended, comma separated: three ids give "in (?,?,? ) ", with the
        // ids bound as parameters. An empty list returns before building an empty in list.
        if (salarySlipSavePersonIds.isEmpty()) {
            return;
        }
        StringBuilder stateSql = new StringBuilder("update t_hsas_salaryslip set fislastversion = '0' where fcalpersonid in (");
        Object[] entryIds = salarySlipSavePersonIds.toArray();
        // 拼装占位符
        for (int i = 0; i < entryIds.length; i++) {
            stateSql.append('?');
            if (i + 1 < entryIds.length) {
                stateSql.append(',');
            }
        }
        stateSql.append(" ) ");
        stateSql.append("and fislastversion = '1' ");
        SWCDbUtil.update(SWCConstants.SWC_ROUETE, stateSql.toString(), entryIds);
    }

    /**
     * 设置工资条
     *
     * @param salarySlipData
     *            工资条
     * @param calSalarySlipDTO
     *            工资条
     */
    private void setSalarySlipData(DynamicObject salarySlipData, CalSalarySlipDTO calSalarySlipDTO) {
        salarySlipData.set("id", calSalarySlipDTO.getPrimaryKey());
        salarySlipData.set("employee", calSalarySlipDTO.getEmployeeId());
        salarySlipData.set("salaryfile", calSalarySlipDTO.getSalaryfileId());
        salarySlipData.set("salaryfilev", calSalarySlipDTO.getSalaryfilevId());
        salarySlipData.set("payrolldate", calSalarySlipDTO.getPayrolldate());
        salarySlipData.set("calcount", calSalarySlipDTO.getCalcount());
        salarySlipData.set("startdate", calSalarySlipDTO.getStartdate());
        salarySlipData.set("enddate", calSalarySlipDTO.getEnddate());
        salarySlipData.set("paysubject", calSalarySlipDTO.getPaysubjectId());
        salarySlipData.set("paysubjectv", calSalarySlipDTO.getPaysubjectvId());
        salarySlipData.set("caption", calSalarySlipDTO.getCaption());
        salarySlipData.set("remark", calSalarySlipDTO.getRemark());
        salarySlipData.set("salaryview", calSalarySlipDTO.getSalaryviewId());
        salarySlipData.set("salaryviewv", calSalarySlipDTO.getSalaryviewvId());
        salarySlipData.set("encryptlevel", calSalarySlipDTO.getEncryptLevel());
        salarySlipData.set("encrypttype", calSalarySlipDTO.getEncryptType());
        salarySlipData.set("caltask", this.taskId);
        salarySlipData.set("calpersonid", calSalarySlipDTO.getCalpersonId());
        salarySlipData.set("salaryslipdata", calSalarySlipDTO.getStructureJsonString());
        salarySlipData.set("issend", calSalarySlipDTO.getIssend());
        salarySlipData.set("creator", calSalarySlipDTO.getCreator());
        salarySlipData.set("modifier", calSalarySlipDTO.getModifier());
        salarySlipData.set("createtime", calSalarySlipDTO.getCreatetime());
        salarySlipData.set("sendtime", calSalarySlipDTO.getSendtime());
        salarySlipData.set("islastversion", calSalarySlipDTO.getLastVersion());
    }

    /**
     * 更新工资条发放批次记录表
     */
    private void updateCalBatch() {
        // Adds this batch's counters to the stored counts; once their sum reaches totalcount the
        // status becomes "4" for operationType "2", else "2". Example: totalcount 10, stored 6 and
        // 1, plus 2 and 1 gives 8 + 2 = 10, so the status is set. The row must exist, as the
        // result is read without a null check.
        SWCDataServiceHelper helper =
            new SWCDataServiceHelper("hsas_calsalaryslipbatch");
        String selectProperties = "id,totalcount,successcount,failcount,salarystatus";
        QFilter filter = new QFilter("id", "=", batchId);
        DynamicObject obj = helper.queryOne(selectProperties, new QFilter[]{filter});
        int successBatchCount = successCount + obj.getInt("successcount");
        int failBatchCount = failCount + obj.getInt("failcount");
        obj.set("successcount", successBatchCount);
        obj.set("failcount", failBatchCount);
        int totalCount = obj.getInt("totalcount");
        if (successBatchCount + failBatchCount >= totalCount) {
            // 设置状态
            if ("2".equals(this.operationType)) {
                obj.set("salarystatus", "4");
            } else {
                obj.set("salarystatus", "2");
            }
        }
        helper.updateOne(obj);
    }

    /**
     * 更新在线发放任务批次表
     */
    private void updateCalTaskBatch() {
        // Same accumulation on the task batch row matched by record and task; on completion the
        // finished operation's lock is released, recover for "2" and create otherwise, so the task
        // can be operated again.
        SWCDataServiceHelper helper =
            new SWCDataServiceHelper("hsas_caltasksalarybatch");
        String selectProperties = "id,totalcount,successcount,failcount,salarystatus";
        QFilter filter = new QFilter("record.id", "=",
            Long.parseLong(recordId));
        filter.and(new QFilter("caltask.id", "=", taskId));
        DynamicObject obj = helper.queryOne(selectProperties, new QFilter[]{filter});
        int successBatchCount = successCount + obj.getInt("successcount");
        logger.info("salaryslip num is {}", successBatchCount);
        int failBatchCount = failCount + obj.getInt("failcount");
        obj.set("successcount", successBatchCount);
        obj.set("failcount", failBatchCount);
        int totalCount = obj.getInt("totalcount");
        if (successBatchCount + failBatchCount >= totalCount) {
            // 设置状态
            if ("2".equals(this.operationType)) {
                obj.set("salarystatus", "4");
                unLock(CalPersonOperationEnum.OP_RECOVERSALARY.getOperationKey());
            } else {
                obj.set("salarystatus", "2");
                unLock(CalPersonOperationEnum.OP_CREATESALARY.getOperationKey());
            }
        }
        helper.updateOne(obj);
    }

    /**
     * 更新工资条发放总进度表
     */
    private void updateCalSalaryRecord(ISWCAppCache appCache) {
        // Same accumulation on the overall record row; on completion it also stamps endtime and
        // clears the record's whole cache region, finished set included.
        SWCDataServiceHelper helper =
            new SWCDataServiceHelper("hsas_calsalarysliprecord");
        String selectProperties = "id,totalcount,successcount,failcount,salarystatus,endtime";
        QFilter filter = new QFilter("id", "=", Long.parseLong(recordId));
        DynamicObject obj = helper.queryOne(selectProperties, new QFilter[]{filter});
        int successBatchCount = successCount + obj.getInt("successcount");
        int failBatchCount = failCount + obj.getInt("failcount");
        obj.set("successcount", successBatchCount);
        obj.set("failcount", failBatchCount);
        int totalCount = obj.getInt("totalcount");
        if (successBatchCount + failBatchCount >= totalCount) {
            // 设置状态
            if ("2".equals(this.operationType)) {
                obj.set("salarystatus", "4");
            } else {
                obj.set("salarystatus", "2");
            }
            obj.set("endtime", new Date());
            // 发放完毕，则清空缓存中的对象
            appCache.clear();
        }
        helper.updateOne(obj);
    }

    /**
     * 构建返回信息
     *
     * @param calPersonId
     *            核算人员id
     * @param isSuccess
     *            是否成功
     * @param failMessage
     *            失败信息
     */
    private void buildResponseMap(Long calPersonId, Boolean isSuccess, String failMessage) {
        // An entry holds calPersonId and success, plus failMessage only on failure; a later call
        // for the same id replaces it.
        Map<String, Object> dataMap = new HashMap<>(6);
        dataMap.put("calPersonId", calPersonId);
        dataMap.put("success", isSuccess);
        if (!isSuccess) {
            dataMap.put("failMessage", failMessage);
        }
        responseMap.put(calPersonId, dataMap);
    }

    /**
     * 解锁
     *
     * @param key
     *            操作key
     */
    private void unLock(String key) {
        // Releases the given operation's lock on the payroll task named by taskId, so taskId must
        // already be set from the batch.
        PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(taskId), key);
    }

    /**
     * Returns the map given to setResponseMap, filled with per-person results for synchronous
     * releases.
     */
    public Map<Long, Map<String, Object>> getResponseMap() {
        return responseMap;
    }

    public void setResponseMap(Map<Long, Map<String, Object>> responseMap) {
        this.responseMap = responseMap;
    }
}
