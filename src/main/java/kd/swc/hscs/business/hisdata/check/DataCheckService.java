/*
 * Validates imported temporary payroll rows of one import task before they are written. checkData
 * loads rows still prepared or in error, groups them by payroll-calculation-task name, and looks
 * up matching non-disused tasks. batchCheckData then handles each group: it rejects rows whose
 * task is missing or ambiguous, runs the history-import checks, and rejects repeated file numbers.
 * It saves the failures and submits the passing rows in chunks of 500 to DataCheckServiceTask on
 * the history-data pool. The cancel flag of verifyRecordId is checked before and after the
 * in-memory checks, so a cancelled run saves nothing further.
 */
package kd.swc.hscs.business.hisdata.check;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.ImportTaskFailMsgEnum;
import kd.swc.hsbp.common.enums.WriteTaskTypeEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.hisdata.utils.DataCheckUtils;

public class DataCheckService {

    private static final Log logger = LogFactory.getLog(DataCheckService.class);
    /**
     * Rows in either this status or DATASTATUS_CHECKERROR are selected, so rows that failed
     * earlier are checked again on a rerun.
     */
    private static final String DATASTATUS_PREPARED = "1";
    public static final String DATASTATUS_CHECKERROR = "2";
    private Long verifyRecordId;//校验记录
    private Long importTaskId;//导入任务id
    private String writeTaskType;//写入任务类型

    public DataCheckService(Long verifyRecordId, Long importTaskId, String writeTaskType) {
        this.verifyRecordId = verifyRecordId;
        this.importTaskId = importTaskId;
        this.writeTaskType = writeTaskType;
    }

    /**
     * 按薪酬核算任务分组校验导入任务的临时数据
     */
    public void checkData() {
        logger.info("checkData start,importTaskId={}", this.importTaskId);
        // Any failure is only logged, so callers get no exception and later groups are skipped
        // once one throws.
        try {
            SWCDataServiceHelper temporaryHelper = new SWCDataServiceHelper("hsas_temporarydata");
            QFilter qFilter = new QFilter("importtask.id", "=", this.importTaskId);
            qFilter.and(new QFilter("datastatus", "in", Arrays.asList(new String[]{DATASTATUS_PREPARED, DATASTATUS_CHECKERROR})));

            DynamicObjectCollection temporaryIds = temporaryHelper.queryOriginalCollection("id,caltask.name", new QFilter[]{qFilter});
            //按薪酬核算任务分组
            Map<String, List<DynamicObject>> temporaryMap = temporaryIds.stream().collect(Collectors.groupingBy(obj -> obj.getString("caltask.name")));

            // The task type decides which task types are searched, so the same name can match
            // different tasks under COMMON and history import.
            Map<String, List<DynamicObject>> calTaskMap = this.getCalTaskMap(temporaryMap.keySet(),this.writeTaskType);

            boolean isMulTimeOnePeriod = this.getMulTimeOnePeriodValue();

            // Each group is checked separately with its own id list; cancellation is re-checked
            // per group inside batchCheckData.
            for (Map.Entry<String, List<DynamicObject>> temporaryEntry : temporaryMap.entrySet()) {
                List<Long> temporaryIdList = temporaryEntry.getValue().stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
                this.batchCheckData(temporaryEntry.getKey(), calTaskMap, temporaryIdList, isMulTimeOnePeriod);
            }
        } catch (Exception ex) {
            logger.error("checkData error.", ex);
        }
        logger.info("checkData end,importTaskId={}", this.importTaskId);
    }

    /**
     *
     * 获取导入模板，是否支持同一核算任务重复执行
     *
     * @return
     */
    private boolean getMulTimeOnePeriodValue() {
        SWCDataServiceHelper importTaskHelper = new SWCDataServiceHelper("hsas_importtask");
        // The flag comes from the migration template of the import task and switches on the
        // calcount check in checkDataForHisDataImport.
        DynamicObject importTask = importTaskHelper.queryOriginalOne("id,migrationtpl.ismultimeoneperiod", this.importTaskId);
        return importTask.getBoolean("migrationtpl.ismultimeoneperiod");
    }

    /**
     * Maps period-type name to id, limited to records with status "C" and enable "1"; only key
     * presence is used later, as proof the type exists.
     */
    private Map<String, Long> getPeriodTypeMap(Set<String> periodTypeNameSet) {

        SWCDataServiceHelper periodTypeHelper = new SWCDataServiceHelper("hsbs_calperiodtype");

        String fields = "id,name";
        QFilter qFilter = new QFilter("name", "in", periodTypeNameSet);
        qFilter.and("status", "=", "C");
        qFilter.and("enable", "=", "1");

        DynamicObjectCollection periodTypes = periodTypeHelper.queryOriginalCollection(fields, new QFilter[]{qFilter});

        return periodTypes.stream().collect(Collectors.toMap(obj -> obj.getString("name"), obj -> obj.getLong("id"), (key1, key2) -> key1));
    }

