/*
 * Builds cost allocation details for one batch of payroll calculation persons on a worker thread,
 * then reports the batch's counts to shared progress. run checks a termination flag in the app
 * cache and calls generateCostAllot. That method loads persons, salary files, cost setups and
 * calculation tables, validates each person, and has dealCalPersonEntry split every salary item
 * amount across cost setup constants. Detail and feedback objects collect in instance collections,
 * and updateOrSaveAllot writes them in one new transaction. One of the two progress methods then
 * merges the counts under a distributed lock. The collections are never fully reset, so a second
 * run on the same instance would add to the first run's results.
 */
package kd.swc.hscs.business.costallot.runnable;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.hr.hbp.common.log.HRLog;
import kd.hr.hbp.common.log.HRLogFactory;
import kd.swc.hsbp.business.costallocation.entity.CostAllocationProgressInfo;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cost.util.CostLogUtils;
import kd.swc.hscs.business.costallot.helper.CostCreateAllotDetailHelper;
import kd.swc.hscs.business.costallot.service.AllotExrateService;
import kd.swc.hscs.business.costallot.vo.AllotCostDealInfo;
import kd.swc.hscs.business.costallot.vo.AllotDetailEntryInfo;
import kd.swc.hscs.business.costallot.vo.CostAllotDetailInfo;
import kd.swc.hscs.common.enums.CostAllotFeedbackEnum;

/**
 * The constructor only stores inputs and creates empty collections; all queries, calculations and
 * saves happen in run on the executing thread.
 */
public class CostAllotDetailRunnable implements Runnable {

    /**
     * Business log named "pcs_costlog". The per-person trace lines in messageList are written here
     * through CostLogUtils against recordId.
     */
    private static final HRLog HR_LOG = HRLogFactory.getLog("pcs_costlog", CostAllotDetailRunnable.class);

    /**
     * Technical log for termination, lock, progress and error messages.
     */
    private static final Log LOGGER = LogFactory.getLog(CostAllotDetailRunnable.class);

    /**
     * Caller's request context, installed on the worker thread by RequestContext.copyAndSet before
     * the per-person loop.
     */
    private RequestContext requestContext;

    /**
     * Payroll calculation task id. It keys the termination flag, the lock names, the progress
     * caches, and the caltask value of saved details and feedback.
     */
    private Long calTaskId;

    /**
     * Id of the cost allocation object whose status is set to "1" once every person of the task is
     * counted.
     */
    private Long costAllotDyId;

    /**
     * Allocation record id, used for business logging and for the final record status and fail
     * count.
     */
    private Long recordId;

    /**
     * Cost structure id read from the adapter's coststru in generateCostAllot and written to every
     * detail header.
     */
    private Long costStruId;
    /**
     * Id of costAdapterObj, set at the start of generateCostAllot.
     */
    private Long costAdapterId;

    private Long orgId;

    /**
     * Currency of the cost adapter. Calculation currency amounts are converted into it, and every
     * assuamount is in it.
     */
    private Long costAdapterCurrencyId;

    /**
     * Person count for the whole task. updateAllotProcessWithHsas compares it with the cached
     * success plus fail sum.
     */
    private int total;
    /**
     * Set in updateOrSaveAllot to the number of distinct salary files with saved details, plus the
     * zero-amount persons; then reported to progress.
     */
    private int successCount;
    /**
     * Counts persons rejected by validation or missing cost setup, and setup rows rejected by the
     * amount check. It is overwritten with the batch size when the save transaction fails.
     */
    private int failedCount = 0;

    /**
     * Amount precision of the cost currency, used when rounding every assuamount.
     */
    private int amtPrecision;
    /**
     * Save strategy. The value "2" replaces the task's existing details for salaryFileList and
     * saves only details of those salary files.
     */
    private String strategy;
    /**
     * When non-blank, progress goes through the batch-keyed process cache; when blank, through the
     * task-level progress cache.
     */
    private String batchId;

    /**
     * Receives one system error message if the save transaction throws.
     */
    private List<String> failList;

    /**
     * String ids of calculation persons counted as allocated, filled at the end of a successful
     * save.
     */
    private List<String> successList;

    /**
     * Salary file ids used by strategy "2" to delete old details and to filter the new ones.
     */
    private List<Long> salaryFileList;

    /**
     * Calculation person ids of this batch; its size is the batch size reported to progress.
     */
    private List<Long> batchList;

    /**
     * Persons whose allotstatus was set to "B" in memory. It only decides whether the status
     * update query runs.
     */
    private List<DynamicObject> updateCalPersonList;

    /**
     * Ids of persons that got at least one allocated or revealed amount. It is added to per entry,
     * so the same id can appear several times.
     */
    private List<Long> correctCalPersonIdList;
    /**
     * Persons whose every calculation table entry has a zero allocatable amount. They are marked
     * allocated without any detail.
     */
    private List<Long> calAmountZeroPersonList;
    /**
     * Per-person trace lines, joined into one log entry after each processed person and then
     * cleared.
     */
    private List<String> messageList;
    /**
     * Distinct feedback texts, passed to the batch process cache as error infos.
     */
    private HashSet<String> feedBackDetailSet;

    /**
     * Salary file objects keyed by id, loaded in generateCostAllot.
     */
    private Map<Long, DynamicObject> salaryFileIdRefOBjMap;
    /**
     * Calculation task, loaded by id. It supplies the calculation currency, its precision, the
     * exchange rate table and date, and the payroll date.
     */
    private DynamicObject calTask;
    /**
     * Cost adapter supplying the cost currency, its precision and the cost structure.
     */
    private DynamicObject costAdapterObj;
    /**
     * Detail headers built by saveAllotDetail, one per person and cost setup constant, all saved
     * together in updateOrSaveAllot.
     */
    private DynamicObjectCollection saveAllotDetailColl;

    /**
     * Feedback rows from validation, amount checks and save errors, saved in the same transaction
     * as the details.
     */
    private DynamicObjectCollection saveFeedbackDetailColl;
    /**
     * Result holder filled at the end of generateCostAllot.
     */
    private CostAllotDetailInfo costAllotDetailInfo;

    /**
     * Supplies exchange rates, converted amounts and the rounding helpers used for every amount.
     */
    private AllotExrateService allotExrateService;

    /**
     * Only stores the arguments and creates empty working collections; no query runs until run is
     * called.
     */
    public CostAllotDetailRunnable(RequestContext requestContext, Long calTaskId, Long costAllotDyId, Long hrOrgId,
        Long recordId, String strategy, DynamicObject costAdapterObj, List<Long> batchList, int total, List<Long> salaryFileList, String batchId) {
        this.requestContext = requestContext;
        this.calTaskId = calTaskId;
        this.costAllotDyId = costAllotDyId;
        this.orgId = hrOrgId;
        this.recordId = recordId;
        this.strategy = strategy;
        this.costAdapterObj = costAdapterObj;
        this.batchList = batchList;
        this.total = total;
        this.salaryFileList = salaryFileList;
        this.batchId = batchId;
        this.saveFeedbackDetailColl = new DynamicObjectCollection();
        this.saveAllotDetailColl = new DynamicObjectCollection();
        this.correctCalPersonIdList = new ArrayList<>(10);
        this.calAmountZeroPersonList = new ArrayList<>(10);
        this.updateCalPersonList = new ArrayList<>(10);
        this.failList = new ArrayList<>(10);
        this.successList = new ArrayList<>(10);
        this.messageList = new ArrayList<>(10);
        this.feedBackDetailSet = new HashSet<>(16);
        allotExrateService = new AllotExrateService();
        costAllotDetailInfo = new CostAllotDetailInfo();
    }

