/*
 * Builds payout detail rows for a batch of calculation-list persons on a worker thread, saves them
 * and reports how many succeeded and failed. call copies the request context and runs initData,
 * which loads the persons, payroll group, pay-out items of the calculation rule, calculation
 * results, latest pay settings, pay subjects and bank cards into a PayDetailDataBuild, then makes
 * one CreatePayDetailDTO per person. Persons are dropped in stages: validation errors, no payable
 * amount, detail amounts that do not match the calculated totals and, for NORMAL runs, an existing
 * active detail. Each drop lowers successNum and may add to errorMsgList and errorDetailRowList.
 * Survivors are saved in a new transaction, after which their salary slips are recovered and
 * re-released. The finally block of call merges errors and progress into a shared cache under a
 * per-task lock and counts down the latch.
 */
package kd.swc.hscs.business.paydetail.thread;

import com.google.common.collect.HashBasedTable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.swc.hsas.business.helper.HSASPayrollServiceHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CreatePayDetailType;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.enums.ReleaseStateEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayDetailErrorRow;
import kd.swc.hsbp.common.vo.PayDetailResult;
import kd.swc.hscs.business.paydetail.createobject.CalPayDetailInfoService;
import kd.swc.hscs.business.paydetail.entity.CreatePayDetailCommonDTO;
import kd.swc.hscs.business.paydetail.entity.CreatePayDetailDTO;
import kd.swc.hscs.business.paydetail.entity.CreatePayInfoDTO;
import kd.swc.hscs.business.paydetail.entity.PayAmountDTO;
import kd.swc.hscs.business.paydetail.entity.PayAmountInfoDTO;
import kd.swc.hscs.business.paydetail.entity.PayInfoDTO;
import kd.swc.hscs.business.paydetail.payamount.CalPayDetailPayAmountService;
import kd.swc.hscs.business.paydetail.payinfo.CalPayDetailPayService;
import kd.swc.hscs.business.paydetail.validator.CalPayDetailValidatorService;

import org.apache.commons.collections.MapUtils;

/**
 * 处理生成发放明细任务主类
 */
public class CreatePayDetailThread implements Callable<PayDetailResult> {

    private static final Log logger = LogFactory.getLog(CreatePayDetailThread.class);

    /**
     * RequestContext
     */
    private RequestContext requestContext;

    /**
     * 计数工具
     */
    private CountDownLatch latch;

    /**
     * 核算名单ID
     */
    private List<Long> calPersonIdList;

    /**
     * 薪资档案ID
     */
    private List<Long> salaryFileIdList;

    /**
     * 付款主体ID
     */
    private Set<Long> paySubjectIdList;

    /**
     * 收款银行卡ID
     */
    private Set<Long> perBankCardIdList;

    /**
     * 最终生成明细的核算名单
     */
    private List<CreatePayDetailDTO> createPayDetailDTOList;

    /**
     * 生成明细计算所需缓存对象
     */
    private CreatePayInfoDTO createPayInfo;

    /**
     * 错误提示信息
     */
    private List<String> errorMsgList;

    /**
     * 错误提示明细信息
     */
    private List<CalPayDetailErrorRow> errorDetailRowList;

    /**
     * 成功数量
     */
    private Integer successNum;

    /**
     * 生成明细类型
     */
    private CreatePayDetailType type;

    /**
     * 批次ID
     */
    private String batchId;

    /**
     * 算薪任务ID
     */
    private Long calPayRollTaskId;

    /**
     * 实体标识
     */
    private String entityName;

    /**
     * successNum starts at the full number of requested persons, and later steps subtract from it;
     * the failure count is always derived as calPersonIdList.size() minus successNum. The latch is
     * shared with the caller, and call counts it down exactly once, in its finally block. When
     * batchId is empty, no progress or error entry is written to the cache.
     */
    public CreatePayDetailThread(RequestContext requestContext, CountDownLatch latch,
                                 CreatePayDetailType createPayDetailType, List<Long> calPersonIdList,
                                 Long calPayRollTaskId, String batchId, String entityName) {
        this.requestContext = requestContext;
        this.latch = latch;
        this.calPersonIdList = calPersonIdList;
        this.paySubjectIdList = new HashSet<>(16);
        this.perBankCardIdList = new HashSet<>(16);
        this.errorMsgList = new ArrayList<>(10);
        this.errorDetailRowList = new ArrayList<>(10);
        this.successNum = calPersonIdList.size();
        this.batchId = batchId;
        this.calPayRollTaskId = calPayRollTaskId;
        this.type = createPayDetailType;
        this.entityName = entityName;

    }