    private void batchCheckData(String calTaskName, Map<String, List<DynamicObject>> calTaskMap, List<Long> temporaryIdList, boolean isMulTimeOnePeriod) {
        logger.info("batchCheckData start,importTaskId={},calTaskName={}", this.importTaskId, calTaskName);
        // Stops before any database reads if the verify record was cancelled.
        if (DataCheckUtils.isCancelOperate(this.verifyRecordId)) {
            logger.info("cancelOperate，importTaskId={}", this.importTaskId);
            return;
        }
        Set<String> empGroupNameSet = new HashSet<>(16);
        Set<String> adminOrgNameSet = new HashSet<>(16);
        // Rows are re-read by id with the same status filter, so rows whose status changed since
        // the grouping query are left out.
        DynamicObject[] dataArray = this.getTemporaryList(temporaryIdList, this.importTaskId);
        //需要先校验任务是否存在及是否唯一，如存在，才校验其他的
        Set<String> periodtypeNameSet = Arrays.asList(dataArray).stream().map(obj -> obj.getString("periodtype.name")).collect(Collectors.toSet());
        //根据薪酬核算周期类型名称，获取id
        Map<String, Long> periodTypeMap = getPeriodTypeMap(periodtypeNameSet);

        DynamicObjectCollection verifyList = new DynamicObjectCollection();
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_verifydetail");
        DynamicObjectCollection noCheckPassList = new DynamicObjectCollection();
        List<DynamicObject> tempList = new ArrayList<>(10);
        List<DynamicObject> passList = new ArrayList<>(10);
        List<DynamicObject> tempTaskIdList = null;
        DynamicObject calTask = null;
        for (DynamicObject obj : dataArray) {
            //检查整个模板中的数据有几个任务
            tempTaskIdList = calTaskMap.get(obj.getString("caltask.name"));
            // No task carries this name, so the row fails at once and skips every later check.
            if (SWCListUtils.isEmpty(tempTaskIdList)) {
                verifyList.add(DataCheckUtils.getVerifyDetailObj(type, obj, "0", ImportTaskFailMsgEnum.CALTASK_NOT_EXIST, this.verifyRecordId));
                noCheckPassList.add(obj);
            } else if (tempTaskIdList.size() > 1) {
                verifyList.add(DataCheckUtils.getVerifyDetailObj(type, obj, "2", ImportTaskFailMsgEnum.CALTASK_HAS_MULTIPLE_FORCHECK, this.verifyRecordId));
                noCheckPassList.add(obj);
            } else {
                calTask = tempTaskIdList.get(0);
                if (obj.getDynamicObject("caltask") == null) {
                    // A row that only named its task gets the matched task object attached, so
                    // later steps see a filled caltask.
                    obj.set("caltask", calTask);
                }
                if (WriteTaskTypeEnum.HISDATAIMPORT.getCode().equals(this.writeTaskType)) {
                    // The first failing history-import check already added its verify detail, so
                    // the row is only marked failed here.
                    if (checkDataForHisDataImport(verifyList, periodTypeMap, type, calTask, obj, isMulTimeOnePeriod)) {
                        noCheckPassList.add(obj);
                        continue;
                    }
                    // Only names typed without a resolved reference are collected; they are
                    // resolved in one query after the loop.
                    if (SWCStringUtils.isNotEmpty(obj.getString("adminorg.name")) && obj.getDynamicObject("adminorg") == null) {
                        adminOrgNameSet.add(obj.getString("adminorg.name"));
                    }
                    // Employee-group names are gathered only for rows without a file number.
                    if (SWCStringUtils.isEmpty(obj.getString("filenumber")) && SWCStringUtils.isNotEmpty(obj.getString("empgroup.name"))) {
                        empGroupNameSet.add(obj.getString("empgroup.name"));
                    }
                }
                // Rows without a file number pass directly; rows with one wait for the duplicate
                // check below.
                if (SWCStringUtils.isEmpty(obj.getString("filenumber"))) {
                    passList.add(obj);
                } else {
                    tempList.add(obj);
                }
            }
        }

        Map<String, List<DynamicObject>> fileNumberMap = tempList.stream().collect(Collectors.groupingBy(obj -> obj.getString("filenumber")));

        for (Map.Entry<String, List<DynamicObject>> fileNumberEntry : fileNumberMap.entrySet()) {
            // A repeated file number fails every row that carries it: three rows with "A" all
            // fail, not just two.
            if (fileNumberEntry.getValue().size() > 1) {
                this.addSalaryFileRepeatErrorData(fileNumberEntry.getValue(), type, verifyList, noCheckPassList);
            } else {
                passList.addAll(fileNumberEntry.getValue());
            }
        }
        // These status and audit changes live only in memory until saveDataCheckResult persists
        // them.
        for (DynamicObject detailData : noCheckPassList) {
            detailData.set("datastatus", DATASTATUS_CHECKERROR);
            detailData.set("modifytime", new Date());
            detailData.set("modifier", RequestContext.get().getCurrUserId());
        }
        // A cancel that arrives during the loop skips saving the failures and dispatching the
        // passes.
        if (DataCheckUtils.isCancelOperate(this.verifyRecordId)) {
            logger.info("cancelOperate，importTaskId={}", this.importTaskId);
            return;
        }
        if (!SWCListUtils.isEmpty(noCheckPassList)) {
            DataCheckUtils.saveDataCheckResult(verifyList, noCheckPassList, 0, noCheckPassList.size(), this.verifyRecordId);
        }

        if (passList.size() == 0) {
            return;
        }

        //获取员工组
        Map<String, Long> empGroupMap = this.getEmpGroupMap(empGroupNameSet);

        //获取行政组织
        Map<String, Long> adminOrgMap = this.getAdminOrgMap(adminOrgNameSet);

        // All rows here share one task name that matched exactly one task, so the calTask left
        // from the loop is that task for every chunk.
        List<List<DynamicObject>> batchPassList = SWCListUtils.split(passList, 500);

        DataCheckServiceTask serviceTask = null;
        for (List<DynamicObject> obj : batchPassList) {
            serviceTask = new DataCheckServiceTask(RequestContext.get(), obj, this.verifyRecordId, calTask, this.writeTaskType, empGroupMap, adminOrgMap);
            // Submission does not wait, so this method returns before the chunks are checked.
            SWCThreadPoolFactory.getHisdataIntegrateThreadpool().submit(serviceTask);
        }
        logger.info("batchCheckData end,importTaskId={},calTaskName={}", this.importTaskId, calTaskName);
    }

