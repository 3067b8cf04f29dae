/*
 * Validates one batch of imported historical payroll staging rows against employees, salary files,
 * the payroll task and other tasks in the same period, then saves a verify detail for each failure
 * and a status for each row. call() runs on a worker thread after installing a copy of the request
 * context. Rows without a file number are checked through employee records and the shared
 * name-to-ID maps for employee groups and admin orgs. Rows with a file number are checked against
 * the salary file, duplicates in this and sibling tasks, and the file version valid for the task.
 * Rows that pass go through an extension plugin hook; failing rows get status 2, passing rows
 * status 3. Cancellation is checked before and after the checks, and any exception hands the whole
 * batch to the exception save path.
 */
package kd.swc.hscs.business.hisdata.check;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hscs.business.extpoint.ISalaryHisDataExtPlugin;
import kd.sdk.swc.hscs.common.dto.DataCheckFailDTO;
import kd.sdk.swc.hscs.common.events.HisDataTaskCheckEventArgs;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.ImportTaskFailMsgEnum;
import kd.swc.hsbp.common.enums.WriteTaskTypeEnum;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCDateUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.business.hisdata.utils.DataCheckUtils;

import org.jetbrains.annotations.NotNull;

/**
 * 数据校验
 */
public class DataCheckServiceTask implements Callable<String> {

    private static final Log logger = LogFactory.getLog(DataCheckServiceTask.class);

    /**
     * Context captured by the submitting thread; call() installs a copy of it so
     * RequestContext.get() works inside the worker thread.
     */
    private RequestContext requestContext;

    /** 历史临时表数据 */
    private List<DynamicObject> temporaryList;

    /** 算薪任务对象 */
    private DynamicObject calTask;

    /** 数据校验记录ID */
    private Long verifyRecordId;

    /**
     * 任务类型
     */
    private String writeTaskType;

    /** 员工组Name-ID */
    private Map<String, Long> empGroupMap;

    /** 行政组织Name-ID */
    private Map<String, Long> adminOrgMap;

    /**
     * Only stores references: the lists and maps stay shared with the caller, and call() changes
     * the temporaryList rows in place.
     */
    public DataCheckServiceTask(RequestContext requestContext, List<DynamicObject> temporaryList,
        Long verifyRecordId, DynamicObject calTask, String writeTaskType, Map<String, Long> empGroupMap,
        Map<String, Long> adminOrgMap) {
        this.requestContext = requestContext;
        this.temporaryList = temporaryList;
        this.verifyRecordId = verifyRecordId;
        this.calTask = calTask;
        this.writeTaskType = writeTaskType;
        this.empGroupMap = empGroupMap;
        this.adminOrgMap = adminOrgMap;
    }