    /**
     * Runs the whole pipeline and returns success and failure counts. Any Exception from loading,
     * validation or saving is caught and logged, and successNum becomes zero, so the failure count
     * then equals the number of requested persons.
     */
    @Override
    public PayDetailResult call() {
        // 复制线程变量
        RequestContext.copyAndSet(requestContext);
        // RequestContext.copyAndSet has just installed the caller's context on this thread, so
        // later calls to RequestContext.get, such as reading the current user id for modifier
        // stamps, see the caller's user and trace id.
        String traceId = requestContext.getTraceId();
        logger.info("Begin Create PayDetail TraceId ：{}", traceId);
        // The validator is built with the run type, and its init is called only after initData has
        // loaded the data it checks.
        CalPayDetailValidatorService validatorService = new CalPayDetailValidatorService(type);
        try {
            // 查询相关基础资料数据
            initData();
            // 校验加载
            validatorService.init();
            // 核算名单基础校验 校验完成后剔除错误数据
            createPayDetailDTOList.removeIf(data -> {
                // A person is removed when validation returns any message. Each message also
                // becomes its own detail row, carrying the task number and name, salary file
                // version number and employee name, so one person with two messages gives two
                // rows.
                List<String> errorMsgList = validatorService.validator(data);
                if (!errorMsgList.isEmpty()) {
                    this.errorMsgList.addAll(errorMsgList);
                    DynamicObject calPerson = data.getCalPerson();
                    String taskNumber = calPerson.getString("caltask.number");
                    String taskName = calPerson.getString("caltask.name");
                    String fileNumber = calPerson.getString("salaryfilev.number");
                    String employeeName = calPerson.getString("employee.name");
                    for (String errorMsg : errorMsgList) {
                        errorDetailRowList.add(
                                new CalPayDetailErrorRow(taskNumber, taskName, fileNumber, employeeName, errorMsg));
                    }
                }
                return !errorMsgList.isEmpty();
            });
            // If validation removed everyone, the method returns zero successes and all persons as
            // failures. The finally block still runs, so cached errors and progress are updated
            // and the latch is released.
            if (createPayDetailDTOList.isEmpty()) {
                this.successNum = 0;
                return getPayDetailResult(successNum, calPersonIdList.size());
            }
            // successNum is reset here to the number of persons that passed validation; for
            // example, 10 requested with 3 rejected gives 7. Every later step only subtracts from
            // it.
            this.successNum = createPayDetailDTOList.size();
            logger.info("Validator End SuccessNum :{}", successNum);
            CalPayDetailPayAmountService service = new CalPayDetailPayAmountService();
            CalPayDetailInfoService calPayDetailInfoService = new CalPayDetailInfoService();
            CalPayDetailPayService calPayDetailPayService = new CalPayDetailPayService();
            // 要保存的明细行
            DynamicObjectCollection saveDetails = new DynamicObjectCollection();
            // key 核算名单id  value :key : 核算项目id ，value: 核算金额
            HashBasedTable<Long, Long, BigDecimal> priorityQueueHashBasedTable = HashBasedTable.create();
            // key 核算名单id  value :计算对象
            Map<Long, DynamicObject> calPersonMap = new HashMap<>(16);
            // For each person this builds the priority queue of payable amounts and then reads the
            // resulting amount list. payAmountFormQueue takes no argument and works on the queue
            // that createPriorityQueue just built, so the two calls must stay in this order. If
            // the list is empty, the person is removed and counted as failed without an error
            // message. Otherwise each item's calculated total goes into the table keyed by person
            // and salary item, the detail rows are appended to saveDetails, and the person is kept
            // in calPersonMap for later error messages.
            createPayDetailDTOList.removeIf(data -> {
                DynamicObject calPerson = data.getCalPerson();
                Long calPersonId = calPerson.getLong("id");
                Map<Long, PayAmountDTO> payAmountDTOMap = service.createPriorityQueue(data);
                List<PayAmountInfoDTO> amountInfoDTOList = service.payAmountFormQueue();
                if (amountInfoDTOList.isEmpty()) {
                    // successNum is a field, so this decrement inside the lambda changes the count
                    // that call finally returns.
                    successNum--;
                    return true;
                }
                List<PayInfoDTO> paySubjectPayInfo =
                        calPayDetailPayService.getPaySubjectPayInfo(data, amountInfoDTOList, createPayInfo);
                payAmountDTOMap.forEach((k, v) -> {
                    priorityQueueHashBasedTable.put(calPersonId, k, v.getCalTotal());
                });
                calPayDetailInfoService.createPayDetailInfo(calPerson, paySubjectPayInfo, saveDetails);
                calPersonMap.put(calPersonId, calPerson);
                return false;
            });
            logger.info("Create PayDetail End SuccessNum :{}", successNum);
            // 计算金额数据校验 校验计算金额的金额数据
            checkCalAmount(saveDetails, priorityQueueHashBasedTable, calPersonMap);
            // 生成、修改发放明细行数据、修改核算名单数据
            dealData(saveDetails);
            // 结算币别校验
            this.errorMsgList.addAll(validatorService.validatorExchange(service.getCurrencyIdsMapCurrencyNames()));
            // 银行卡校验
            this.errorMsgList.addAll(validatorService.validatorBankCard(calPayDetailInfoService.getSalaryFileNotBankCardMap()));
        } catch (Exception e) {
            // The exception is only logged. Messages collected so far stay in errorMsgList and are
            // still cached by the finally block.
            logger.info("Create PayDetail Error:{}", e.getMessage());
            this.successNum = 0;
        } finally {
            // 处理错误信息
            if (SWCStringUtils.isNotEmpty(batchId)) {
                // The cache keys are built from batchId and calPayRollTaskId, so progress and
                // errors are cached only when a batch id is present.
                updateProcessAndHandelOperationResult();
            }
            // Counting down in finally releases the waiting caller once per thread, even after an
            // exception.
            latch.countDown();
        }
        // The failure count is derived; for example, 10 requested and 6 successes gives 6 and 4.
        return getPayDetailResult(successNum, calPersonIdList.size() - successNum);
    }

    /**
     * 缓存错误信息，并更新进度
     */
    private void updateProcessAndHandelOperationResult() {
        // Several threads of the same payroll task read and rewrite the same cache keys, so this
        // step is serialized by a distributed lock named after the task id. tryLock waits up to 5
        // * 60 * 1000 = 300000 ms. If the lock is not obtained in that time, nothing is cached for
        // this thread. Any exception is only logged and never changes what call returns.
        String lockKey = "updateCalPayRollTaskOperationProcess" + calPayRollTaskId;
        try (DLock create = DLock.create(lockKey)) {
            if (create.tryLock(5 * 60 * 1000)) {
                // 缓存错误信息
                handelOperationResult();
                // 更新进度
                updateProcess();
            }
        } catch (Exception e) {
            logger.info("updateProgress error :{}", e.getMessage());
        }
    }