    /**
     * Runs history-import checks in a fixed order, adds a verify detail for the first failure
     * only, and returns true; it returns false when all checks pass.
     */
    private boolean checkDataForHisDataImport(DynamicObjectCollection verifyList, Map<String, Long> periodTypeMap,
                                              DynamicObjectType type, DynamicObject calTask, DynamicObject obj, boolean isMulTimeOnePeriod) {
        //检查薪酬核算组，是否启用
        if (!"1".equals(obj.getString("payrollgroup.enable"))) {
            verifyList.add(DataCheckUtils.getVerifyDetailObj(type, obj, "0", ImportTaskFailMsgEnum.PAYROLLGROUP_NOT_EXIST, this.verifyRecordId));
            return true;
        }
        //检查薪酬核算组，是否匹配
        if (calTask.getLong("payrollgroup.id") != obj.getLong("payrollgroup.id")) {
            verifyList.add(DataCheckUtils.getVerifyDetailObj(type, obj, "1", ImportTaskFailMsgEnum.CALTASK_AND_PAYROLLGROUP_NOT_MATCH, this.verifyRecordId));
            return true;
        }
        //检查薪酬场景不为空，检查薪酬场景是否启用
        if (0L != obj.getLong("payrollscene.id") && !"1".equals(obj.getString("payrollscene.enable"))) {
            verifyList.add(DataCheckUtils.getVerifyDetailObj(type, obj, "0", ImportTaskFailMsgEnum.PAYROLLSCENCE_NOT_EXIST, this.verifyRecordId));
            return true;
        }
        //检查薪酬场景是否匹配
        if (0L != obj.getLong("payrollscene.id") && calTask.getLong("payrollscene.id") != obj.getLong("payrollscene.id")) {
            verifyList.add(DataCheckUtils.getVerifyDetailObj(type, obj, "1", ImportTaskFailMsgEnum.CALTASK_AND_PAYROLLSCENCE_NOT_MATCH, this.verifyRecordId));
            return true;
        }
        //检查薪酬核算周期类型是否存在
        if (!periodTypeMap.containsKey(obj.getString("periodtype.name"))) {
            verifyList.add(DataCheckUtils.getVerifyDetailObj(type, obj, "0", ImportTaskFailMsgEnum.CALPERIODTYPE_NOT_EXIST, this.verifyRecordId));
            return true;
        }
        //检查薪酬核算任务与核算周期是否匹配
        if (!SWCStringUtils.equals(calTask.getString("periodtype.name"), obj.getString("periodtype.name")) || !SWCStringUtils.equals(calTask.getString("period.name"), obj.getString("period.name"))) {
            verifyList.add(DataCheckUtils.getVerifyDetailObj(type, obj, "1", ImportTaskFailMsgEnum.CALTASK_AND_CALPERIOD_NOT_MATCH, this.verifyRecordId));
            return true;
        }
        //检查薪酬核算任务轮次数是否匹配
        if (isMulTimeOnePeriod && calTask.getInt("calcount") != obj.getInt("calcount")) {
            verifyList.add(DataCheckUtils.getVerifyDetailObj(type, obj, "1", ImportTaskFailMsgEnum.CALTASK_CALCOUNT_NOT_MATCH, this.verifyRecordId));
            return true;
        }
        return false;
    }