    /**
     * 数据校验
     */
    @Override
    public String call() throws Exception {
        // Must run before any RequestContext.get() below, including the trace ID in the next log
        // line and the modifier user ID stamped on rows.
        RequestContext.copyAndSet(requestContext);
        logger.info("dataCheckTask begin,importTaskId={},traceId={}", calTask.getLong("id"),
            RequestContext.get().getTraceId());

        try {
            // 取消操作
            if (DataCheckUtils.isCancelOperate(verifyRecordId)) {
                logger.info("cancelOperate");
                // Returning here leaves the batch as it was and saves no verify details.
                return null;
            }

            // 无薪资档案编号的收集员工编号，否则收集薪资档案编号
            Set<String> empNumberSet = new HashSet<>(16);
            Set<String> fileNumberSet = new HashSet<>(16);
            for (DynamicObject obj : temporaryList) {
                // Each row feeds exactly one set. An empty file number sends its employee number
                // to the employee lookup, so a row with both fields filled is matched by file
                // number only.
                if (SWCStringUtils.isEmpty(obj.getString("filenumber"))) {
                    empNumberSet.add(obj.getString("empnumber"));
                } else {
                    fileNumberSet.add(obj.getString("filenumber"));
                }
            }

            // Rows that pass the no-file-number path are added here directly; rows with a file
            // number join later from checkFileHasHisAndRepeat.
            DynamicObjectCollection checkPassList = new DynamicObjectCollection();
            Map<String, List<DynamicObject>> personMap = getPersonData(empNumberSet);
            // 获取所有的员工薪资档案
            Map<String, DynamicObject> fileMap = getSalaryFileData(fileNumberSet);

            // 数据校验结果集合
            DynamicObjectCollection verifyList = new DynamicObjectCollection();
            // Entity type for verify-detail objects; every failure becomes one such object built
            // by DataCheckUtils.getVerifyDetailObj.
            DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_verifydetail");

            // 校验不通过
            DynamicObjectCollection noCheckPassList = new DynamicObjectCollection();
            // 数据校验通过：Map<薪资档案ID,导入临时表数据>
            Map<Long, DynamicObject> temporaryMap = new HashMap<>(16);
            DynamicObject salaryFile = null;
            for (DynamicObject temporary : temporaryList) {
                // 导入匹配规则校验
                if (SWCStringUtils.isEmpty(temporary.getString("filenumber"))) {
                    checkDataForNoFileNumber(checkPassList, personMap, verifyList, type, noCheckPassList, temporary);
                } else {
                    // Lookup uses the exact file number string, which is also the key built in
                    // getSalaryFileData.
                    salaryFile = fileMap.get(temporary.getString("filenumber"));
                    // 校验薪资档案
                    if (salaryFile == null) {
                        verifyList.add(DataCheckUtils.getVerifyDetailObj(type, temporary,
                            "0", ImportTaskFailMsgEnum.SALARYFILE_NOT_EXIST,
                            verifyRecordId));
                        noCheckPassList.add(temporary);
                    } else if (salaryFile.getLong("payrollgroup.id") != calTask.getLong("payrollgroup.id")) {
                        verifyList.add(DataCheckUtils.getVerifyDetailObj(type, temporary,
                            "1", ImportTaskFailMsgEnum.SALARYFILE_AND_PAYROLLGROUP_NOT_MATCH,
                            verifyRecordId));
                        noCheckPassList.add(temporary);
                    } else if (salaryFile.getString("employee.empnumber").equals(temporary.getString("empnumber"))
                        && salaryFile.getString("employee.name").equals(temporary.getString("empname"))) {
                        // Both employee number and name must equal the file's employee. Passing
                        // rows are keyed by salary file ID, so a later row for the same file
                        // replaces the earlier one in temporaryMap.
                        temporaryMap.put(salaryFile.getLong("id"), temporary);
                    } else {
                        verifyList.add(DataCheckUtils.getVerifyDetailObj(type, temporary,
                            "1",
                            ImportTaskFailMsgEnum.SALARYFILE_AND_PERSON_NOT_EXIST, verifyRecordId));
                        noCheckPassList.add(temporary);
                    }
                }
            }

            // 校验薪资档案历史、重复数据等
            checkPassList.addAll(checkFileHasHisAndRepeat(verifyList, type, noCheckPassList, temporaryMap));

            // 方案自定义扩展服务导入前校验
            checkPassList = invokeDataCheckExtService(checkPassList, noCheckPassList, verifyList);

            // 校验不通过的数据状态置为2
            for (DynamicObject obj : noCheckPassList) {
                // Every failed row is stamped with status 2, the current time and the current
                // user. noCheckPassList holds failures from every earlier step, including the
                // plugin hook.
                obj.set("datastatus", "2");
                obj.set("modifytime", new Date());
                obj.set("modifier", RequestContext.get().getCurrUserId());
            }

            // Counts come from verify details, not rows: 10 rows with 3 verify details give
            // successCount 7 and failCount 3. This holds only while each failing row produces
            // exactly one detail.
            int failCount = verifyList.size();
            int successCount = temporaryList.size() - failCount;

            // Failed rows are merged into checkPassList, so the save call receives both passed
            // (status 3) and failed (status 2) rows in one collection, with the verify details
            // passed separately.
            checkPassList.addAll(noCheckPassList);
            // 取消操作
            if (DataCheckUtils.isCancelOperate(verifyRecordId)) {
                // A cancel found after checking discards all results, even though the rows in
                // memory were already restamped.
                logger.info("cancelOperate");
                return null;
            }
            logger.info("successCount={}，failCount={}", successCount, failCount);
            // 保存数据结果
            DataCheckUtils.saveDataCheckResult(verifyList, checkPassList, successCount, failCount, verifyRecordId);
        } catch (Exception e) {
            // Any failure during checking or saving lands here. The whole input batch, not just
            // the rows already processed, goes to saveDataAfterException, and progress is reported
            // as 0 with the batch size.
            logger.error("dataCheckServiceTask error", e);
            DynamicObjectCollection tempList = new DynamicObjectCollection();
            tempList.addAll(temporaryList);

            // 异常后保存临时表数据
            DataCheckUtils.saveDataAfterException(tempList, verifyRecordId);
            // 更新进度
            DataCheckUtils.updateDataCheckProgress(0, tempList.size(), verifyRecordId);
        }
        // The cancel paths return earlier and skip this log line.
        logger.info("dataCheckTask end,importTaskId={},traceId={}", calTask.getLong("id"),
            RequestContext.get().getTraceId());
        return null;
    }