    /**
     * 缓存生成的发放明细id
     *
     * @param calPayRollTaskId calPayRollTaskId
     * @param pkIds            pkIds
     */
    private void cacheCreatePayDetailSuccessIds(Long calPayRollTaskId, List<Long> pkIds) {
        // Appends this thread's saved detail ids to the list cached under batchId, an underscore,
        // the task id and "createPayDetailIds", creating the list when it is absent. The
        // task-scoped lock keeps concurrent threads from overwriting each other's appends. If the
        // lock is not obtained within 300000 ms, the ids are not cached and no error is raised.
        String lockKey = "cachePayDetailSuccessIds" + calPayRollTaskId;
        try (DLock create = DLock.create(lockKey)) {
            if (create.tryLock(5 * 60 * 1000)) {
                ISWCAppCache cache = SWCAppCache.get("SWC_PAYROLL_TASK");
                List<Long> cacheSuccessPkIds =
                        (List<Long>) cache.get(batchId + '_' + calPayRollTaskId + "createPayDetailIds",
                                ArrayList.class);
                if (cacheSuccessPkIds == null) {
                    cacheSuccessPkIds = new ArrayList<>(10);
                }
                cacheSuccessPkIds.addAll(pkIds);
                cache.put(batchId + '_' + calPayRollTaskId + "createPayDetailIds",
                        cacheSuccessPkIds);
            }
        } catch (Exception e) {
            logger.info("cachePayDetailSuccessIds error :{}", e.getMessage());
            // The rethrown KDBizException reaches the catch block around the save in
            // dealDataNormal, which rolls back the transaction and sets successNum to zero.
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
    }

    /**
     * 处理错误信息
     */
    private void handelOperationResult() {
        // Merges this thread's messages into the set cached under the prefix plus "opfail", and
        // its detail rows into the list under the prefix plus "opfaildetail". It is called only
        // while the task lock is held. Messages go into a HashSet, so identical text from
        // different persons or threads is stored once, while detail rows are all appended.
        ISWCAppCache cache = SWCAppCache.get("SWC_PAYROLL_TASK");
        String prefix = batchId + '_' + calPayRollTaskId;
        HashSet<String> errorMsgHashSet =
                (HashSet<String>) cache.get(prefix + "opfail", HashSet.class);
        if (errorMsgHashSet == null) {
            errorMsgHashSet = new HashSet<>(errorMsgList.size());
        }
        List<CalPayDetailErrorRow> errorList =
                (List<CalPayDetailErrorRow>) cache.get(prefix + "opfaildetail", ArrayList.class);
        if (errorList == null) {
            errorList = new ArrayList<>(errorMsgList.size());
        }
        // For entities other than hsas_calperson, each message is cut to the text after its first
        // full-width colon, or otherwise after its first ": ", so that the per-file prefix is
        // dropped and the set can merge the same reason across files. For example, "A：B" becomes
        // "B", while "A: B" becomes " B", because the cut starts one character after the colon and
        // keeps the space.
        if (!SWCStringUtils.equals(entityName, "hsas_calperson")) {
            for (String errorMsg : errorMsgList) {
                if (errorMsg.contains("：")) {
                    errorMsgHashSet.add(errorMsg.substring(errorMsg.indexOf('：') + 1));
                } else if (errorMsg.contains(": ")) {
                    errorMsgHashSet.add(errorMsg.substring(errorMsg.indexOf(": ") + 1));
                } else {
                    errorMsgHashSet.add(errorMsg);
                }
            }
        } else {
            // For hsas_calperson, messages are kept whole, prefixes included.
            errorMsgHashSet.addAll(errorMsgList);
        }
        errorList.addAll(errorDetailRowList);
        cache.put(prefix + "opfail", errorMsgHashSet);
        cache.put(prefix + "opfaildetail", errorList);
    }

    /**
     * 更新进度信息
     */
    private void updateProcess() {
        // Adds this thread's counts to the running totals cached under "process" + batchId +
        // calPayRollTaskId. For example, a first thread with 10 persons and 8 successes stores 8
        // and 2; a second thread with 5 persons and 5 successes raises them to 13 and 2. This
        // read-add-write depends on the task lock held by the caller.
        ISWCAppCache cache = SWCAppCache.get("SWC_PAYROLL_TASK");
        HashMap<String, Integer> map = (HashMap<String, Integer>) cache.get(
                "process" + batchId + calPayRollTaskId, HashMap.class);
        if (map == null) {
            map = new HashMap<>(2);
            map.put("successCount", successNum);
            map.put("failCount", calPersonIdList.size() - successNum);
        } else {
            map.put("successCount", map.get("successCount") + successNum);
            map.put("failCount", map.get("failCount") + calPersonIdList.size() - successNum);

        }
        cache.put("process" + batchId + calPayRollTaskId, map);
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // The queries run in a fixed order because each uses what an earlier one produced. The
        // person query fills salaryFileIdList and the result ids. The group and rule queries read
        // the first person's task. The result query filters on the rule's pay-out items. The
        // pay-setting query fills the subject and card id sets that the next query uses, and
        // assembly needs all of them.
        PayDetailDataBuild payDetailDataBuild = new PayDetailDataBuild();
        // 查询核算名单
        queryCalPersonList(payDetailDataBuild);
        // 查询薪酬分组信息
        queryPayRollGroupInfo(payDetailDataBuild);
        // 查询薪资方案
        queryCalRuleGetPayOutItem(payDetailDataBuild);
        // 查询核算结果
        queryCalTableList(payDetailDataBuild);
        // 查询近期发薪设置
        queryRecentPaySetting(payDetailDataBuild);
        // 查询付款主体及银行卡
        queryPaySubBankCardPaySetting(payDetailDataBuild);
        // 组装成CreatePayDetailDTOList
        createPayDetailEntity(payDetailDataBuild);
    }

    /**
     * 组装成CreatePayDetailDTOList
     *
     * @param payDetailDataBuild 数据集合
     */
    private void createPayDetailEntity(PayDetailDataBuild payDetailDataBuild) {
        // Pairs each person with its calculation results and with its salary file's pay setting; a
        // person with no results or no setting gets null in that slot. All DTOs share one
        // CreatePayDetailCommonDTO holding the group and the pay-out item map. createPayInfo wraps
        // the subject and card maps for the pay-info step in call.
        List<DynamicObject> calPersonList = payDetailDataBuild.getCalPersonList();
        Map<Long, List<DynamicObject>> calPersonIdMapCalResult = payDetailDataBuild.getCalPersonIdMapCalResult();
        Map<Long, DynamicObject> salaryFileMapPaySetting = payDetailDataBuild.getSalaryFileMapPaySetting();
        DynamicObject payRollGroupHis = payDetailDataBuild.getPayRollGroupHis();
        Map<Long, Long> payOutItemIdDataRoundIdMap = payDetailDataBuild.getPayOutItemIdDataRoundIdMap();
        CreatePayDetailCommonDTO commonDTO = new CreatePayDetailCommonDTO(payRollGroupHis, payOutItemIdDataRoundIdMap);
        createPayDetailDTOList = new ArrayList<>(calPersonList.size());
        for (DynamicObject calPerson : calPersonList) {
            long id = calPerson.getLong("id");
            long fileId = calPerson.getLong("salaryfile.id");
            CreatePayDetailDTO payDetailDTO =
                    new CreatePayDetailDTO(calPerson, calPersonIdMapCalResult.get(id), salaryFileMapPaySetting.get(fileId));
            payDetailDTO.setCommonDTO(commonDTO);
            createPayDetailDTOList.add(payDetailDTO);
        }
        createPayInfo =
                new CreatePayInfoDTO(payDetailDataBuild.getPaySubjectIdMap(), payDetailDataBuild.getPerBankCardIdMap());
    }

    /**
     * 查询薪酬分组信息
     *
     * @param payDetailDataBuild 数据集合
     */
    private void queryPayRollGroupInfo(PayDetailDataBuild payDetailDataBuild) {
        // Only the first person's task is read, and the single group found is shared by every DTO.
        // With an empty person list, get(0) throws, which call catches as a failure of the whole
        // run.
        SWCDataServiceHelper payRollGroupHelper = new SWCDataServiceHelper("hsas_payrollgrp");
        QFilter idFilter = new QFilter("id", "=",
                payDetailDataBuild.calPersonList.get(0).getLong("caltask.payrollgroupv.id"));
        String properties = "name,exratetable,currency,calruleitementry.ispayoutitem,calruleitementry.salaryitem";
        DynamicObject payRollGroupHis = payRollGroupHelper.queryOne(properties, new QFilter[]{idFilter});
        payDetailDataBuild.setPayRollGroupHis(payRollGroupHis);
    }

    /**
     * 查询薪资方案，获取薪资方案-算薪项目分录
     *
     * @param payDetailDataBuild 数据集合
     */
    private void queryCalRuleGetPayOutItem(PayDetailDataBuild payDetailDataBuild) {
        // Like the group query, this reads only the first person's task and throws on an empty
        // person list.
        SWCDataServiceHelper calRuleHelper = new SWCDataServiceHelper("hsas_calrule");
        QFilter idFilter =
                new QFilter("id", "=", payDetailDataBuild.calPersonList.get(0).getLong("caltask.calrulev.id"));
        String properties = "calruleitementry.ispayoutitem,calruleitementry.salaryitem";
        DynamicObject calRuleHis = calRuleHelper.queryOne(properties, new QFilter[]{idFilter});
        DynamicObjectCollection calRuleEntry = calRuleHis.getDynamicObjectCollection("calruleitementry");
        Map<Long, Long> payOutItemIdDataRoundIdMap = new HashMap<>(16);
        // Keeps only rule entries flagged as pay-out items, mapping each salary item id to its
        // data-round id. The key set of this map later limits which calculation result entries are
        // loaded.
        for (DynamicObject ruleEntry : calRuleEntry) {
            boolean isPayOutItem = ruleEntry.getBoolean("ispayoutitem");
            if (isPayOutItem) {
                Long itemId = ruleEntry.getLong("salaryitem.id");
                Long dataRoundId = ruleEntry.getLong("salaryitem.dataround.id");
                payOutItemIdDataRoundIdMap.put(itemId, dataRoundId);
            }
        }
        payDetailDataBuild.setPayOutItemIdDataRoundIdMap(payOutItemIdDataRoundIdMap);
    }

    /**
     * 查询核算名单
     *
     * @param payDetailDataBuild 数据集合
     */
    private void queryCalPersonList(PayDetailDataBuild payDetailDataBuild) {
        // Loads the requested persons by id and records their salary file ids and calculation
        // result ids. Ids with no matching record are simply absent from calPersonList; because
        // successNum is reset after validation, such ids end up counted as failures.
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter idFilter = new QFilter("id", "in", calPersonIdList);
        String properties =
                "paystatus,calstatus,caltask,onholdstatus,salarystatus,org,salaryfile,employee,caltask.payrollgroup,"
                        + "salaryfilev,calresultid,caltask,adminorg,empposorgrelsndet,empentrelsndet,belongperiod";
        DynamicObject[] calPersonArray = calPersonHelper.query(properties, new QFilter[]{idFilter});
        List<DynamicObject> calPersonList = new ArrayList<>(calPersonArray.length);
        List<Long> calResultIdList = new ArrayList<>(calPersonArray.length);
        salaryFileIdList = new ArrayList<>(calPersonArray.length);
        for (DynamicObject calPerson : calPersonArray) {
            long salaryFileId = calPerson.getLong("salaryfile.id");
            long calResultId = calPerson.getLong("calresultid");
            salaryFileIdList.add(salaryFileId);
            calPersonList.add(calPerson);
            // A result id of 0 is taken as "no result" and left out, so the result query does not
            // look it up.
            if (calResultId != 0) {
                calResultIdList.add(calResultId);
            }
        }
        payDetailDataBuild.setCalPersonList(calPersonList);
        payDetailDataBuild.setCalResultIdList(calResultIdList);
    }

    /**
     * 查询核算结果
     *
     * @param payDetailDataBuild 数据集合
     */
    private void queryCalTableList(PayDetailDataBuild payDetailDataBuild) {
        logger.info(" query calTable begin: {}", System.currentTimeMillis());
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
        QFilter idFilter = new QFilter("id", "in", payDetailDataBuild.getCalResultIdList());
        // Restricting entries to pay-out salary items relies on queryCalRuleGetPayOutItem having
        // run first.
        idFilter.and(new QFilter("hsas_caltableentry.salaryitem", "in",
                payDetailDataBuild.getPayOutItemIdDataRoundIdMap().keySet()));
        String properties =
                "calpersonid,hsas_caltableentry.calamountvalue,hsas_caltableentry.salaryitem.id,hsas_caltableentry.slprorationindex";
        DynamicObject[] calTableArray = calTableHelper.queryOriginalArray(properties, new QFilter[]{idFilter});
        Map<Long, List<DynamicObject>> calPersonIdMapCalResult = new HashMap<>(calTableArray.length);
        // Results are grouped by person id, and one person can map to several result objects.
        // getOrDefault hands back a new list for a person's first result, so the put is needed to
        // store that list; later results append to the stored list.
        for (DynamicObject calTable : calTableArray) {
            List<DynamicObject> calTables = calPersonIdMapCalResult.getOrDefault(calTable.getLong("calpersonid"),
                    new ArrayList<>(10));
            calTables.add(calTable);
            calPersonIdMapCalResult.put(calTable.getLong("calpersonid"), calTables);
        }
        payDetailDataBuild.setCalPersonIdMapCalResult(calPersonIdMapCalResult);
        logger.info(" query calTable end: {}", System.currentTimeMillis());
    }

    /**
     * 查询近期发薪设置
     *
     * @param payDetailDataBuild 数据集合
     */
    private void queryRecentPaySetting(PayDetailDataBuild payDetailDataBuild) {
        SWCDataServiceHelper paySettingHelper = new SWCDataServiceHelper("hsas_paysetting");
        String properties =
                "id,sourcevid,salaryfile.id,salaryfile.sourcevid,entryentity.salaryitem,"
                        + "entryentity.salaryitemmark,entryentity.salaryitem.dataprecision.scale,createtime,entryentity.payrate,entryentity.paytype,"
                        + "entryentity.currency,entryentity.perbankcard,entryentity.paymentway,entryentity,payamount,entryentity.paysubject,entryentity.seq";
        QFilter salaryFileIdFilter = new QFilter("salaryfile", "in", salaryFileIdList);
        // Only current-version settings are loaded, through the history-version filter plus
        // datastatus 1; one setting per salary file is kept below.
        BaseDataHisHelper.addHisVerFilter(salaryFileIdFilter);
        salaryFileIdFilter.and(new QFilter("datastatus", "=", "1"));
        QFilter[] filters = new QFilter[]{salaryFileIdFilter};
        DynamicObject[] paySettingArray = paySettingHelper.query(properties, filters);
        Map<Long, DynamicObject> salaryFileMapPaySetting = new HashMap<>(paySettingArray.length);
        for (DynamicObject paySetting : paySettingArray) {
            long salaryFileId = paySetting.getLong("salaryfile.id");
            // When a file already has a setting, the new one is skipped only if both creation
            // times are present and it is not later. For example, a setting created on day 5
            // replaces one from day 1, while a day 1 setting arriving after a day 5 one is
            // skipped. If either time is null, the newer-arriving setting wins.
            DynamicObject ps = salaryFileMapPaySetting.get(salaryFileId);
            if (ps != null) {
                Date createTime = ps.getDate("createtime");
                Date createTime1 = paySetting.getDate("createtime");
                if (createTime != null && createTime1 != null && !createTime1.after(createTime)) {
                    continue;
                }
            }
            salaryFileMapPaySetting.put(salaryFileId, paySetting);
            DynamicObjectCollection entryEntityCollection = paySetting.getDynamicObjectCollection("entryentity");
            // Subject and card ids are gathered from every setting that was stored at some point,
            // so ids from a setting later replaced stay in the sets.
            entryEntityCollection.forEach(entry -> {
                paySubjectIdList.add(entry.getLong("paysubject.id"));
                perBankCardIdList.add(entry.getLong("perbankcard.id"));
            });
        }
        payDetailDataBuild.setSalaryFileMapPaySetting(salaryFileMapPaySetting);
    }

    /**
     * 根据发薪设置查询付款主体及银行卡
     *
     * @param payDetailDataBuild payDetailDataBuild
     */
    private void queryPaySubBankCardPaySetting(PayDetailDataBuild payDetailDataBuild) {
        // Loads the pay subjects and personal bank cards named by the pay settings and indexes
        // each by id; ids with no matching record have no map entry. The helper, filter and array
        // variables are reused for the card query.
        SWCDataServiceHelper paySubjectHelper = new SWCDataServiceHelper("hsbs_paysubject");
        String properties =
                "id,sourcevid,cashintergration," + "payorgent.agentpayorg,payorgent.agentpayaccount," +
                        "payorgent.agentpaybank,payorgent.isdefault,payorgent.applicationscope,payorgent.salaryitemmul,"
                        + "payorgent.paymethodmul,payorgent.currencymul,payorgent.bankpurposemul";
        QFilter paySubjectIdFilter = new QFilter("id", "in", paySubjectIdList);
        QFilter[] filters = new QFilter[]{paySubjectIdFilter};
        DynamicObject[] paySubjectArray = paySubjectHelper.query(properties, filters);
        Map<Long, DynamicObject> paySubjectIdMap = new HashMap<>(paySubjectArray.length);
        for (DynamicObject paySubject : paySubjectArray) {
            paySubjectIdMap.put(paySubject.getLong("id"), paySubject);
        }
        payDetailDataBuild.setPaySubjectIdMap(paySubjectIdMap);
        paySubjectHelper = new SWCDataServiceHelper("hsbs_perbankcard");
        properties = "id,sourcevid,cardpurpose";
        paySubjectIdFilter = new QFilter("id", "in", perBankCardIdList);
        filters = new QFilter[]{paySubjectIdFilter};
        paySubjectArray = paySubjectHelper.query(properties, filters);
        Map<Long, DynamicObject> perBankCardIdMap = new HashMap<>(paySubjectArray.length);
        for (DynamicObject paySubject : paySubjectArray) {
            perBankCardIdMap.put(paySubject.getLong("id"), paySubject);
        }
        payDetailDataBuild.setPerBankCardIdMap(perBankCardIdMap);
    }

    /**
     * 系统计算数据的金额校验
     *
     * @param saveDetails                   saveDetails
     * @param priorityQueueHashBasedTable   priorityQueueHashBasedTable
     * @param calPersonMap 核算名单对象
     */
    private void checkCalAmount(DynamicObjectCollection saveDetails,
                                HashBasedTable<Long, Long, BigDecimal> priorityQueueHashBasedTable,
                                Map<Long, DynamicObject> calPersonMap) {
        // For each person and salary item, the detail rows' calculated amounts must add up exactly
        // to the total recorded in the table. Each row's amount is subtracted from the running
        // remainder, and a missing total or amount, or a negative remainder, marks the person at
        // once. Example: a total of 100 with rows of 60 and 40 leaves 0 and passes; rows of 60 and
        // 50 reach -10 and fail; a single row of 60 leaves 40, which the second pass rejects.
        Set<Long> errorCalPersonIdSet = new HashSet<>(16);
        for (DynamicObject saveDetail : saveDetails) {
            Long calPersonId = saveDetail.getLong("calpersonid");
            // Once a person is marked, that person's remaining rows are not checked and their
            // remainders are not updated.
            if (errorCalPersonIdSet.contains(calPersonId)) {
                continue;
            }
            Long salaryItemId = saveDetail.getLong("salaryitem_id");
            BigDecimal calAmount = saveDetail.getBigDecimal("calamount");
            BigDecimal calAmountTotal = priorityQueueHashBasedTable.get(calPersonId, salaryItemId);
            if (calAmountTotal == null || calAmount == null) {
                logger.info("salaryItemId is {}, calAmountTotal is {}", salaryItemId, calAmountTotal);
                errorCalPersonIdSet.add(calPersonId);
            } else {
                calAmountTotal = calAmountTotal.subtract(calAmount);
                if (calAmountTotal.compareTo(BigDecimal.ZERO) < 0) {
                    logger.info("salaryItemId is {}, calAmountTotal is {}", salaryItemId, calAmountTotal);
                    errorCalPersonIdSet.add(calPersonId);
                } else {
                    priorityQueueHashBasedTable.put(calPersonId, salaryItemId, calAmountTotal);
                }
            }
        }
        // In the second pass, any remainder that is non-zero or null marks an unmarked person, so
        // an item with a total but no matching row is caught too. compareTo is used rather than
        // equals so that 0 and 0.00 both count as zero.
        priorityQueueHashBasedTable.rowMap().forEach((k, v) -> {
            if (!errorCalPersonIdSet.contains(k)) {
                v.forEach((k1, v1) -> {
                    if (v1 == null || v1.compareTo(BigDecimal.ZERO) != 0) {
                        logger.info("salaryItemId is {}, calAmountTotal is {}", k1, v1);
                        errorCalPersonIdSet.add(k);
                    }
                });
            }
        });

        // All rows of a marked person are removed, so a person is saved with either all of its
        // rows or none.
        saveDetails.removeIf(data -> {
            Long calPersonId = data.getLong("calpersonid");
            return errorCalPersonIdSet.contains(calPersonId);
        });
        // One message and one detail row are added per marked person. The message uses the salary
        // file number, while the row uses the salary file version number.
        errorCalPersonIdSet.forEach(data -> {
            DynamicObject calPerson = calPersonMap.get(data);
            String errorMsg = String.format(Locale.ROOT, ResManager
                            .loadKDString("编号为%s的档案：发放明细核算金额与核算名单核算金额不一致，请检查后重试。", "CreatePayDetailThread_1",
                                    "swc-hscs-business", new Object[]{}),
                    calPerson.getString("salaryfile.number"));
            errorMsgList.add(errorMsg);
            errorDetailRowList.add(new CalPayDetailErrorRow(calPerson.getString("caltask.number"),
                    calPerson.getString("caltask.name"), calPerson.getString("salaryfilev.number"),
                    calPerson.getString("employee.name"), errorMsg));
        });
        // successNum falls by the number of distinct marked persons; for example, 7 with 2 marked
        // becomes 5.
        successNum -= errorCalPersonIdSet.size();
    }

    /**
     * NORMAL rejects persons that already have an active detail, and RESEND abandons existing
     * details before inserting new ones; any other type saves nothing.
     */
    private void dealData(DynamicObjectCollection saveDetails) {
        switch (this.type) {
            case NORMAL:
                dealDataNormal(saveDetails);
                break;
            case RESEND:
                dealDataResend(saveDetails);
                break;
            default:
                break;
        }
    }

    /**
     * 正常的保存发放明细方式
     * <p>
     * 生成明细时判断是否该核算名单的发放明细已经生成，若存在则提示明细重复生成
     */
    private void dealDataNormal(DynamicObjectCollection saveDetails) {
        if (saveDetails.isEmpty()) {
            return;
        }
        // 排除已存在发放明细的行
        Set<Long> calPersonIds = queryPayDetailByCalPerson(saveDetails);
        // queryPayDetailByCalPerson removes the rows of persons that already have an active
        // detail, which can leave saveDetails empty, hence this second check.
        if (saveDetails.isEmpty()) {
            return;
        }
        // Exactly saveDetails.size() ids are generated and set on the rows before saving, so the
        // same ids can be cached after the save.
        long[] genLongIds = DB.genLongIds("hsas_paydetail", saveDetails.size());
        DynamicObject[] payDetails = saveDetails.toArray(new DynamicObject[0]);
        // 预先分配主键，使缓存的ID与保存的明细一致
        for (int i = 0; i < payDetails.length; i++) {
            payDetails[i].set("id", genLongIds[i]);
        }
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        // Only persons without an existing detail are updated, using the set returned by the
        // duplicate check.
        QFilter idFilter = new QFilter("id", "in", calPersonIds);
        String id =
                "paystatus,modifier,modifytime,salarystatus,isneedpaydetail,caltask.id";
        DynamicObject[] calPersons = calPersonHelper.query(id, new QFilter[]{idFilter});
        long currUserId = RequestContext.get().getCurrUserId();
        Date modifyTime = new Date();
        Set<Long> noCardCalPersonIds = new HashSet<>(16);
        // A person with any row that needs a bank card but has card id 0 is left out of salary
        // slip recovery below.
        for (DynamicObject payDetail : saveDetails) {
            if (payDetail.getBoolean("ismustbankcard") && payDetail.getLong("perbankcard_id") == 0) {
                noCardCalPersonIds.add(payDetail.getLong("calpersonid"));
            }
        }

        Map<Long, List<Long>> calTaskSalarySlipCalPersonMap = new HashMap<>(16);
        // Every remaining person is marked unpaid and stamped with the current user and time.
        // Salary slip recovery is queued per task only for persons that need a detail, are in the
        // released salary state and are not missing a required card.
        for (DynamicObject calPerson : calPersons) {
            calPerson.set("paystatus", PayStateEnum.UNPAY.getCode());
            calPerson.set("modifier", currUserId);
            calPerson.set("modifytime", modifyTime);
            if (calPerson.getBoolean("isneedpaydetail") && ReleaseStateEnum.RELEASED.getCode().equals(
                    calPerson.getString("salarystatus")) && !noCardCalPersonIds.contains(calPerson.getLong("id"))) {
                Long calTaskId = calPerson.getLong("caltask.id");
                List<Long> calPersonIds1 = calTaskSalarySlipCalPersonMap.getOrDefault(calTaskId, new ArrayList<>(16));
                calPersonIds1.add(calPerson.getLong("id"));
                calTaskSalarySlipCalPersonMap.put(calTaskId, calPersonIds1);
            }
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("hsas_paydetail");
        BusinessDataServiceHelper.loadRefence(payDetails, dataEntityType);
        // The person updates, the detail save and the id caching share one new transaction. Any
        // exception marks it for rollback, sets successNum to 0 and returns before salary slips
        // are touched. close in finally ends the transaction either way.
        TXHandle txHandle = TX.requiresNew();
        try {
            calPersonHelper.save(calPersons);
            savePayDetail(payDetails);
            cacheCreatePayDetailSuccessIds(calPayRollTaskId,
                    Arrays.stream(genLongIds).boxed().collect(Collectors.toList()));
        } catch (Exception e) {
            logger.info("Create PayDetail Error:{}", e.getMessage());
            txHandle.markRollback();
            this.successNum = 0;
            return;
        } finally {
            txHandle.close();
        }
        // Salary slips are recovered and re-released only after the transaction has been closed.
        recoverAndReleaseSalarySlip(calTaskSalarySlipCalPersonMap);
    }

    /**
     * 排除已存在发放明细的行
     *
     * @param saveDetails saveDetails
     * @return Set<Long>
     */
    private Set<Long> queryPayDetailByCalPerson(DynamicObjectCollection saveDetails) {
        // Finds non-abandoned details that already exist for the persons in saveDetails, removes
        // every row of those persons from saveDetails, and returns the ids of the persons left.
        // When no such detail exists, the full id set is returned unchanged.
        Set<Long> calPersonIdSet =
                saveDetails.stream().map(data -> data.getLong("calpersonid")).collect(Collectors.toSet());
        SWCDataServiceHelper payDetailHelper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter calPersonIdFilter = new QFilter("calpersonid", "in", calPersonIdSet);
        calPersonIdFilter.and(new QFilter("abandonedstatus", "=", Boolean.FALSE));
        String properties =
                "id,calpersonid,salaryfilehis.number,salaryfilehis.employee.name,caltask.number,caltask.name";
        DynamicObject[] payDetailArray = payDetailHelper.queryOriginalArray(properties, calPersonIdFilter.toArray());
        if (payDetailArray.length == 0) {
            return calPersonIdSet;
        }

        // The map is keyed by person id, so a person with several existing details yields one
        // entry, one message and one decrement of successNum.
        Map<Long, DynamicObject> havePayDetailCalPersonMap = new HashMap<>(payDetailArray.length);
        StringBuilder stringBuilder = new StringBuilder();
        for (DynamicObject payDetail : payDetailArray) {
            havePayDetailCalPersonMap.put(payDetail.getLong("calpersonid"), payDetail);
        }
        Set<Long> havePayDetailCalPersonSet = havePayDetailCalPersonMap.keySet();
        // Builds the id list for the operation log; each id is followed by a comma, the last one
        // included.
        for (Long calPersonId : havePayDetailCalPersonSet) {
            stringBuilder.append(calPersonId);
            stringBuilder.append(",");
        }
        saveDetails.removeIf(data -> {
            Long calPersonId = data.getLong("calpersonid");
            return havePayDetailCalPersonSet.contains(calPersonId);
        });
        havePayDetailCalPersonMap.forEach((k, v) -> {
            String fileNumber = v.getString("salaryfilehis.number");
            String employeeName = v.getString("salaryfilehis.employee.name");
            String calTaskNumber = v.getString("caltask.number");
            String calTaskName = v.getString("caltask.name");
            String errorMsg = String.format(Locale.ROOT, ResManager.loadKDString(
                    "编号为%s的档案：已存在有效的发放明细，不可重复生成，请检查后重试。", "CreatePayDetailThread_2",
                    "swc-hscs-business", new Object[]{}), fileNumber);
            errorMsgList.add(errorMsg);
            errorDetailRowList.add(
                    new CalPayDetailErrorRow(calTaskNumber, calTaskName, fileNumber, employeeName, errorMsg));
        });
        successNum -= havePayDetailCalPersonSet.size();
        String opKey = CalPersonOperationEnum.OP_CREATEPAY.getOperationKey();
        MultiLangEnumBridge bridge =
                new MultiLangEnumBridge("已存在有效的发放明细数据，生成发放明细失败，traceid : {0}; calpersonid : {1}。",
                        "CreatePayDetailThread_3", "swc-hscs-business");
        // A single operation-log entry for the create-pay operation records the trace id and all
        // rejected person ids.
        SWCOpLogServiceHelper.addOpLog("hsas", "hsas_calperson", opKey, "",
                bridge, new String[]{RequestContext.get().getTraceId(), stringBuilder.toString()});
        // calPersonIdSet was built from saveDetails before the removal, so the rejected ids are
        // taken out here to match the rows left.
        calPersonIdSet.removeAll(havePayDetailCalPersonSet);
        return calPersonIdSet;
    }

    /**
     * 生成明细成功后，恢复工资条并重新发布
     */
    private void recoverAndReleaseSalarySlip(Map<Long, List<Long>> calTaskSalarySlipCalPersonMap) {
        // For each task, first recovers the listed persons' salary slips and then re-releases
        // those that were recovered; isAddMutex is false on both calls. Failures at any stage are
        // only logged and never change successNum, errorMsgList or the saved details.
        if (calTaskSalarySlipCalPersonMap.isEmpty()) {
            return;
        }
        calTaskSalarySlipCalPersonMap.forEach((calTaskId, calPersonIds) -> {
            Map<String, Object> recoverParams = new HashMap<>(4);
            recoverParams.put("calTaskId", calTaskId);
            recoverParams.put("calPersonIdList", calPersonIds);
            recoverParams.put("isAddMutex", Boolean.FALSE);
            Map<String, Object> recoverResult = HSASPayrollServiceHelper.recoverSalarySlipForSync(recoverParams);
            // A null result, or a success flag that is missing or false, skips this task entirely,
            // re-release included.
            if (recoverResult == null || !MapUtils.getBoolean(recoverResult, "success", Boolean.FALSE)) {
                String recoverMsg = recoverResult != null ? MapUtils.getString(recoverResult, "message") : "recoverSalarySlipForSync result is null";
                logger.info("recoverSalarySlipForSync failed, calTaskId:{}, message:{}", calTaskId, recoverMsg);
                return;
            }
            List<Map<String, Object>> recoverDataList = (List<Map<String, Object>>) recoverResult.get("data");
            List<Long> successCalPersonIds = new ArrayList<>(calPersonIds);
            if (recoverDataList != null) {
                for (Map<String, Object> item : recoverDataList) {
                    // Items without a success flag count as succeeded; only items explicitly
                    // marked false are removed.
                    if (!MapUtils.getBoolean(item, "success", Boolean.TRUE)) {
                        Long failCalPersonId = MapUtils.getLong(item, "calPersonId");
                        // failCalPersonId is a Long, so List.remove(Object) is chosen and the
                        // matching id is removed, not an element at an index. A null id removes
                        // nothing.
                        successCalPersonIds.remove(failCalPersonId);
                        logger.info("recoverSalarySlipForSync item failed, calTaskId:{}, calPersonId:{}, message:{}",
                                calTaskId, failCalPersonId, MapUtils.getString(item, "message"));
                    }
                }
            }
            // Re-release is skipped for a task when every person failed recovery.
            if (successCalPersonIds.isEmpty()) {
                logger.info("all calPersonIds recover failed, skip re-release, calTaskId:{}", calTaskId);
                return;
            }
            Map<String, Object> releaseParams = new HashMap<>(4);
            releaseParams.put("calTaskId", calTaskId);
            releaseParams.put("calPersonIdList", successCalPersonIds);
            releaseParams.put("isAddMutex", Boolean.FALSE);
            Map<String, Object> releaseResult = HSASPayrollServiceHelper.repeatReleaseSalarySlipForSync(releaseParams);
            if (releaseResult == null || !MapUtils.getBoolean(releaseResult, "success", Boolean.FALSE)) {
                String releaseMsg = releaseResult != null ? MapUtils.getString(releaseResult, "message") : "repeatReleaseSalarySlipForSync result is null";
                logger.info("repeatReleaseSalarySlipForSync failed, calTaskId:{}, message:{}", calTaskId, releaseMsg);
                return;
            }
            List<Map<String, Object>> releaseDataList = (List<Map<String, Object>>) releaseResult.get("data");
            if (releaseDataList != null) {
                for (Map<String, Object> item : releaseDataList) {
                    // Per-person release failures are only logged, and the other persons of the
                    // task are unaffected.
                    if (!MapUtils.getBoolean(item, "success", Boolean.TRUE)) {
                        logger.info("repeatReleaseSalarySlipForSync item failed, calTaskId:{}, calPersonId:{}, message:{}",
                                calTaskId, MapUtils.getLong(item, "calPersonId"),
                                MapUtils.getString(item, "message"));
                    }
                }
            }
        });
    }

    /**
     * Saves through the local save operation with the option variables ishasright,
     * skipCheckDataPermission, skipCheckSpecialDataPermission and isIgnore set to true.
     */
    private void savePayDetail(DynamicObject[] payDetails) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("skipCheckDataPermission", "true");
        option.setVariableValue("skipCheckSpecialDataPermission", "true");
        option.setVariableValue("isIgnore", "true");
        OperationServiceImpl operationService = new OperationServiceImpl();
        OperationResult result = operationService.localInvokeOperation("save", payDetails, option);
        // Any shortfall between successful primary keys and rows given, for example 9 of 10,
        // throws KDBizException. Both callers catch it inside their transaction and roll back
        // every row.
        if (result.getSuccessPkIds().size() != payDetails.length) {
            throw new KDBizException("is have payDetail error");
        }
    }

    /**
     * 重新生成明细时，把发放明细作废，在插入一条新的
     *
     * @param saveDetails saveDetails
     */
    private void dealDataResend(DynamicObjectCollection saveDetails) {
        // Existing details are not rejected on this path. Every non-abandoned detail of the
        // persons being processed is marked abandoned with the loaded reason, and the new rows are
        // inserted in the same transaction.
        logger.info(" insert payDetail begin: {}", System.currentTimeMillis());
        String abandonedRes = ResManager.loadKDString("重新生成明细", "CreatePayDetailThread_0",
                "swc-hscs-business", new Object[]{});
        if (saveDetails.isEmpty()) {
            return;
        }
        // Ids are assigned before saving. payDetailCalPersonMap maps each new id to its person so
        // that the person query can use the person ids.
        long[] genLongIds = DB.genLongIds("hsas_paydetail", saveDetails.size());
        Map<Long, Long> payDetailCalPersonMap = new HashMap<>(16);
        for (int i = 0; i < saveDetails.size(); i++) {
            DynamicObject payDetail = saveDetails.get(i);
            Long longId = genLongIds[i];
            payDetail.set("id", longId);
            payDetailCalPersonMap.put(longId, payDetail.getLong("calpersonid"));
        }
        DynamicObject[] payDetails = saveDetails.toArray(new DynamicObject[0]);
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter idFilter = new QFilter("id", "in",
                payDetailCalPersonMap.values().stream().distinct().collect(Collectors.toList()));
        DynamicObject[] calPersons =
                calPersonHelper.query("modifier,modifytime,paystatus,salarystatus,isneedpaydetail,caltask.id",
                        new QFilter[]{idFilter});
        long currUserId = RequestContext.get().getCurrUserId();
        Date modifyTime = new Date();
        Set<Long> noCardCalPersonIds = new HashSet<>(16);
        // As on the normal path, a person with a required but missing bank card is kept out of
        // salary slip recovery.
        for (DynamicObject payDetail : saveDetails) {
            if (payDetail.getBoolean("ismustbankcard") && payDetail.getLong("perbankcard_id") == 0) {
                noCardCalPersonIds.add(payDetail.getLong("calpersonid"));
            }
        }

        Map<Long, List<Long>> calTaskSalarySlipCalPersonMap = new HashMap<>(16);
        // Every person is stamped with the current user and time and marked unpaid. Recovery is
        // queued per task under the same three conditions as on the normal path.
        for (DynamicObject calPerson : calPersons) {
            calPerson.set("modifier", currUserId);
            calPerson.set("modifytime", modifyTime);
            calPerson.set("paystatus", PayStateEnum.UNPAY.getCode());
            if (calPerson.getBoolean("isneedpaydetail") && ReleaseStateEnum.RELEASED.getCode().equals(
                    calPerson.getString("salarystatus")) && !noCardCalPersonIds.contains(calPerson.getLong("id"))) {
                Long calTaskId = calPerson.getLong("caltask.id");
                List<Long> calPersonIds = calTaskSalarySlipCalPersonMap.getOrDefault(calTaskId, new ArrayList<>(16));
                calPersonIds.add(calPerson.getLong("id"));
                calTaskSalarySlipCalPersonMap.put(calTaskId, calPersonIds);
            }
        }

        SWCDataServiceHelper payDetailHelper = new SWCDataServiceHelper("hsas_paydetail");
        // Existing details are looked up for every person that still has rows in saveDetails.
        QFilter calPersonIdFilter = new QFilter("calpersonid", "in",
                payDetailCalPersonMap.values().stream().distinct()
                        .collect(Collectors.toList()));
        calPersonIdFilter.and(new QFilter("abandonedstatus", "in", Boolean.FALSE));
        DynamicObject[] payDetailAbandon =
                payDetailHelper.query("abandonedstatus,abandonedres", new QFilter[]{calPersonIdFilter});
        for (DynamicObject dynamicObject : payDetailAbandon) {
            dynamicObject.set("abandonedstatus", Boolean.TRUE);
            dynamicObject.set("abandonedres", abandonedRes);
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("hsas_paydetail");
        BusinessDataServiceHelper.loadRefence(payDetails, dataEntityType);
        // Inside the new transaction, old details are abandoned first, then new ones are inserted,
        // then persons are updated, and the transaction is committed. An exception marks rollback,
        // zeroes successNum and returns before salary slips are touched. finally closes the handle
        // and logs the end time.
        TXHandle txHandle = TX.requiresNew();
        try {
            payDetailHelper.save(payDetailAbandon);
            savePayDetail(payDetails);
            calPersonHelper.save(calPersons);
            txHandle.commit();
        } catch (Exception e) {
            logger.info("Resend PayDetail Error:{}", e.getMessage());
            txHandle.markRollback();
            this.successNum = 0;
            return;
        } finally {
            txHandle.close();
            logger.info(" insert payDetail end:{} ", System.currentTimeMillis());
        }
        // As on the normal path, salary slips are handled only after the transaction is closed.
        recoverAndReleaseSalarySlip(calTaskSalarySlipCalPersonMap);
    }

    /**
     * 生成发放明细查询数据构建类
     */
    static class PayDetailDataBuild {

        /**
         * 核算名单列表
         */
        private List<DynamicObject> calPersonList;

        /**
         * 核算结果ID
         */
        private List<Long> calResultIdList;

        /**
         * 核算名单-核算结果
         */
        private Map<Long, List<DynamicObject>> calPersonIdMapCalResult;

        /**
         * 档案ID-发薪设置
         */
        private Map<Long, DynamicObject> salaryFileMapPaySetting;

        /**
         * 薪资方案-算薪项目（可发放）
         */
        private Map<Long, Long> payOutItemIdDataRoundIdMap;

        /**
         * 薪酬分组
         */
        private DynamicObject payRollGroupHis;

        /**
         * 付款主体ID-付款主体
         */
        private Map<Long, DynamicObject> paySubjectIdMap;

        /**
         * 银行卡ID-银行卡
         */
        private Map<Long, DynamicObject> perBankCardIdMap;

        /**
         * Instances are made only by initData. Each setter is called by exactly one query method,
         * and later queries read the results through the getters or the fields.
         */
        private PayDetailDataBuild() {}

        public List<DynamicObject> getCalPersonList() {
            return calPersonList;
        }

        public void setCalPersonList(List<DynamicObject> calPersonList) {
            this.calPersonList = calPersonList;
        }

        public Map<Long, List<DynamicObject>> getCalPersonIdMapCalResult() {
            return calPersonIdMapCalResult;
        }

        public void setCalPersonIdMapCalResult(Map<Long, List<DynamicObject>> calPersonIdMapCalResult) {
            this.calPersonIdMapCalResult = calPersonIdMapCalResult;
        }

        public Map<Long, DynamicObject> getSalaryFileMapPaySetting() {
            return salaryFileMapPaySetting;
        }

        public void setSalaryFileMapPaySetting(Map<Long, DynamicObject> salaryFileMapPaySetting) {
            this.salaryFileMapPaySetting = salaryFileMapPaySetting;
        }

        public Map<Long, Long> getPayOutItemIdDataRoundIdMap() {
            return payOutItemIdDataRoundIdMap;
        }

        public void setPayOutItemIdDataRoundIdMap(Map<Long, Long> payOutItemIdDataRoundIdMap) {
            this.payOutItemIdDataRoundIdMap = payOutItemIdDataRoundIdMap;
        }

        public DynamicObject getPayRollGroupHis() {
            return payRollGroupHis;
        }

        public void setPayRollGroupHis(DynamicObject payRollGroupHis) {
            this.payRollGroupHis = payRollGroupHis;
        }

        public Map<Long, DynamicObject> getPaySubjectIdMap() {
            return paySubjectIdMap;
        }

        public void setPaySubjectIdMap(Map<Long, DynamicObject> paySubjectIdMap) {
            this.paySubjectIdMap = paySubjectIdMap;
        }

        public Map<Long, DynamicObject> getPerBankCardIdMap() {
            return perBankCardIdMap;
        }

        public void setPerBankCardIdMap(Map<Long, DynamicObject> perBankCardIdMap) {
            this.perBankCardIdMap = perBankCardIdMap;
        }

        public List<Long> getCalResultIdList() {
            return calResultIdList;
        }

        public void setCalResultIdList(List<Long> calResultIdList) {
            this.calResultIdList = calResultIdList;
        }
    }

    /**
     * Callers pass the failure count explicitly: the early return after validation passes every
     * requested person, and the final return passes requested minus successes. The messages are
     * taken from the errorMsgList field.
     */
    private PayDetailResult getPayDetailResult(int successNum, int failNum) {
        return new PayDetailResult(successNum, failNum, errorMsgList);
    }
}