    private Map<String, Long> getEmpGroupMap(Set<String> empGroupNameSet) {
        // An empty set returns an empty map without querying.
        if (empGroupNameSet.size() == 0) {
            return new HashMap<>(0);
        }
        SWCDataServiceHelper empGroupHelper = new SWCDataServiceHelper("hbss_empgroup");

        String fields = "id,name";
        QFilter qFilter = new QFilter("name", "in", empGroupNameSet);
        qFilter.and("status", "=", "C");
        qFilter.and("enable", "=", "1");

        DynamicObjectCollection empGroups = empGroupHelper.queryOriginalCollection(fields, new QFilter[]{qFilter});

        // When names repeat, the merge function keeps the first id found.
        return empGroups.stream().collect(Collectors.toMap(obj -> obj.getString("name"), obj -> obj.getLong("id"), (key1, key2) -> key1));
    }

    private Map<String, Long> getAdminOrgMap(Set<String> adminOrgNameSet) {
        if (adminOrgNameSet.size() == 0) {
            return new HashMap<>(0);
        }
        SWCDataServiceHelper adminOrgHelper = new SWCDataServiceHelper("haos_adminorghrf7");

        String fields = "id,name";
        QFilter qFilter = new QFilter("name", "in", adminOrgNameSet);
        qFilter.and("status", "=", "C");
        // Besides the name and status, only current history versions with the fixed otclassify
        // value are matched.
        qFilter.and(BaseDataHisHelper.getHisCurrFilter());
        qFilter.and("otclassify", "=", 1010L);

        DynamicObjectCollection adminOrgs = adminOrgHelper.queryOriginalCollection(fields, new QFilter[]{qFilter});

        return adminOrgs.stream().collect(Collectors.toMap(obj -> obj.getString("name"), obj -> obj.getLong("id"), (key1, key2) -> key1));
    }

    private void addSalaryFileRepeatErrorData(List<DynamicObject> list, DynamicObjectType type, DynamicObjectCollection verifyList, DynamicObjectCollection noCheckPassList) {
        for (DynamicObject item : list) {
            verifyList.add(DataCheckUtils.getVerifyDetailObj(type, item, "2", ImportTaskFailMsgEnum.SALARYFILE_HAS_EXIST, this.verifyRecordId));
            noCheckPassList.add(item);
        }
    }

    /**
     * The import-task and status filters are repeated so only rows of this task that are still
     * unprocessed are returned.
     */
    private DynamicObject[] getTemporaryList(List<Long> temporaryIdList, Long importTaskId) {
        SWCDataServiceHelper temporaryHelper = new SWCDataServiceHelper("hsas_temporarydata");

        String fields = "id,datastatus,modifier,modifytime," +
                "caltask,caltask.id,caltask.name," +
                "payrollgroup,payrollscene,periodtype,period,empnumber,empname,filenumber," +
                "adminorg,adminorg,empgroup,empgroup," +
                "workstartdate,calcount";
        QFilter qFilter = new QFilter("id", "in", temporaryIdList);
        qFilter.and(new QFilter("importtask.id", "=", importTaskId));
        qFilter.and("datastatus", "in", Arrays.asList(new String[]{DATASTATUS_PREPARED, DATASTATUS_CHECKERROR}));

        return temporaryHelper.query(fields, new QFilter[]{qFilter});
    }

    private Map<String, List<DynamicObject>> getCalTaskMap(Set<String> nameSet, String writeTaskType) {
        SWCDataServiceHelper calTaskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");

        String fields = "id,name,payrollgroup.id,payrollscene.id,periodtype.name,period.name,period.id,startdate,enddate,tasktype,islimitadd,calcount";
        QFilter qFilter = new QFilter("name", "in", nameSet);
        qFilter.and("taskstatus", "!=", CalPayrollTaskStateEnum.DISUSED.getCode());
        // COMMON writes search task types "0" and "1"; every other write type searches only type
        // "2".
        if (WriteTaskTypeEnum.COMMON.getCode().equals(writeTaskType)) {
            qFilter.and("tasktype", "in", new String[]{"0", "1"});
        } else {
            qFilter.and("tasktype", "=", "2");
        }
        DynamicObjectCollection calTasks = calTaskHelper.queryOriginalCollection(fields, new QFilter[]{qFilter});

        // Grouping by name keeps every task that shares a name, and batchCheckData uses the list
        // size to reject ambiguous names.
        return calTasks.stream().collect(Collectors.groupingBy(obj -> obj.getString("name")));
    }

}