    @Override
    public void run() {
        // Every exception from generation or the progress update is caught here, so the worker
        // thread never ends with an uncaught error; only the message is logged.
        try {
            // 终止判断
            String isDetailTermination =
                (String)AppCache.get("pcs").get(String.format(Locale.ROOT, "isdetailtermination_%s", calTaskId), String.class);
            LOGGER.info("updateAllotProcess one isDetailTermination:{}", isDetailTermination);
            // The flag is read from the "pcs" app cache under isdetailtermination_<calTaskId>.
            // Only the exact string "true" stops the batch, so a missing flag lets it run.
            if (!"true".equals(isDetailTermination)) {
                generateCostAllot();
                LOGGER.info("updateAllotProcess one batchId:{}", batchId);
                // 更新进度
                if (StringUtils.isNotBlank(batchId)) {
                    // With a batchId, the counts go to the batch-keyed process cache together with
                    // the distinct failure texts. Without one, the task-level progress cache is
                    // used.
                    updateAllotProcessWithHsas(batchId, calTaskId, costAllotDyId, batchList.size(), successCount,
                        feedBackDetailSet);
                } else {
                    updateAllotProcessWithPcs(calTaskId, costAllotDyId, batchList.size());
                }
            } else {
                // When termination is requested, no person of this batch is processed and
                // CostCreateAllotDetailHelper.dealTermination handles the task.
                LOGGER.info("isDetailTermination is true.");
                // 终止处理
                CostCreateAllotDetailHelper.dealTermination(calTaskId);
            }
        } catch (Exception e) {
            // After a failure, the task's termination flag is removed whether or not it was set.
            AppCache.get("pcs").remove(String.format(Locale.ROOT, "isdetailtermination_%s", calTaskId));
            LOGGER.error("execute CostAllotDetailRunnable fail:{}", e.getMessage());
        }

    }

    /**
     * Merges this batch into the task progress cache and closes the allocation once every person
     * is counted. The lock is per task, so concurrent batches update the cache one at a time. On a
     * lock timeout it only logs, and this batch's counts are not recorded. Example: cached total
     * 500, finish 480, fail 20 gives 500 = 500, so the allocation status becomes "1" and the
     * record status "4" with fail 20.
     */
    private void updateAllotProcessWithPcs(Long calTaskId, Long costAllotDyId, int batchTotal) {
        String lockKey = "_updateAllotProcessWithPcs_" + calTaskId;
        DLock lock = DLock.create(lockKey);
        try {
            // Waits at most 2 * 60 * 1000 = 120000 ms for the task lock.
            if (lock.tryLock(2 * 60 * 1000L)) {
                LOGGER.info("updateAllotProcessWithPcs secord go to lock ");
                // Passes the batch size and this batch's successCount with a fail argument of 0,
                // then reads the accumulated totals back from the cache.
                CostCreateAllotDetailHelper.setProgressInfo(calTaskId, batchTotal, successCount, 0);
                CostAllocationProgressInfo costAllocationProgressInfo =
                    CostCreateAllotDetailHelper.getProgressInfoFromCache(calTaskId);
                int total = costAllocationProgressInfo.getTotal();
                int finishCache = costAllocationProgressInfo.getFinish();
                int fail = costAllocationProgressInfo.getFail();

                // Number of persons accounted for so far across all batches of the task.
                int costFileNumber = finishCache + fail;
                LOGGER.info("updateAllotProcessWithPcs three totalSum :{}", costFileNumber);
                LOGGER.info(MessageFormat.format(
                    "GenerateCostAllotDetailRunnable updateAllotProcessWithPcs total:{0}, costFileNumber:{1}", total,
                    costFileNumber));
                if (total == costFileNumber) {
                    LOGGER.info("updateAllotProcessWithPcs four updateCostAllotStatus ");
                    CostCreateAllotDetailHelper.updateCostAllotStatus(costAllotDyId, "1");
                    // The record gets status "1" when no failure was counted, otherwise "4" with
                    // the fail count.
                    CostCreateAllotDetailHelper.updateCostAllocationRecordInfo(recordId, fail == 0 ? "1" : "4", fail);
                }
            } else {
                LOGGER.error("updateAllotProcessWithPcs tryLock fail,calTaskId{}", calTaskId);
            }
        } finally {
            // Runs in finally whether or not tryLock succeeded.
            lock.unlock();
            lock.close();
        }
    }

    /**
     * Batch-keyed version of the progress update. The lock name and the cache key both join
     * batchId and calTaskId, so batches with different batchId values do not wait for each other.
     * totalNum is this batch's size, successNum its success count and errorInfos its distinct
     * feedback texts.
     */
    public void updateAllotProcessWithHsas(String batchId, Long calTaskId, Long costAllotDyId, int totalNum,
        int successNum, HashSet<String> errorInfos) {
        String lockKey = "_updateAllotProcessWithHsas_" + batchId + calTaskId;
        DLock lock = DLock.create(lockKey);
        try {
            if (lock.tryLock(2 * 60 * 1000L)) {
                LOGGER.info("updateAllotProcessWithHsas secord go to lock ");
                // update process
                CostCreateAllotDetailHelper.updateProcess(batchId, calTaskId, totalNum, successNum, errorInfos);
                // Under "process"+batchId+calTaskId, the SWC_PAYROLL_TASK cache holds a map with
                // successCount and failCount. It is read back right after updateProcess.
                ISWCAppCache appCache = SWCAppCache.get("SWC_PAYROLL_TASK");
                HashMap<String, Integer> process =
                    appCache.get("process" + batchId + calTaskId, HashMap.class);
                // Compared with the total field from the constructor, not with totalNum. Example:
                // total 200, cached successCount 190 and failCount 10 give 200, so the allocation
                // is closed with record status "4" and fail count 10.
                int totalSum = process.get("successCount") + process.get("failCount");
                // 成功次数+失败次数=总数时更新分摊状态
                LOGGER.info(MessageFormat.format(
                    "GenerateCostAllotDetailRunnable updateAllotProcessWithHsas three totalSum:{0}, total:{1}",
                    totalSum, total));
                if (totalSum == total) {
                    LOGGER.info("updateAllotProcessWithHsas four updateCostAllotStatus ");
                    int failCount = process.get("failCount");
                    CostCreateAllotDetailHelper.updateCostAllotStatus(costAllotDyId, "1");
                    CostCreateAllotDetailHelper.updateCostAllocationRecordInfo(recordId, failCount == 0 ? "1" : "4",
                        failCount);
                }
            } else {
                LOGGER.error("updateAllotProcessWithHsas tryLock fail,batchId{},calTaskId{}", batchId, calTaskId);
            }
        } finally {
            lock.unlock();
            lock.close();
        }
    }