    /**
     * 方案自定义扩展服务导入前校验
     */
    private DynamicObjectCollection invokeDataCheckExtService(DynamicObjectCollection checkPassList,
        DynamicObjectCollection noCheckPassList, DynamicObjectCollection verifyList) {
        logger.info("invokeDataCheckExtService start");
        // With no passed rows there is nothing for the plugin to check, so it is not invoked.
        if (checkPassList.size() == 0) {
            return checkPassList;
        }
        // 待校验数据集
        Map<Long, DynamicObject> dataMap = checkPassList.stream()
            .collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj, (k1, k2) -> k1));

        // Rows are keyed by their staging ID, keeping the first row on a duplicate ID. The plugin
        // gets them with an empty fail map and the task type, and failures are read back from
        // event.getCheckFailMap() keyed by the same ID.
        HisDataTaskCheckEventArgs event = new HisDataTaskCheckEventArgs(dataMap, new HashMap<>(16), writeTaskType);

        // 服务插件
        ISalaryHisDataExtPlugin salaryHisDataExtPlugin = new SalaryHisDataExtPlugin();
        // 插件代理
        HRPluginProxy<ISalaryHisDataExtPlugin> hrPluginProxy = HRPlugInProxyFactory.create(salaryHisDataExtPlugin,
            ISalaryHisDataExtPlugin.class, ISalaryHisDataExtPlugin.class.getName(), null);
        // 执行插件代理方法
        hrPluginProxy.callReplaceIfPresent(proxy -> {
            // The lambda's null return is ignored; the result is carried only through the event
            // object.
            proxy.beforeDataCheck(event);
            return null;
        });

        // 获取校验失败的数据：Map<EntityId,DataCheckFailDTO>
        Map<Long, DataCheckFailDTO> checkFailMap = event.getCheckFailMap();
        // A null or empty fail map means every row passes, and the input collection is returned as
        // it is.
        if (checkFailMap == null || checkFailMap.size() == 0) {
            logger.info("no ext service check");
            return checkPassList;
        }
        CalUtils.printLog("checkFailMap =>", checkFailMap);
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_verifydetail");
        DynamicObjectCollection resultList = new DynamicObjectCollection();
        DataCheckFailDTO checkFailDTO = null;
        DynamicObject verify = null;
        for (DynamicObject obj : checkPassList) {
            // A row stays in resultList unless the plugin gave a fail DTO for its ID.
            checkFailDTO = checkFailMap.get(obj.getLong("id"));
            if (checkFailDTO == null) {
                resultList.add(obj);
            } else {
                // The fail type comes from the DTO. The enum passed is only a base message, which
                // the next two lines overwrite with the DTO's fail message and error element.
                verify = DataCheckUtils.getVerifyDetailObj(type, obj, checkFailDTO.getFailType(),
                    ImportTaskFailMsgEnum.SALARYFILE_AND_PERSON_NOT_EXIST, verifyRecordId);
                verify.set("failmsg", checkFailDTO.getFailMsgValue());
                verify.set("errorelement", checkFailDTO.getErrorElement());
                verifyList.add(verify);
                // noCheckPassList and verifyList belong to the caller, so plugin failures are
                // counted and stamped with status 2 in call().
                noCheckPassList.add(obj);
            }
        }
        logger.info("invokeDataCheckExtService end");
        // A new collection is returned, so the caller must reassign checkPassList, as call() does.
        return resultList;
    }

    /**
     * Validates a row without a salary file number by its employee number, name, optional work
     * start date, employee group name and admin org name. The first failing check adds one verify
     * detail, puts the row in noCheckPassList and returns. Group and org names are resolved to IDs
     * through the shared maps and written onto the row. A row that passes every check is stamped
     * status 3 and appended to checkPassList.
     */
    private void checkDataForNoFileNumber(DynamicObjectCollection checkPassList,
        Map<String, List<DynamicObject>> personMap, DynamicObjectCollection verifyList, DynamicObjectType type,
        DynamicObjectCollection noCheckPassList, DynamicObject temporary) {
        // personMap is keyed by employee number. An unknown number gives null, which is handled
        // the same way as an empty list.
        List<DynamicObject> empObjList = personMap.get(temporary.getString("empnumber"));
        Date workStartDate = temporary.getDate("workstartdate");
        if (SWCListUtils.isEmpty(empObjList)) {
            verifyList.add(
                DataCheckUtils.getVerifyDetailObj(type, temporary, "0",
                    ImportTaskFailMsgEnum.PERSON_NOT_EXIST, verifyRecordId));
            noCheckPassList.add(temporary);
            return;
        } else {
            // With a start date, any record matching both the name and the start date passes. For
            // example, two records for one employee number still pass if one of them matches, even
            // when the other has a different start date.
            if (workStartDate != null) {
                boolean isMatch = false;
                for (DynamicObject empObj : empObjList) {
                    if (SWCStringUtils.equals(empObj.getString("employee.name"), temporary.getString("empname"))
                        && SWCDateUtils.isEqual(workStartDate, empObj.getDate("startdate"))) {
                        isMatch = true;
                        break;
                    }
                }
                if (!isMatch) {
                    verifyList.add(DataCheckUtils.getVerifyDetailObj(type, temporary, "1",
                        ImportTaskFailMsgEnum.EMPNUMBER_NAME_AND_WORKSTARTDATE_NOT_MATCH, verifyRecordId));
                    noCheckPassList.add(temporary);
                    return;
                }
            } else {
                // Without a start date only the first record is compared, by name, so the list
                // order from getEmpentrelData decides which record counts.
                DynamicObject empObj = empObjList.get(0);
                if (!SWCStringUtils.equals(empObj.getString("employee.name"), temporary.getString("empname"))) {
                    verifyList.add(DataCheckUtils.getVerifyDetailObj(type, temporary, "1",
                        ImportTaskFailMsgEnum.EMPNUMBER_AND_NAME_NOT_MATCH, verifyRecordId));
                    noCheckPassList.add(temporary);
                    return;
                }
            }
        }
        // 员工group校验
        if (SWCStringUtils.isNotEmpty(temporary.getString("empgroup.name"))) {
            // A group name that is not a key in empGroupMap fails the row. A blank group name
            // skips this check and leaves empgroup unchanged.
            Long empGroupId = empGroupMap.get(temporary.getString("empgroup.name"));
            if (empGroupId == null) {
                verifyList.add(
                    DataCheckUtils.getVerifyDetailObj(type, temporary, "0",
                        ImportTaskFailMsgEnum.EMPGROUP_NOT_EXIT, verifyRecordId));
                noCheckPassList.add(temporary);
                return;
            } else {
                // 设置EmpGroup
                temporary.set("empgroup", empGroupId);
            }
        }

        // 任职组织
        if (temporary.getDynamicObject("adminorg") == null
            && SWCStringUtils.isNotEmpty(temporary.getString("adminorg.name"))) {
            // Reached only when no admin org object is set yet and a name is given, so an admin
            // org already on the row takes precedence over the name.
            Long adminOrgId = adminOrgMap.get(temporary.getString("adminorg.name"));
            if (adminOrgId == null) {
                verifyList.add(DataCheckUtils.getVerifyDetailObj(type, temporary, "0",
                    ImportTaskFailMsgEnum.ADMINORG_NOT_EXIST, verifyRecordId));
                noCheckPassList.add(temporary);
                return;
            } else {
                // 设置AdminOrg
                temporary.set("adminorg", adminOrgId);
            }
        }

        // 校验通过的数据状态置为3
        temporary.set("datastatus", "3");
        temporary.set("modifytime", new Date());
        temporary.set("modifier", RequestContext.get().getCurrUserId());
        checkPassList.add(temporary);
    }

    /**
     * Finds employee IDs for the given employee numbers, then returns their related records as
     * built by DataCheckUtils.getEmpentrelData; call() reads the result keyed by employee number.
     */
    private Map<String, List<DynamicObject>> getPersonData(Set<String> empNumberSet) {
        // An empty set returns an empty map without querying; the callers' lookups then simply
        // find nothing.
        if (empNumberSet == null || empNumberSet.size() == 0) {
            return new HashMap<>(0);
        }

        // 获取员工
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_employee");
        QFilter filter = new QFilter("empnumber", "in", empNumberSet);
        BaseDataHisHelper.addHisCurrFilter(filter);
        DynamicObjectCollection result = helper.queryOriginalCollection("id", new QFilter[] {filter});
        Set<Long> employeeIdSet = result.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());
        return DataCheckUtils.getEmpentrelData(employeeIdSet);
    }

    /**
     * Second stage for rows matched by salary file. It removes files already in this task and, for
     * tasks other than history import, applies the sibling-task rule. It then finds the file
     * version for the task, either by the scene's rule or by period overlap. Rows whose file has
     * no version get their recorded repeat reason or a missing-version error. Rows with a version
     * must agree with its admin org and employee group, which are then copied onto the row.
     * Passing rows get status 3 and are returned; failures go to the caller's lists.
     */
    @NotNull
    private DynamicObjectCollection checkFileHasHisAndRepeat(DynamicObjectCollection verifyList,
        DynamicObjectType type, DynamicObjectCollection noCheckPassList, Map<Long, DynamicObject> temporaryMap) {
        logger.info("checkFileHasHisAndRepeat start,importTaskId={}", calTask.getLong("id"));
        // No matched rows means no queries and an empty result.
        if (temporaryMap.size() == 0) {
            return new DynamicObjectCollection();
        }
        // 重复校验
        Map<Long, ImportTaskFailMsgEnum> repeatCheckErrorMap = new HashMap<>(temporaryMap.size());
        // 【未经过重复校验】的SalaryfileIdSet
        Set<Long> tempIdList = temporaryMap.keySet().stream().collect(Collectors.toSet());
        // tempIdList is a separate set, so checkCurrentCalTaskFileRepeatData can remove IDs from
        // it without touching temporaryMap's key set.
        List<Long> salaryFileIdList = checkCurrentCalTaskFileRepeatData(calTask, tempIdList, repeatCheckErrorMap);

        // 非历史数据导入任务时，校验同期间其他算薪任务中的薪资档案
        if (!WriteTaskTypeEnum.HISDATAIMPORT.getCode().equals(writeTaskType)) {
            // Each step narrows the ID list and records why each dropped ID was removed in
            // repeatCheckErrorMap, which the loop below reads.
            salaryFileIdList = checkCalTaskFileIdForCommon(calTask, salaryFileIdList, repeatCheckErrorMap);
        }

        Map<Long, DynamicObject> salaryFileMap = new HashMap<>(16);
        // A nonzero payroll scene ID selects the rule-based version lookup in CalPersonHelper. An
        // empty ID list skips that call and leaves salaryFileMap empty.
        if (calTask.getLong("payrollscene.id") != 0) {
            // 参考规则
            if (salaryFileIdList.size() > 0) {
                List<Long> salaryFileVidList =
                    CalPersonHelper.getSalaryFileHisByRule(calTask.getLong("id"), new HashSet<>(salaryFileIdList));
                // Map<薪资档案ID,薪资档案版本数据>
                salaryFileMap = getSalaryFileHisData(salaryFileVidList);
            }
        } else {
            // 对应挂历史版本
            salaryFileMap = matchSalaryFileHisData(salaryFileIdList);
        }

        DynamicObjectCollection checkPassList = new DynamicObjectCollection();
        DynamicObject salaryFile = null;
        ImportTaskFailMsgEnum tempFail = null;
        DynamicObject temporary = null;
        for (Map.Entry<Long, DynamicObject> entry : temporaryMap.entrySet()) {
            // Only IDs that survived the repeat checks were looked up, so a dropped file has no
            // entry here and falls into the null branch with its recorded reason.
            salaryFile = salaryFileMap.get(entry.getKey());
            if (salaryFile == null) {
                // Repeat reasons take priority. Without one, the file simply has no version
                // effective for the task, which is reported as CAPPERIOD_NOT_EFFECTIVE_VERSION.
                tempFail = repeatCheckErrorMap.get(entry.getKey());
                if (tempFail != null) {
                    verifyList.add(DataCheckUtils.getVerifyDetailObj(type, entry.getValue(),
                        "2", tempFail, verifyRecordId));
                } else {
                    verifyList.add(DataCheckUtils.getVerifyDetailObj(type, entry.getValue(),
                        "0", ImportTaskFailMsgEnum.CAPPERIOD_NOT_EFFECTIVE_VERSION,
                        verifyRecordId));
                }
                noCheckPassList.add(entry.getValue());
                continue;
            }
            // 校验行政组织与员工组是否与薪资档案版本一致
            temporary = entry.getValue();
            // An admin org object on the row must equal the version's by ID. With only a name, the
            // names must match and the version's ID is then written onto the row. With neither,
            // nothing is checked.
            DynamicObject adminOrg = temporary.getDynamicObject("adminorg");
            if (adminOrg == null) {
                if (SWCStringUtils.isNotEmpty(temporary.getString("adminorg.name"))) {
                    if (!SWCStringUtils.equals(temporary.getString("adminorg.name"),
                        salaryFile.getString("adminorg.name"))) {
                        verifyList.add(DataCheckUtils.getVerifyDetailObj(type, entry.getValue(),
                            "1", ImportTaskFailMsgEnum.SALARYFILE_AND_ADMINORG_NOT_MATCH,
                            verifyRecordId));
                        noCheckPassList.add(entry.getValue());
                        continue;
                    } else {
                        temporary.set("adminorg", salaryFile.getLong("adminorg.id"));
                    }
                }
            } else {
                if (adminOrg.getLong("id") != salaryFile.getLong("adminorg.id")) {
                    verifyList.add(DataCheckUtils.getVerifyDetailObj(type, entry.getValue(),
                        "1", ImportTaskFailMsgEnum.SALARYFILE_AND_ADMINORG_NOT_MATCH,
                        verifyRecordId));
                    noCheckPassList.add(entry.getValue());
                    continue;
                }
            }
            // Employee group is compared only by name; on a match the version's group ID replaces
            // whatever group the row held.
            if (SWCStringUtils.isNotEmpty(temporary.getString("empgroup.name"))) {
                if (!SWCStringUtils.equals(temporary.getString("empgroup.name"), salaryFile.getString("empgroup.name"))) {
                    verifyList.add(DataCheckUtils.getVerifyDetailObj(type, entry.getValue(),
                        "1", ImportTaskFailMsgEnum.SALARYFILE_AND_EMPGROUP_NOT_MATCH,
                        verifyRecordId));
                    noCheckPassList.add(entry.getValue());
                    continue;
                } else {
                    temporary.set("empgroup", salaryFile.getLong("empgroup.id"));
                }
            }
            // 校验通过的数据状态置为3
            entry.getValue().set("datastatus", "3");
            entry.getValue().set("modifytime", new Date());
            entry.getValue().set("modifier", RequestContext.get().getCurrUserId());
            checkPassList.add(entry.getValue());
        }
        logger.info("checkFileHasHisAndRepeat end,importTaskId={}", calTask.getLong("id"));
        return checkPassList;
    }

    /**
     * 匹配算薪任务期间内有效的薪资档案历史版本
     *
     * @param fileIdList
     * @return Map<薪资档案ID,薪资档案版本数据>
     */
    private Map<Long, DynamicObject> matchSalaryFileHisData(List<Long> fileIdList) {
        // An empty list returns an empty map without querying.
        if (SWCListUtils.isEmpty(fileIdList)) {
            return new HashMap<>(0);
        }
        // These three values set the context passed to getAuthorizedDataRuleQFilter and are used
        // exactly as written.
        String businessKey = "/UHMBBGZQ65X";
        String entityNumber = "hsas_salaryfile";
        String appId = "47150e89000000ac";
        Long currentUserId = RequestContext.get().getCurrUserId();

        // 获取薪资档案版本
        QFilter filter = new QFilter("boid", "in", fileIdList);
        filter.and("paystatus", "=", "1");
        BaseDataHisHelper.addHisVerFilter(filter);
        filter.and(new QFilter("datastatus", "in", SWCHisBaseConstants.getValidStatus()));
        // Overlap test: a version valid from bsed to bsled matches when it starts on or before the
        // task end and ends on or after the task start. For example, a version covering days 10 to
        // 20 overlaps a task covering days 1 to 15.
        filter.and("bsed", "<=", calTask.getDate("enddate"));
        filter.and("bsled", ">=", calTask.getDate("startdate"));

        List<QFilter> qFilterList =
            SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(currentUserId, businessKey, entityNumber, appId);
        // A null rule list adds no permission filter; otherwise each returned rule is ANDed onto
        // the filter.
        if (qFilterList != null) {
            qFilterList.stream().forEach(obj -> filter.and(obj));
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        // Rows come ordered by number, then by bsed descending. The loop below keeps the first row
        // seen for each boid, so among versions with the same number the one starting latest wins.
        DynamicObjectCollection fileHisData = helper.queryOriginalCollection(
            "id,boid,adminorg.id,adminorg.name,empgroup.id,empgroup.name", new QFilter[] {filter},
            "number asc,bsed desc");

        Map<Long, DynamicObject> salaryFileMap = new HashMap<>(fileHisData.size());
        for (DynamicObject obj : fileHisData) {
            if (salaryFileMap.containsKey(obj.getLong("boid"))) {
                continue;
            } else {
                salaryFileMap.put(obj.getLong("boid"), obj);
            }
        }
        return salaryFileMap;
    }

    /**
     * 获取员工薪资档案
     *
     * @param fileNumberSet
     * @return
     */
    private Map<String, DynamicObject> getSalaryFileData(Set<String> fileNumberSet) {
        // Fetches salary files by number with only the fields the first-stage check reads; the
        // result is keyed by file number.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        String fields = "id,number,employee.empnumber,employee.name,payrollgroup.id";
        QFilter filter = new QFilter("number", "in", fileNumberSet);
        BaseDataHisHelper.addHisCurrFilter(filter);
        // Only files whose status is one of the three listed codes are returned, so a file in any
        // other status is reported as not existing.
        filter.and("status", "in", new String[] {"C", "B", "A"});
        DynamicObjectCollection list = helper.queryOriginalCollection(fields, new QFilter[] {filter});
        // Collectors.toMap without a merge function throws IllegalStateException if two returned
        // files share a number; call() catches that as a whole-batch failure.
        return list.stream().collect(Collectors.toMap(obj -> obj.getString("number"), obj -> obj));
    }

    /**
     * 按版本ID获取薪资档案版本数据
     *
     * @param fileVIdList
     * @return Map<薪资档案ID,薪资档案版本数据>
     */
    public Map<Long, DynamicObject> getSalaryFileHisData(List<Long> fileVIdList) {
        // Empty input returns an empty map without querying.
        if (SWCListUtils.isEmpty(fileVIdList)) {
            return new HashMap<>(0);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        String fields = "id,boid,adminorg.id,adminorg.name,empgroup.id,empgroup.name";
        // The result is keyed by boid, the salary file ID that temporaryMap also uses. Two version
        // IDs with the same boid would make toMap throw.
        QFilter filter = new QFilter("id", "in", fileVIdList);
        DynamicObjectCollection list = helper.queryOriginalCollection(fields, new QFilter[] {filter});
        return list.stream().collect(Collectors.toMap(obj -> obj.getLong("boid"), obj -> obj));
    }

    /**
     * 校验当前算薪任务下新增的薪资档案数据重复
     *
     * @param calTask
     */
    private List<Long> checkCurrentCalTaskFileRepeatData(DynamicObject calTask, Set<Long> salaryFileIdSet,
        Map<Long, ImportTaskFailMsgEnum> repeatCheckErrorMap) {
        // An empty set means there is nothing to check.
        if (salaryFileIdSet.size() == 0) {
            return new ArrayList<>(0);
        }
        // Finds calc persons already in this task for the given files.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        String fields = "id,salaryfile.id";
        QFilter filter = new QFilter("caltask.id", "=", calTask.getLong("id"));
        filter.and("salaryfile.id", "in", salaryFileIdSet);
        DynamicObjectCollection result = helper.queryOriginalCollection(fields, new QFilter[] {filter});
        Set<Long> repeatFileIdSet = result.stream().map(obj -> obj.getLong("salaryfile.id")).collect(Collectors.toSet());

        // Every file already present is recorded as SALARYFILE_HAS_EXIST and removed from the
        // caller's set, which is changed in place. The remaining IDs are returned as a new list:
        // files {1,2,3} with 2 present return 1 and 3 in set order.
        repeatFileIdSet.forEach(
            obj -> repeatCheckErrorMap.put(obj, ImportTaskFailMsgEnum.SALARYFILE_HAS_EXIST));
        // 去除重复ID
        salaryFileIdSet.removeAll(repeatFileIdSet);
        return salaryFileIdSet.stream().collect(Collectors.toList());
    }

    /**
     * 校验同期间其他算薪任务中的薪资档案
     *
     * @param calTask
     */
    private List<Long> checkCalTaskFileIdForCommon(DynamicObject calTask, List<Long> salaryFileIdList,
        Map<Long, ImportTaskFailMsgEnum> repeatCheckErrorMap) {
        // An empty list returns a new empty list without any query.
        if (salaryFileIdList.size() == 0) {
            return new ArrayList<>(0);
        }
        boolean isLimitAdd = calTask.getBoolean("islimitadd");
        String taskType = calTask.getString("tasktype");
        // 任务类型为1且未限制追加时，直接返回
        if ("1".equals(taskType) && !isLimitAdd) {
            return salaryFileIdList;
        }

        // Sibling tasks share this task's payroll group, scene and period, have task type "0", are
        // not retro tasks, are not disused, and are not this task.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter filter = new QFilter("payrollgroup.id", "=", calTask.getLong("payrollgroup.id"));
        filter.and("payrollscene.id", "=", calTask.getLong("payrollscene.id"));
        filter.and("period.id", "=", calTask.getLong("period.id"));
        filter.and("tasktype", "=", "0");
        filter.and("isretrotask", "=", Boolean.FALSE);
        filter.and("taskstatus", "!=", CalPayrollTaskStateEnum.DISUSED.getCode());
        filter.and("id", "!=", calTask.getLong("id"));
        DynamicObjectCollection calTaskList = helper.queryOriginalCollection("id", new QFilter[] {filter});
        Set<Long> calTaskIdSet = calTaskList.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());
        // With no sibling, type "0" keeps every file. Any other type that reaches this point, such
        // as type "1" with islimitadd, rejects every file with SALARYFILE_NOT_EXIST_IN_CALTASK.
        if (calTaskIdSet.size() == 0) {
            // 找不到关联的算薪任务，且任务类型为0，直接返回
            if ("0".equals(taskType)) {
                return salaryFileIdList;
            } else {
                // 找不到关联的算薪任务，全部标记为不在算薪任务中
                salaryFileIdList.forEach(obj -> repeatCheckErrorMap.put(obj,
                    ImportTaskFailMsgEnum.SALARYFILE_NOT_EXIST_IN_CALTASK));
                return new ArrayList<>(0);
            }
        }
        // The same helper is reused for hsas_calperson, so the sibling-task query above must
        // already be finished.
        helper.setEntityName("hsas_calperson");
        QFilter qFilter = new QFilter("caltask.id", "in", calTaskIdSet);
        qFilter.and("salaryfile.id", "in", salaryFileIdList);
        DynamicObjectCollection result = helper.queryOriginalCollection("salaryfile.id", new QFilter[] {qFilter});
        List<Long> existFileIdList =
            result.stream().map(obj -> obj.getLong("salaryfile.id")).collect(Collectors.toList());

        // 剔除已存在于关联算薪任务中的薪资档案
        if ("0".equals(taskType)) {
            // Type "0" rejects files already in a sibling task as SALARYFILE_HAS_EXIST_IN_CALTASK
            // and returns the rest, changing the caller's list in place. For example, files
            // [1,2,3] with 2 in a sibling return [1,3].
            salaryFileIdList.removeAll(existFileIdList);
            existFileIdList.forEach(obj -> repeatCheckErrorMap.put(obj,
                ImportTaskFailMsgEnum.SALARYFILE_HAS_EXIST_IN_CALTASK));
            return salaryFileIdList;
        } else {
            // 仅保留已存在于关联算薪任务中的薪资档案
            salaryFileIdList.removeAll(existFileIdList);
            // Other types do the opposite: files not found in any sibling are rejected, and only
            // the found ones are returned. With [1,2,3] and 2 found, 1 and 3 get
            // SALARYFILE_NOT_EXIST_IN_CALTASK and [2] is returned. existFileIdList can hold an ID
            // twice if several sibling tasks contain it.
            salaryFileIdList.forEach(obj -> repeatCheckErrorMap.put(obj,
                ImportTaskFailMsgEnum.SALARYFILE_NOT_EXIST_IN_CALTASK));
            return existFileIdList;
        }

    }

}