    /**
     * 生成当前批次人员的分摊明细
     *
     * @return CostAllotDetailInfo
     */
    private CostAllotDetailInfo generateCostAllot() {
        // 成本适配
        costAdapterId = costAdapterObj.getLong("id");
        // 金额精度
        amtPrecision = costAdapterObj.getInt("currency.amtprecision");
        // Adapter values are copied into fields first, because the per-entry calculation and
        // saveAllotDetail read them.
        costAdapterCurrencyId = costAdapterObj.getLong("currency.id");

        // 成本结构
        costStruId = costAdapterObj.getLong("coststru.id");
        String threadName = Thread.currentThread().getName();
        LOGGER.info("generateCostAllot begin threadName :{}", threadName);
        int len = batchList.size();
        LOGGER.info("############start create costallot,current batch size is : {}", len);
        // 薪酬核算任务对象
        calTask = CostCreateAllotDetailHelper.queryCalTaskById(calTaskId);
        // 批量查询人员表 赋值
        String propertity =
            "id,salaryfile,allotstatus,onholdstatus,calstatus,calresultid,org,adminorg,empentrelsndet,empgroup,empposorgrelsndet";
        // Loads the batch persons with the listed properties. The array order is the order in
        // which persons are validated and allocated.
        DynamicObject[] calPersonArr = CostCreateAllotDetailHelper.queryCalPersonIdsByCalPersonIds(propertity, batchList);
        // packgeCalInfo supplies the id lists read by key: salaryfileIdList and calTableIdList
        // here, and feedBackCalIdList and calTableIdList again in updateOrSaveAllot.
        Map<String, List<Long>> packageCalInfo = CostCreateAllotDetailHelper.packgeCalInfo(calPersonArr);
        List<Long> salaryFileIdList = packageCalInfo.get("salaryfileIdList");
        // 查询薪资档案
        salaryFileIdRefOBjMap = CostCreateAllotDetailHelper.getSalaryfileIdRefOBjMap(salaryFileIdList);
        // 查询成本设置、工资项目
        Map<String, Object> setupInfoMap = CostCreateAllotDetailHelper.packegeSetupInfo(calTaskId, salaryFileIdList);
        // Cost setups keyed by salary file id string and then by salary item id string; the next
        // map holds the constant value text keyed by cost setup constant id.
        Map<String, Map<String, DynamicObject>> salaryFileIdRefSalaryItemMap =
            (Map<String, Map<String, DynamicObject>>)setupInfoMap.get("salaryfileIdRefsalaryItemMap");
        Map<Long, String> costSetupConstIdRefCostSetupConstValMap =
            (Map<Long, String>)setupInfoMap.get("costSetupConstIdRefCostSetupConstValMap");
        List<Long> calTableIdList = packageCalInfo.get("calTableIdList");
        // 批量查询工资单 设置到内存
        Map<Long, DynamicObject> calTableIdRefCalTableObjMap =
            CostCreateAllotDetailHelper.getCalTableIdRefCalTableObjMap(calTableIdList);
        // Installs the caller's context on this thread before the per-person work.
        RequestContext.copyAndSet(requestContext);
        // State description cache shared by all persons of the batch, so each calculation state is
        // described once.
        Map<String, String> calStateMap = new HashMap<>(16);
        // 遍历人员表生成分摊明细
        for (DynamicObject calPerson : calPersonArr) {
            // 按照薪酬核算人员表校验
            if (!validateCalStatus(calPerson, calStateMap)) {
                // The rejected person already has a feedback row and a failure count from
                // validateCalStatus.
                continue;
            }
            Long salaryFileId = calPerson.getLong("salaryfile.id");
            messageList.add(String.format(Locale.ROOT, "########salaryfile.id is : %s#############", salaryFileId));
            // 按照当前期间成本设置校验
            Map<String, DynamicObject> salaryFileSetupMap = getCostSetup(salaryFileIdRefSalaryItemMap, salaryFileId, calPerson);
            // Null means no usable cost setup; getCostSetup has already added feedback and counted
            // the failure.
            if (salaryFileSetupMap == null) {
                continue;
            }
            // 获取薪资核算单用来获取分摊明细的总信息
            long calTableId = calPerson.getLong("calresultid");
            messageList.add(String.format(Locale.ROOT, "########calresultid is : %s#############", calTableId));
            DynamicObject calTable = calTableIdRefCalTableObjMap.get(calTableId);
            // A person whose calculation table was not loaded is skipped with no feedback and no
            // failure count.
            if (calTable == null) {
                continue;
            }
            // 根据薪资核算单信息 获取分摊明细的明细总信息
            DynamicObjectCollection calTableEntry = calTable.getDynamicObjectCollection("hsas_caltableentry");
            // 细化生成分摊结果
            dealCalPersonEntry(salaryFileSetupMap, calTableEntry, calPerson, costSetupConstIdRefCostSetupConstValMap);
            // Trace lines of a skipped person are not cleared, so they are logged together with
            // the next person that reaches this point.
            String messageStr = StringUtils.join(messageList.toArray(), "\n");
            CostLogUtils.info(HR_LOG, recordId, messageStr);
            messageList.clear();
        }
        // 保存分摊明细
        updateOrSaveAllot(failList, successList, len, packageCalInfo, strategy, salaryFileList);
        // 失败去重
        if (!saveFeedbackDetailColl.isEmpty()) {
            // Feedback texts are deduplicated through the set, so two persons with the same
            // message yield one entry.
            for (DynamicObject feedbackDetailDy : saveFeedbackDetailColl) {
                String feedBackDetail = feedbackDetailDy.getString("feedbackdetail");
                feedBackDetailSet.add(feedBackDetail);
            }
        }
        // The holder is filled for the return value; run does not read it.
        costAllotDetailInfo.setFailedCount(failedCount);
        costAllotDetailInfo.setSuccessCount(successCount);
        costAllotDetailInfo.setFeedBackDetailSet(feedBackDetailSet);
        costAllotDetailInfo.setFailList(failList);
        costAllotDetailInfo.setSuccessList(successList);

        // 释放掉多余申请的内存
        saveAllotDetailColl = null;
        // Loaded tables and setups are cleared after the save, once nothing reads them any more.
        calTableIdRefCalTableObjMap.clear();
        setupInfoMap.clear();
        return costAllotDetailInfo;
    }

    /**
     * Writes everything gathered for the batch in one new transaction, and must run after the
     * per-person loop. It deletes old feedback and non-preset details of the batch's calculation
     * tables, saves the new details through the save operation, and turns each save error into
     * feedback. It then marks allocated persons and saves all feedback. On any exception every
     * step rolls back, failList gets one system error and the whole batch counts as failed.
     */
    public void updateOrSaveAllot(List<String> failList, List<String> successList, int len,
        Map<String, List<Long>> packgeCalInfo, String strategy, List<Long> salaryFileList) {
        // 更新或保存分摊明细
        TXHandle txHandle = TX.requiresNew();
        try {
            // 删除已有分摊反馈
            List<Long> feedBackCalIdList = packgeCalInfo.get("feedBackCalIdList");
            // Old feedback of these calculation tables is removed so a rerun does not keep stale
            // messages.
            if (!feedBackCalIdList.isEmpty()) {
                QFilter feedBackCalIdListFilter = new QFilter("caltableid", "in", feedBackCalIdList);
                DeleteServiceHelper.delete("pcs_allotfeedback", new QFilter[] {feedBackCalIdListFilter});
            }
            List<Long> calTableIdList = packgeCalInfo.get("calTableIdList");
            if (!calTableIdList.isEmpty()) {
                QFilter calPersonIdFilter = new QFilter("caltableid", "in", calTableIdList);
                // Detail rows flagged issyspreset are kept; all other details of the batch's
                // calculation tables are deleted.
                calPersonIdFilter.and(new QFilter("issyspreset", "=", Boolean.FALSE));
                DeleteServiceHelper.delete("pcs_allotdetail", new QFilter[] {calPersonIdFilter});
            }

            if (!saveAllotDetailColl.isEmpty()) {
                SWCDataServiceHelper allotDetailHelper = new SWCDataServiceHelper("pcs_allotdetail");
                QFilter qFilter = new QFilter("caltask", "=", calTaskId);
                // Strategy "2" deletes the task's details for salaryFileList and drops new details
                // whose salary file is outside that list. Example: salaryFileList [1, 2] with
                // details built for files 1, 2 and 3 saves only those for 1 and 2.
                if (SWCStringUtils.equals("2", strategy)) {
                    qFilter.and(new QFilter("salaryfile.id", "in", salaryFileList));
                    allotDetailHelper.deleteByFilter(new QFilter[] {qFilter});
                    // 处理salaryFileList 过滤分摊明细
                    saveAllotDetailColl
                        .removeIf(allotDetailDy -> !salaryFileList.contains(allotDetailDy.getLong("salaryfile.id")));
                }
            }
            if (!saveAllotDetailColl.isEmpty()) {
                // All details are pcs_allotdetail objects, so the first element's entity type is
                // used to load references for the whole array.
                DynamicObject dynamicObjectZero = saveAllotDetailColl.get(0);
                IDataEntityType dataEntityType = dynamicObjectZero.getDataEntityType();
                BusinessDataServiceHelper.loadRefence(saveAllotDetailColl.toArray(new DynamicObject[0]), dataEntityType);
                OperateOption operateOption = OperateOption.create();
                // These variables skip right and data permission checks for this save.
                operateOption.setVariableValue("ishasright", "true");
                operateOption.setVariableValue("skipCheckDataPermission", "true");
                operateOption.setVariableValue("skipCheckSpecialDataPermission", "true");
                OperationServiceImpl opImpl = new OperationServiceImpl();
                OperationResult operationResult = opImpl.localInvokeOperation("save",
                    saveAllotDetailColl.toArray(new DynamicObject[0]), operateOption);
                List<Object> successPkIdObjs = operationResult.getSuccessPkIds();
                // Maps detail id to detail, so the primary keys in the success and error results
                // can be turned back into details.
                Map<Long, DynamicObject> saveMap = new HashMap<>(16);
                for (DynamicObject saveAllotDetailDy : saveAllotDetailColl) {
                    long id = saveAllotDetailDy.getLong("id");
                    saveMap.put(id, saveAllotDetailDy);
                }
                List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
                for (IOperateInfo info : allErrorOrValidateInfo) {
                    Object pkValue = info.getPkValue();
                    String message = info.getMessage();
                    // Each error or validation message becomes feedback for that detail's
                    // calculation table and salary file.
                    DynamicObject errorAllotDetailDy = saveMap.get(Long.valueOf(String.valueOf(pkValue)));
                    DynamicObject allotFeedback = createAllotFeedback2(errorAllotDetailDy,message);
                    saveFeedbackDetailColl.add(allotFeedback);
                }
                // Success is counted per distinct salary file, not per detail: a person saved with
                // three cost setup constants counts once.
                Set<Long> salaryFileIdSet = new HashSet<>(16);
                for (Object idObj : successPkIdObjs) {
                    DynamicObject dynamicObject = saveMap.get(Long.valueOf(String.valueOf(idObj)));
                    long salaryFileId = dynamicObject.getLong("salaryfile.id");
                    salaryFileIdSet.add(salaryFileId);
                }
                successCount = salaryFileIdSet.size();
                LOGGER.info("saved allotDetail success! successCount size is : {}", successCount);

                // 分摊结果正确 分摊明细保存 更新薪酬核算单分摊状态已分摊
                if (!updateCalPersonList.isEmpty() && !CollectionUtils.isEmpty(salaryFileIdSet)) {
                    DynamicObject[] calPersonArr = CostCreateAllotDetailHelper.queryCalPersonArr(correctCalPersonIdList, new ArrayList<Long>(salaryFileIdSet));
                    CostCreateAllotDetailHelper.updateCalPersonAllotStatus(calPersonArr);
                    LOGGER.info("update CalPerson AllotStatus success!");
                }
            }
            // 可分摊金额为0：分摊状态更新已分摊
            if (!calAmountZeroPersonList.isEmpty()) {
                DynamicObject[] calAmountZeroPersonArr = CostCreateAllotDetailHelper.queryCalPersonArr(calAmountZeroPersonList, null);
                CostCreateAllotDetailHelper.updateCalPersonAllotStatus(calAmountZeroPersonArr);
                successCount += calAmountZeroPersonList.size();
                LOGGER.info("update calAmountZeroPersonArr AllotStatus success!");
            }
            // 分摊反馈信息保存
            if (!saveFeedbackDetailColl.isEmpty()) {
                SWCDataServiceHelper allotFeedbackHelper = new SWCDataServiceHelper("pcs_allotfeedback");
                allotFeedbackHelper.save(saveFeedbackDetailColl);
            }
            updateCalPersonList.clear();
            // successList receives the correct and zero-amount person ids; the correct list can
            // repeat an id.
            correctCalPersonIdList.forEach(param -> successList.add(String.valueOf(param)));
            calAmountZeroPersonList.forEach(param -> successList.add(String.valueOf(param)));
            LOGGER.info("saved allotDetail getCalPerson successList.size is : {}", successList.size());
            correctCalPersonIdList.clear();
        } catch (Exception e) {
            LOGGER.error("create allotDetail error:{}", e.getMessage());
            failList.add(ResManager.loadKDString("生成分摊明细出错：系统异常。", "CostAllotDetailRunnable_1", "swc-pcs-business",
                new Object[0]));
            // On failure every person of the batch counts as failed, replacing the counts gathered
            // during validation.
            failedCount = len;
            successCount = 0;
            txHandle.markRollback();
        } finally {
            txHandle.close();
        }
    }

    /**
     * 校验薪酬核算单状态
     *
     * @param calPerson calPerson
     * @param calStateMap calStateMap
     * @return boolean
     */
    private boolean validateCalStatus(DynamicObject calPerson, Map<String, String> calStateMap) {
        // getValidateCalErrorInfo returns "code#message"; the text before the first # is the code
        // and the next segment is the message.
        String errorDesc = getValidateCalErrorInfo(calPerson, calStateMap);
        String errorCode = errorDesc.split("#")[0];
        String errorMsg = errorDesc.split("#")[1];
        // Any code other than NORMAL rejects the person. A feedback row of type ALLOTCREATED or
        // NOAUDIT is added (NORMAL if neither matches), and failedCount rises by one.
        if (!CostAllotFeedbackEnum.NORMAL.getCode().equals(errorCode)) {
            CostAllotFeedbackEnum feedbackEnum = CostAllotFeedbackEnum.NORMAL;
            if (CostAllotFeedbackEnum.ALLOTCREATED.getCode().equals(errorCode)) {
                feedbackEnum = CostAllotFeedbackEnum.ALLOTCREATED;
            } else if (CostAllotFeedbackEnum.NOAUDIT.getCode().equals(errorCode)) {
                feedbackEnum = CostAllotFeedbackEnum.NOAUDIT;
            }
            saveFeedbackDetailColl.add(createAllotFeedback(calPerson, feedbackEnum, errorMsg));
            failedCount++;
            return false;
        }
        return true;
    }

    /**
     * 生成分摊反馈信息
     *
     * @param calPerson calPerson
     * @param allotFeedbackEnum 反馈枚举
     * @param desc 反馈文本
     */
    private DynamicObject createAllotFeedback(DynamicObject calPerson, CostAllotFeedbackEnum allotFeedbackEnum,
        String desc) {
        // Builds an unsaved feedback row; it is stored only when updateOrSaveAllot saves
        // saveFeedbackDetailColl.
        SWCDataServiceHelper allotFeedbackHelper = new SWCDataServiceHelper("pcs_allotfeedback");
        DynamicObject allotFeedbackObj = allotFeedbackHelper.generateEmptyDynamicObject();
        allotFeedbackObj.set("caltableid", calPerson.getLong("calresultid"));
        allotFeedbackObj.set("salaryfile", calPerson.getDynamicObject("salaryfile"));
        allotFeedbackObj.set("caltask", calTaskId);
        allotFeedbackObj.set("feedbacktime", new Date());
        allotFeedbackObj.set("feedbacktype", allotFeedbackEnum.getCode());
        // A null desc falls back to the enum's own description.
        allotFeedbackObj.set("feedbackdetail", desc == null ? allotFeedbackEnum.getDesc().getDescription() : desc);
        return allotFeedbackObj;
    }

    /**
     * Feedback for a detail the save operation rejected. The calculation table and salary file
     * come from the detail, the type is an empty string and the text is the operation's message.
     */
    private DynamicObject createAllotFeedback2(DynamicObject errorAllotDetailDy, String desc) {
        SWCDataServiceHelper allotFeedbackHelper = new SWCDataServiceHelper("pcs_allotfeedback");
        DynamicObject allotFeedbackObj = allotFeedbackHelper.generateEmptyDynamicObject();
        allotFeedbackObj.set("caltableid", errorAllotDetailDy.get("caltableid"));
        allotFeedbackObj.set("salaryfile", errorAllotDetailDy.getDynamicObject("salaryfile"));
        allotFeedbackObj.set("caltask", calTaskId);
        allotFeedbackObj.set("feedbacktime", new Date());
        allotFeedbackObj.set("feedbacktype", "");
        allotFeedbackObj.set("feedbackdetail", desc);
        return allotFeedbackObj;
    }

    /**
     * 校验薪酬核算人员信息
     *
     * @param calPerson 薪酬核算人员表
     * @return 校验结果
     */
    public String getValidateCalErrorInfo(DynamicObject calPerson, Map<String, String> calStateMap) {
        String format = "%s#%s";
        String calState = calPerson.getString("calstatus");
        // Uncalculated or partially calculated persons get NOAUDIT, with the state's description
        // inserted into the NOAUDIT text. The description is looked up once per state and kept in
        // calStateMap.
        if (CalStateEnum.UNCAL.getCode().equals(calState) || CalStateEnum.PARTIAL_CALED.getCode().equals(calState)) {
            String calStateDesc = calStateMap.get(calState);
            if (SWCStringUtils.isEmpty(calStateDesc)) {
                calStateDesc = CalStateEnum.getDesc(calState);
                calStateMap.put(calState, calStateDesc);
            }
            return String.format(format, CostAllotFeedbackEnum.NOAUDIT.getCode(),
                String.format(Locale.ROOT, CostAllotFeedbackEnum.NOAUDIT.getDesc().getDescription(), calStateDesc));
        } else {
            String allotStatus = calPerson.getString("allotstatus");
            // "B" is the status dealCalPersonEntry assigns after allocation, so an already
            // allocated person is reported as ALLOTCREATED instead of being allocated again.
            if ("B".equals(allotStatus)) {
                return String.format(Locale.ROOT, format, CostAllotFeedbackEnum.ALLOTCREATED.getCode(),
                    CostAllotFeedbackEnum.ALLOTCREATED.getDesc().getDescription());
            }
            return String.format(Locale.ROOT, format, CostAllotFeedbackEnum.NORMAL.getCode(),
                CostAllotFeedbackEnum.NORMAL.getDesc().getDescription());
        }
    }

    /**
     * 校验并获取当前成本分摊批次关联成本设置 构建映射
     *
     * @param costSetupMap costSetupMap
     * @param salaryFileId salaryFileId
     * @return Map
     */
    private Map<String, DynamicObject> getCostSetup(Map<String, Map<String, DynamicObject>> costSetupMap,
        Long salaryFileId, DynamicObject calPerson) {
        // Setups are keyed by the salary file id as a string.
        Map<String, DynamicObject> costSetUp = costSetupMap.get(salaryFileId.toString());
        // A missing map, or setups whose entryentity are all empty, adds NOCOSTSETUP feedback,
        // counts one failure and returns null.
        if (costSetUp == null || validateCostSetupIsAllNull(costSetUp.values())) {
            saveFeedbackDetailColl
                .add(createAllotFeedback(calPerson, CostAllotFeedbackEnum.NOCOSTSETUP, CostAllotFeedbackEnum.NOCOSTSETUP.getDesc().getDescription()));
            failedCount++;
            return null;
        }
        return costSetUp;
    }

    /**
     * 成本设置分录是否全部为空
     *
     * @param costSetups costSetups
     * @return boolean
     */
    private boolean validateCostSetupIsAllNull(Collection<DynamicObject> costSetups) {
        // Returns true when every setup has an empty entryentity, and also when there are no
        // setups at all.
        for (DynamicObject costSetup : costSetups) {
            DynamicObjectCollection entryEntity = costSetup.getDynamicObjectCollection("entryentity");
            if (!entryEntity.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Splits each calculation table entry's amount across the setup rows of its salary item.
     * Amounts accumulate in allotCostDealInfoMap keyed by cost setup constant id, and within that
     * in costSetupAllotInfoMap keyed by costItemId_salaryItemId. sumAllotCostDealResult then
     * merges them by cost item, and saveAllotDetail builds one detail per constant. The person is
     * always given allotstatus "B" in memory at the end, even when nothing was allocated.
     */
    private void dealCalPersonEntry(Map<String, DynamicObject> salaryFileSetupMap,
        DynamicObjectCollection calTableEntry, DynamicObject calPerson,
        Map<Long, String> costSetupConstIdRefCostSetupConstValMap) {
        // 薪资核算人员id
        long calPersonId = calPerson.getLong("id");
        // 成本核算单币别
        Long calCurrencyId = calTask.getLong("payrollgroupv.currency.id");
        Map<Long, AllotCostDealInfo> allotCostDealInfoMap = new HashMap<>(calTableEntry.size());
        // 可分摊金额为0的分录数
        int calAmountZeroNum = 0;
        // 周期次数不为0的分录数
        long prorationNum = calTableEntry.stream().filter(ent -> ent.getInt("slprorationindex") != 0).count();
        for (int ii = 0; ii < calTableEntry.size(); ii++) {
            DynamicObject calTableEnt = calTableEntry.get(ii);
            // 周期次数(薪资核算单下序号)
            if (calTableEnt.getInt("slprorationindex") != 0) {
                continue;
            }
            // 校验次数
            int entryFailCount = 0;
            // 已分摊金额(核算币)
            BigDecimal assBigDecimalSum = BigDecimal.ZERO;
            // 已分摊金额(成本币)
            BigDecimal calBigDecimalSum = BigDecimal.ZERO;
            // 可分摊金额
            BigDecimal calAmount = calTableEnt.getBigDecimal("calamountvalue");
            // 原始可分摊金额，不随分摊扣减
            BigDecimal isNotRevealAmount = calTableEnt.getBigDecimal("calamountvalue");
            // 可分摊金额0
            if (calAmount.compareTo(BigDecimal.ZERO) == 0) {
                messageList.add("calAmount is zero....");
                calAmountZeroNum++;
                if (calAmountZeroNum == calTableEntry.size() - prorationNum) {
                    calAmountZeroPersonList.add(Long.valueOf(calPersonId));
                }
                continue;
            }
            // 工资核算单分录工资项目
            long calEntrySalaryItemId = calTableEnt.getLong("salaryitem.id");
            String calEntrySalaryItemIdStr = String.valueOf(calEntrySalaryItemId);
            DynamicObject salaryItemCostSetup = salaryFileSetupMap.get(calEntrySalaryItemIdStr);
            // A salary item with no setup, or a setup without a cost item, is skipped with only a
            // trace line: no feedback and no failure count.
            if (salaryItemCostSetup == null) {
                String calEntrySalaryItemName = calTableEnt.getString("salaryitem.name");
                messageList.add(String.format(Locale.ROOT, "salaryitem is %s, has no costsetup.", calEntrySalaryItemName));
                continue;
            }
            Long costItemId = salaryItemCostSetup.getLong("costitem.id");
            if (costItemId == null || costItemId == 0) {
                messageList.add("salaryItemCostSetup has no costItem");
                continue;
            }
            // 成本设置分录
            DynamicObjectCollection salaryItemCostSetupEntry = salaryItemCostSetup.getDynamicObjectCollection("entryentity");
            if (salaryItemCostSetupEntry.isEmpty()) {
                continue;
            }
            // 揭示数据
            Map<String, String> receralDetailInfoMap = new HashMap<>(16);
            // 是否有正常分摊结果
            boolean dealAllotResultFlag = false;
            // 是否揭示数据
            boolean isRevealDetail = false;
            // Running total of the setup percentages for this entry, used to detect the 100 case
            // and logged after the loop.
            BigDecimal allotrateSum = BigDecimal.ZERO;
            // 遍历单个核算单单个工资项目多条设置
            for (int i = 0; i < salaryItemCostSetupEntry.size(); i++) {
                DynamicObject salaryItemCostSetupEntObj = salaryItemCostSetupEntry.get(i);
                Long costSetupConstId = salaryItemCostSetupEntObj.getLong("defcostsetupconst.id");
                String costSetupConstIdStr = String.valueOf(costSetupConstId);
                String costSetupConstVal = salaryItemCostSetupEntObj.getString("defcostsetupconstval");
                String costItemIdStr = costItemId.toString();
                // One AllotCostDealInfo per constant is shared by all entries of the person, so
                // amounts from different salary items for the same constant end up in one detail.
                AllotCostDealInfo allotCostDealInfo = allotCostDealInfoMap.get(costSetupConstId);
                if (allotCostDealInfo == null) {
                    allotCostDealInfo = new AllotCostDealInfo();
                    allotCostDealInfoMap.put(costSetupConstId, allotCostDealInfo);
                }
                // 成本设置信息分摊结果
                Map<String, Map<String, Object>> salaryItemInfoMap = allotCostDealInfo.getSalaryitemInfoMap();
                // 成本项目
                Map<String, AllotDetailEntryInfo> costSetupAllotInfoMap = allotCostDealInfo.getCostSetupAllotInfoMap();
                BigDecimal allotRate = salaryItemCostSetupEntObj.getBigDecimal("percentage");
                // 获取比例总和
                allotrateSum = allotrateSum.add(allotRate);
                // 多条设置比例之和为100时 最后一条揭示数据
                if (BigDecimal.valueOf(100L).compareTo(allotrateSum) == 0 && salaryItemCostSetupEntry.size() > 1
                    && i == salaryItemCostSetupEntry.size() - 1) {
                    isRevealDetail = true;
                    messageList.add(
                        "pay attention to generatecostallotdetail isRevealDetail is true, because percentage is 100");
                }
                // Once isRevealDetail is true it stays true for the rest of this entry, so every
                // later row also skips the percentage calculation.
                if (!isRevealDetail) {
                    isRevealDetail = salaryItemCostSetupEntObj.getBoolean("isrevealdetail");
                }
                // A reveal row records only its constant id, and the last reveal row wins. It
                // marks the person correct and computes no amount here; the amount is filled in
                // after the loop.
                if (isRevealDetail) {
                    receralDetailInfoMap.put("costSetupConstId", costSetupConstIdStr);
                    receralDetailInfoMap.put("ostSetupConstVal", costSetupConstVal);
                    correctCalPersonIdList.add(Long.valueOf(calPersonId));
                    continue;
                }
                // 工资项目相关信息 处理过的可分摊金额映射
                Map<String, Object> salaryItemInfo = salaryItemInfoMap.get(calEntrySalaryItemIdStr);
                // The first time a constant meets this salary item, totalResidueAllotAmount is set
                // to the current calAmount. A zero value at that point stops any amount being
                // added for this constant.
                if (salaryItemInfo == null) {
                    salaryItemInfo = new HashMap<>(16);
                    salaryItemInfo.put("totalResidueAllotAmount", calAmount);
                    salaryItemInfo.put("residueAmount", calAmount);
                    salaryItemInfoMap.put(calEntrySalaryItemIdStr, salaryItemInfo);
                }
                allotCostDealInfo.setSalaryitemInfoMap(salaryItemInfoMap);
                BigDecimal totalResidueAllotAmount = (BigDecimal)salaryItemInfo.get("totalResidueAllotAmount");

                if (totalResidueAllotAmount.compareTo(BigDecimal.ZERO) != 0) {
                    // 工资项目相关信息 计算出结果后的分摊明细映射
                    // calamount 核算币 assuamount 成本币
                    AllotDetailEntryInfo allotDetailEntryInfo =
                        costSetupAllotInfoMap.get(costItemIdStr + '_' + calEntrySalaryItemIdStr);
                    // On first use, an entry for this costItem_salaryItem pair is created under
                    // the constant with zero amounts, so later rows add to it.
                    if (allotDetailEntryInfo == null) {
                        allotDetailEntryInfo =
                            initAllotDetailEntryInfo(calCurrencyId, calEntrySalaryItemId, calEntrySalaryItemIdStr,
                                costItemIdStr, costSetupAllotInfoMap);
                    }
                    DynamicObject calSalaryItemObj = calTableEnt.getDynamicObject("salaryitem");
                    BigDecimal setupAssuAmount = allotDetailEntryInfo.getAssuamount();
                    BigDecimal setupCalCurAssuAmount = allotDetailEntryInfo.getCalamount();
                    // 分摊比例处理
                    allotRate = allotRate.divide(new BigDecimal("100"));
                    // 最大分摊金额，成本币
                    BigDecimal setupMaxAmount = salaryItemCostSetupEntObj.getBigDecimal("maxmount");
                    // 汇率日期
                    Date exrateDate = calTask.getDate("exratedate");
                    // 汇率表
                    Long exrateTableId = calTask.getLong("payrollgroupv.exratetable.id");
                    // 判断最大分摊金额 如有最大分摊金额
                    if (setupMaxAmount != null && setupMaxAmount.compareTo(BigDecimal.ZERO) > 0) {
                        // 最大分摊金额换算为核算币
                        BigDecimal setupMaxAmt2CalCurrencyAmt = allotExrateService.getExratedAmount(costAdapterCurrencyId, calCurrencyId, exrateDate,
                            exrateTableId, setupMaxAmount);
                        // 按比例计算出核算币金额
                        BigDecimal rateAmount = isNotRevealAmount.multiply(allotRate);
                        // 按比例计算出成本币金额
                        BigDecimal calAmt2AllotCurrencyAmt = allotExrateService.getExratedAmount(calCurrencyId,
                            costAdapterCurrencyId, exrateDate, exrateTableId, rateAmount);

                        if (setupMaxAmt2CalCurrencyAmt.compareTo(rateAmount) >= 0) {
                            // 未达到最大分摊金额 直接累加
                            setupCalCurAssuAmount = setupCalCurAssuAmount.add(rateAmount);
                            setupAssuAmount = setupAssuAmount.add(calAmt2AllotCurrencyAmt);
                        } else {
                            // 已达到最大分摊金额，取最大分摊金额
                            BigDecimal setupMaxAmount2CalCurAmount = allotExrateService.getExratedAmount(costAdapterCurrencyId,
                                calCurrencyId, exrateDate, exrateTableId, setupMaxAmount);
                            setupCalCurAssuAmount = setupCalCurAssuAmount.add(setupMaxAmount2CalCurAmount);
                            setupAssuAmount = setupAssuAmount.add(setupMaxAmount);
                        }
                        // 扣减剩余可分摊金额
                        calAmount = calAmount.subtract(setupCalCurAssuAmount);
                    } else {
                        // 按原始金额比例计算核算币金额，再换算为成本币金额
                        setupCalCurAssuAmount =
                            setupCalCurAssuAmount.add(isNotRevealAmount.multiply(allotRate));
                        setupAssuAmount = allotExrateService.getExratedAmount(calCurrencyId,
                            costAdapterCurrencyId, exrateDate, exrateTableId, setupCalCurAssuAmount);
                        // 扣减剩余可分摊金额
                        calAmount = calAmount.subtract(setupCalCurAssuAmount);
                    }
                    // 金额精度校验
                    String validateAmtResult = CostCreateAllotDetailHelper.validateAmtArr(calSalaryItemObj.getString("name"),
                        setupCalCurAssuAmount, setupAssuAmount);
                    // A non-empty result from validateAmtArr rejects this setup row with
                    // AMT_FORMAT_ERROR feedback. The stored amounts are not updated, though
                    // calAmount has already been reduced.
                    if (!SWCStringUtils.isEmpty(validateAmtResult)) {
                        addFeedBack(calPerson, entryFailCount, CostAllotFeedbackEnum.AMT_FORMAT_ERROR, validateAmtResult);
                        continue;
                    }
                    // 四舍五入精度控制
                    int round = allotExrateService.exchangeDataround(calSalaryItemObj.getString("dataround.number"));
                    int calCruPrecision = calTask.getInt("payrollgroupv.currency.amtprecision");
                    // 核算单币     成本币
                    allotDetailEntryInfo.setCalamount(allotExrateService.getScaleFormatValue(setupCalCurAssuAmount,
                        calCruPrecision, round));
                    allotDetailEntryInfo
                        .setAssuamount(allotExrateService.getScaleFormatValue(setupAssuAmount, amtPrecision, round));
                    // 统计已分摊金额
                    assBigDecimalSum = assBigDecimalSum.add(allotExrateService.getScaleFormatValue(setupCalCurAssuAmount,
                        calCruPrecision, round));
                    calBigDecimalSum = calBigDecimalSum
                        .add(allotExrateService.getScaleFormatValue(setupAssuAmount, amtPrecision, round));
                    dealAllotResultFlag = true;
                }
            }
            messageList.add(String.format(Locale.ROOT, "########allotrate is : %s ########.", allotrateSum));
            // 揭示
            if (!receralDetailInfoMap.isEmpty() && calAmount.compareTo(BigDecimal.ZERO) != 0) {
                messageList.add("go into  dealRevealDetail");
                dealRevealDetail(calTableEnt, receralDetailInfoMap, allotCostDealInfoMap, costItemId,
                    assBigDecimalSum, calBigDecimalSum);
            }
            // The person is added to the correct list only when a percentage row actually produced
            // amounts.
            if (dealAllotResultFlag) {
                correctCalPersonIdList.add(Long.valueOf(calPersonId));
            }
        }
        // 统计相同成本项目
        sumAllotCostDealResult(allotCostDealInfoMap);
        // 生成分摊明细
        for (Map.Entry<Long, AllotCostDealInfo> entry : allotCostDealInfoMap.entrySet()) {
            // Produces one detail header per cost setup constant used by this person.
            saveAllotDetail(calPerson, entry, costSetupConstIdRefCostSetupConstValMap);
        }
        // 薪酬核算单分摊状态更新
        calPerson.set("allotstatus", "B");
        // The status change stays in memory. The list only decides whether updateOrSaveAllot runs
        // the status update, which queries persons again.
        updateCalPersonList.add(calPerson);
    }

    // 初始化分摊明细分录信息
    private AllotDetailEntryInfo initAllotDetailEntryInfo(Long calCurrencyId, long calEntrySalaryItemId,
        String calEntrySalaryItemIdStr, String costItemIdStr,
        Map<String, AllotDetailEntryInfo> costSetupAllotInfoMap) {
        // Registers a zero-amount entry under the costItem_salaryItem key and returns it, so later
        // rows for the same pair add to it.
        AllotDetailEntryInfo allotDetailEntryInfo = new AllotDetailEntryInfo();
        allotDetailEntryInfo.setSalaryitem(calEntrySalaryItemId);
        allotDetailEntryInfo.setCalcurrency(calCurrencyId);
        allotDetailEntryInfo.setAssucurrency(costAdapterCurrencyId);
        allotDetailEntryInfo.setCalamount(BigDecimal.ZERO);
        allotDetailEntryInfo.setAssuamount(BigDecimal.ZERO);
        allotDetailEntryInfo.setOriamount(BigDecimal.ZERO);
        costSetupAllotInfoMap.put(costItemIdStr + '_' + calEntrySalaryItemIdStr, allotDetailEntryInfo);
        return allotDetailEntryInfo;
    }

    /**
     * 统计相同成本项目分摊结果
     * 
     * @param allotCostDealInfoMap allotCostDealInfoMap
     */
    private void sumAllotCostDealResult(Map<Long, AllotCostDealInfo> allotCostDealInfoMap) {
        // Within each constant, entries that share a cost item across salary items are merged. The
        // key is cut to the part before '_'; if that cost item was already seen, the current value
        // absorbs the stored amounts and replaces it. Example: 5_101 with 300 and 5_102 with 200
        // become key 5 with 500. The resulting keys are plain cost item ids, which saveAllotDetail
        // parses as Long.
        for (Map.Entry<Long, AllotCostDealInfo> allotCostDealInfoMapEntry : allotCostDealInfoMap.entrySet()) {
            AllotCostDealInfo allotCostDealInfo = allotCostDealInfoMapEntry.getValue();
            Map<String, AllotDetailEntryInfo> costSetupAllotInfoMap = allotCostDealInfo.getCostSetupAllotInfoMap();
            Map<String, AllotDetailEntryInfo> resultMap = new HashMap<>(16);
            for (Map.Entry<String, AllotDetailEntryInfo> entry : costSetupAllotInfoMap.entrySet()) {
                String key = entry.getKey();
                String costItemId = key.substring(0, key.indexOf('_'));
                AllotDetailEntryInfo existAllotDetailEntryInfo = resultMap.get(costItemId);
                AllotDetailEntryInfo value = entry.getValue();
                if (existAllotDetailEntryInfo != null) {
                    BigDecimal calAmount = value.getCalamount();
                    BigDecimal assuAmount = value.getAssuamount();
                    BigDecimal calAmountExist = existAllotDetailEntryInfo.getCalamount();
                    BigDecimal assuAmountExist = existAllotDetailEntryInfo.getAssuamount();
                    value.setCalamount(calAmount.add(calAmountExist));
                    value.setAssuamount(assuAmount.add(assuAmountExist));
                }
                resultMap.put(costItemId, value);
            }
            allotCostDealInfo.setCostSetupAllotInfoMap(resultMap);
        }

    }

    /**
     * 添加分摊结果存在问题的反馈记录
     *
     * @param calPerson 薪酬核算人员表
     * @param entryFailCount 失败工资单分录行数
     * @param allotFeedbackEnum 失败类型
     * @param exrateErrorMsg 失败描述
     */
    private void addFeedBack(DynamicObject calPerson, int entryFailCount,
        CostAllotFeedbackEnum allotFeedbackEnum, String exrateErrorMsg) {

        // Logs the given message, or the enum description when the message is empty.
        LOGGER.info(
            SWCStringUtils.isEmpty(exrateErrorMsg) ? allotFeedbackEnum.getDesc().getDescription() : exrateErrorMsg);
        saveFeedbackDetailColl
            .add(createAllotFeedback(calPerson, allotFeedbackEnum, exrateErrorMsg));
        // dealCalPersonEntry always passes entryFailCount 0, so each rejected setup row adds one
        // failure, even several for the same person.
        failedCount = entryFailCount == 0 ? failedCount + 1 : failedCount;
    }

    /**
     * 保存分摊明细
     * 
     * @param calPerson calPerson
     * @param allotCostDealInfoMapEntry allotCostDealInfoMapEntry
     */
    private void saveAllotDetail(DynamicObject calPerson, Map.Entry<Long, AllotCostDealInfo> allotCostDealInfoMapEntry,
        Map<Long, String> costSetupConstIdRefCostSetupConstValMap) {
        // Builds one unsaved detail header for a constant from createCostAllotDynamicObj. It fills
        // in the task, cost structure, adapter, constant and its value text, payroll period and
        // both exchange rates, then adds one entry per cost item.
        Long costSetupConstId = allotCostDealInfoMapEntry.getKey();
        // 汇率日期
        Date exrateDate = calTask.getDate("exratedate");
        // 归属期间
        Date payrollDate = calTask.getDate("payrolldate");
        // 汇率表
        Long exrateTable = calTask.getLong("payrollgroupv.exratetable.id");
        Long calCurrencyId = calTask.getLong("payrollgroupv.currency.id");
        calPerson.getLong("salaryfile.id");
        DynamicObject allotDetailObj = CostCreateAllotDetailHelper.createCostAllotDynamicObj(calPerson, calTask);
        // 核算单位币别->成本币别
        ExchangeRateInfo cal2AllotExrateInfo =
            allotExrateService.getExrate(calCurrencyId, costAdapterCurrencyId, exrateDate, exrateTable);
        // 成本单位币别->核算币别
        ExchangeRateInfo allot2calExrateInfo =
            allotExrateService.getExrate(costAdapterCurrencyId, calCurrencyId, exrateDate, exrateTable);
        // 归属核算任务
        allotDetailObj.set("caltask", calTask);
        allotDetailObj.set("coststru_id", costStruId);
        allotDetailObj.set("costadapter", costAdapterObj);
        // 成本设置常量
        allotDetailObj.set("costsetupconst_id", costSetupConstId);
        allotDetailObj.set("belongperiod", payrollDate);
        allotDetailObj.set("costsetupconstval", costSetupConstIdRefCostSetupConstValMap.get(costSetupConstId));
        // 汇率及报价方式
        allotDetailObj.set("caexrate", cal2AllotExrateInfo.getExchangeRate());
        allotDetailObj.set("caexratequotetype", cal2AllotExrateInfo.getQuoteType() ? "1" : "0");
        allotDetailObj.set("acexrate", allot2calExrateInfo.getExchangeRate());
        allotDetailObj.set("acexratequotetype", allot2calExrateInfo.getQuoteType() ? "1" : "0");
        // 调整状态 -1 表示未发起调整
        allotDetailObj.set("adjuststatus", "-1");
        // 分摊
        AllotCostDealInfo allotCostDealInfo = allotCostDealInfoMapEntry.getValue();
        Map<String, AllotDetailEntryInfo> costSetupAllotInfoMap = allotCostDealInfo.getCostSetupAllotInfoMap();
        SWCDataServiceHelper allotDetailHelper = new SWCDataServiceHelper("pcs_allotdetail");
        for (Map.Entry<String, AllotDetailEntryInfo> entry : costSetupAllotInfoMap.entrySet()) {
            String costItemId = entry.getKey();
            AllotDetailEntryInfo allotDetailEntry = entry.getValue();
            DynamicObject allotDetailEntryObj =
                allotDetailHelper.generateEmptyEntryDynamicObject("pcs_allotdetailentry");
            // After sumAllotCostDealResult the key is a plain cost item id string.
            allotDetailEntryObj.set("costitem_id", Long.valueOf(String.valueOf(costItemId)));
            Long calcurrencyId = allotDetailEntry.getCalcurrency();
            allotDetailEntryObj.set("calcurrency_id", calcurrencyId);
            allotDetailEntryObj.set("calamount", allotDetailEntry.getCalamount());
            Long assucurrencyId = allotDetailEntry.getAssucurrency();
            allotDetailEntryObj.set("assucurrency_id", assucurrencyId);
            allotDetailEntryObj.set("assuamount", allotDetailEntry.getAssuamount());
            allotDetailObj.getDynamicObjectCollection("pcs_allotdetailentry").add(allotDetailEntryObj);
        }
        // Collected here and saved in bulk by updateOrSaveAllot.
        saveAllotDetailColl.add(allotDetailObj);
    }

    /**
     * 处理揭示成本
     * 
     * @param calTableEnt calTableEnt
     * @param receralDetailInfoMap receralDetailInfoMap
     * @param allotCostDealInfoMap allotCostDealInfoMap
     */
    private void dealRevealDetail(DynamicObject calTableEnt, Map<String, String> receralDetailInfoMap,
        Map<Long, AllotCostDealInfo> allotCostDealInfoMap, Long costItemId, BigDecimal assBigDecimalSum,
        BigDecimal calBigDecimalSum) {
        // Gives the reveal constant the part of the entry's original amount not yet allocated. The
        // calculation amount is the original minus assBigDecimalSum; the cost amount is the
        // converted, rounded original minus calBigDecimalSum. Both are added to any amount already
        // stored. Example: original 1000 with 600 allocated and 540 cost; if the original converts
        // to 900, the reveal gets 400 and 360.
        BigDecimal calAmount = calTableEnt.getBigDecimal("calamountvalue");
        String costSetupConstIdStr = receralDetailInfoMap.get("costSetupConstId");
        Long costSetupConstIdLong = Long.valueOf(costSetupConstIdStr);
        Date exrateDate = calTask.getDate("exratedate");
        Long exrateTableId = calTask.getLong("payrollgroupv.exratetable.id");
        Long calCurrencyId = calTask.getLong("payrollgroupv.currency.id");
        long calEntrySalaryItemId = calTableEnt.getLong("salaryitem.id");
        String calEntrySalaryItemIdStr = String.valueOf(calEntrySalaryItemId);
        // Uses the constant id stored by the last reveal row of this entry.
        AllotCostDealInfo allotCostDealInfo = allotCostDealInfoMap.get(Long.valueOf(costSetupConstIdStr));
        if (allotCostDealInfo == null) {
            allotCostDealInfo = new AllotCostDealInfo();
            allotCostDealInfoMap.put(costSetupConstIdLong, allotCostDealInfo);
        }
        Map<String, AllotDetailEntryInfo> costSetupAllotInfoMap = allotCostDealInfo.getCostSetupAllotInfoMap();
        AllotDetailEntryInfo allotDetailEntryInfo =
            costSetupAllotInfoMap.get(costItemId.toString() + '_' + calEntrySalaryItemIdStr);
        // A new entry created here also stores both exchange rates, which initAllotDetailEntryInfo
        // does not.
        if (allotDetailEntryInfo == null) {
            allotDetailEntryInfo = new AllotDetailEntryInfo();
            ExchangeRateInfo cal2AllotExrateInfo =
                allotExrateService.getExrate(calCurrencyId, costAdapterCurrencyId, exrateDate, exrateTableId);
            ExchangeRateInfo allot2calExrateInfo =
                allotExrateService.getExrate(costAdapterCurrencyId, calCurrencyId, exrateDate, exrateTableId);
            allotDetailEntryInfo.setCaexrate(cal2AllotExrateInfo);
            allotDetailEntryInfo.setAcexrate(allot2calExrateInfo);
            allotDetailEntryInfo.setCalcurrency(calCurrencyId);
            allotDetailEntryInfo.setAssucurrency(costAdapterCurrencyId);
            allotDetailEntryInfo.setSalaryitem(costItemId);
            allotDetailEntryInfo.setCalamount(BigDecimal.ZERO);
            allotDetailEntryInfo.setAssuamount(BigDecimal.ZERO);
            costSetupAllotInfoMap.put(costItemId.toString() + '_' + calEntrySalaryItemIdStr, allotDetailEntryInfo);
        }
        BigDecimal setupAssuAmount =
            allotExrateService.getExratedAmount(calCurrencyId, costAdapterCurrencyId, exrateDate, exrateTableId, calAmount);
        DynamicObject calSalaryItemObj = calTableEnt.getDynamicObject("salaryitem");
        int round = allotExrateService.exchangeDataround(calSalaryItemObj.getString("dataround.number"));
        // Rounded with the cost currency precision before subtracting the cost amount already
        // allocated.
        setupAssuAmount = allotExrateService.getScaleFormatValue(setupAssuAmount, amtPrecision, round);
        BigDecimal subtractCalAmount = calAmount.subtract(assBigDecimalSum);
        BigDecimal subtractAssuamount = setupAssuAmount.subtract(calBigDecimalSum);
        allotDetailEntryInfo.setCalamount(subtractCalAmount.add(allotDetailEntryInfo.getCalamount()));
        allotDetailEntryInfo.setAssuamount(subtractAssuamount.add(allotDetailEntryInfo.getAssuamount()));
    }

}
