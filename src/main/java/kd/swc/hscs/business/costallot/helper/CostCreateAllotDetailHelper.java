/*
 * Creates and tracks salary cost allocation detail data for a payroll calculation task. It reads
 * calculation persons, calculation tables, salary files and cost setup results from the data layer
 * and regroups them into maps keyed by ID. It builds allocation detail, allocation task and cost
 * record objects. It also keeps the run's progress in shared application caches keyed by task and
 * batch IDs, so each batch adds its counts to what earlier batches stored. Query helpers are
 * usually called first, then the packaging methods, then record creation and status updates.
 */
package kd.swc.hscs.business.costallot.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DB;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.coderule.CodeRuleHelper;
import kd.swc.hsbp.business.cost.CostHelper;
import kd.swc.hsbp.business.costallocation.entity.CostAllocationProgressInfo;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cost.helper.GenerateCostSetUpHelper;
import kd.swc.hscs.common.enums.CostAllotFeedbackEnum;

/**
 * 生成薪酬分摊明细辅助类
 */
public class CostCreateAllotDetailHelper {

    private static final Log LOGGER = LogFactory.getLog(CostCreateAllotDetailHelper.class);

    /**
     * Upper limit on the number of characters in an amount's integer part, as checked by
     * validateAmt.
     */
    private static final int MAX_LEN = 13;

    /**
     * Adds one batch's outcome to the cached progress for the task and writes it back. For
     * example, with cached total 100, finish 40 and fail 5, batchTotal 20, currentSalaryfileIdSize
     * 18 and result 0, finish becomes 58 and fail becomes 7. That is 65 handled, not 100, so
     * status stays 1 (continue). A nonzero result adds the 18 to fail instead of finish, giving 25.
     */
    public static void setProgressInfo(Long calTaskId, int batchTotal, int currentSalaryfileIdSize, int result) {
        CostAllocationProgressInfo costAllocationProgressInfo = CostCreateAllotDetailHelper.getProgressInfoFromCache(calTaskId);
        int total = costAllocationProgressInfo.getTotal();
        int finishCache = costAllocationProgressInfo.getFinish();
        int totalFinish = finishCache + currentSalaryfileIdSize;
        int failCount = costAllocationProgressInfo.getFail();
        // Items in the batch that did not reach the current list are counted as failures.
        int batchFailCount = batchTotal - currentSalaryfileIdSize;
        failCount += batchFailCount;
        costAllocationProgressInfo.setFinish(result == 0 ? totalFinish : finishCache);
        costAllocationProgressInfo.setFail(result == 0 ? failCount : failCount + currentSalaryfileIdSize);
        int realTotalFinish = costAllocationProgressInfo.getFinish() + costAllocationProgressInfo.getFail();
        costAllocationProgressInfo.setStatus(realTotalFinish == total ? 2 : 1); // 完成进度值已满或未满为结束或继续分摊的重要依据
        // This key format must match the one in getProgressInfoFromCache, or progress written here
        // is never read back.
        String key = String.format(Locale.ROOT, "cache_costallotdetail_key_%s", calTaskId);
        SWCAppCache.get("pcs").put(key, costAllocationProgressInfo);
    }

    /**
     * Returns the cached progress for the task, or a fresh object when nothing is cached yet, so
     * callers never get null.
     */
    public static CostAllocationProgressInfo getProgressInfoFromCache(Long calTaskId) {
        String key = String.format(Locale.ROOT, "cache_costallotdetail_key_%s", calTaskId);
        CostAllocationProgressInfo costAllocationProgressInfo = (CostAllocationProgressInfo) SWCAppCache.get("pcs")
            .get(key, CostAllocationProgressInfo.class);
        if (costAllocationProgressInfo == null) {
            costAllocationProgressInfo = new CostAllocationProgressInfo();
        }
        return costAllocationProgressInfo;
    }

    /**
     * 更新进度
     */
    @SuppressWarnings("unchecked")
    public static void updateProcess(String batchId, Long calTaskId, int totalNum, int successNum, HashSet<String> errorInfos) {
        ISWCAppCache appCache = SWCAppCache.get("SWC_PAYROLL_TASK");
        // The counters live under "process" + batchId + calTaskId, and the error messages under
        // batchId + '_' + calTaskId + "opfail". Other readers of these keys must build them the
        // same way.
        HashMap<String, Integer> process = (HashMap) appCache.get("process" + batchId + calTaskId, HashMap.class);
        HashSet<String> errorInfoSet = (HashSet) appCache.get(batchId + '_' + calTaskId + "opfail", HashSet.class);
        // The first batch seeds the counters. Later batches add to them: successNum 45 of totalNum
        // 50 adds 45 successes and 5 failures.
        if (process == null) {
            process = new HashMap<>(2);
            process.put("successCount", successNum);
            process.put("failCount", totalNum - successNum);
        } else {
            process.put("successCount", process.get("successCount") + successNum);
            process.put("failCount", process.get("failCount") + totalNum - successNum);
        }
        if (errorInfoSet == null) {
            errorInfoSet = new HashSet<>(16);
        }
        // The set merges messages across batches, so the same message from two batches is stored
        // once.
        errorInfoSet.addAll(errorInfos);
        appCache.put("process" + batchId + calTaskId, process);
        appCache.put(batchId + '_' + calTaskId + "opfail", errorInfoSet);
    }

    /**
     * 作废/终止分摊明细表
     *
     * @param calTaskId 薪酬核算任务主键Id
     */
    public static void dealTermination(Long calTaskId) {
        // Deletes every allocation task and every allocation detail row linked to the calculation
        // task, so nothing from that task's allocation is kept.
        SWCDataServiceHelper allotTaskHelper = new SWCDataServiceHelper("pcs_allottask");
        allotTaskHelper.deleteByFilter(new QFilter[]{new QFilter("caltask.id", "=", calTaskId)});
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_allotdetail");
        serviceHelper.deleteByFilter(new QFilter[]{new QFilter("caltask.id", "=", calTaskId)});
    }

    /**
     * Finishes a cost record: sets its status, finish time, modifier and failure count, then saves
     * it. Returns without doing anything when the record ID is not found.
     */
    public static void updateCostAllocationRecordInfo(Long recordId, String costTaskStatus, int failCount) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_costrecord");
        String selectProperties = "costtaskstatus,downloadurl,createtime,finishtime,usetime,failcount,modifier";
        DynamicObject costRecordObj = serviceHelper.queryOne(selectProperties, recordId);
        if (costRecordObj == null) {
            return;
        }
        Date currentTime = new Date();
        costRecordObj.set("costtaskstatus", costTaskStatus);
        costRecordObj.set("finishtime", currentTime);
        long userId = RequestContext.get().getCurrUserId();
        costRecordObj.set("modifier", userId);

        // 保存失败数量
        costRecordObj.set("failcount", failCount);
        serviceHelper.saveOne(costRecordObj);
    }

    /**
     * 根据薪酬核算ID查询薪酬核算结果IDs
     *
     * @param calTaskId
     */
    public static DynamicObject[] queryCalPersonIdsByCalTaskId(Long calTaskId, List<Long> salaryFileList, String strategy , String checkPerm, String appId) {
        // Every match belongs to the task. An empty or null salary file list leaves the file
        // condition out, which selects the whole task.
        QFilter calPersonFilter = new QFilter("caltask", "=", calTaskId);
        if (!CollectionUtils.isEmpty(salaryFileList)) {
            calPersonFilter.and(new QFilter("salaryfile.id", "in", salaryFileList));
        }

        // Strategy "3" skips persons already marked "B", the status that
        // updateCalPersonAllotStatus writes after allocation.
        if (SWCStringUtils.equals("3", strategy)) {
            //排除已分摊的人员
            calPersonFilter.and(new QFilter("allotstatus", "!=", "B"));
        }
        // Only checkPerm "1" narrows the result to salary files the current user may see.
        if ("1".equals(checkPerm)) {
            addAllotDetailSalaryFileFilter(calPersonFilter, appId);
        }

        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        return calPersonHelper.query("id", new QFilter[] {calPersonFilter});
    }

    /**
     * A null rule means no restriction applies, so the filter is left unchanged.
     */
    private static void addAllotDetailSalaryFileFilter(QFilter calPersonFilter, String appId) {
        long currUserId = RequestContext.get().getCurrUserId();
        QFilter salaryFileFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(currUserId, appId,"pcs_allotdetail","salaryfile","47150e89000000ac");
        if (salaryFileFilter != null) {
            LOGGER.info("addAllotDetailSalaryFileFilter...{0}", salaryFileFilter.toString());
            SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hsas_salaryfile");

            QFilter hisCurrFilter = BaseDataHisHelper.getHisCurrFilter();
            hisCurrFilter.and("status", "=", "C");
            //数量设置为50W
            DynamicObject[] fileDyArr = fileHelper.query("id", new QFilter[] {salaryFileFilter, hisCurrFilter}, null, 500000);
            // A rule exists but matches no files. The condition 1 = 2 is never true, so the person
            // query returns nothing rather than returning every person.
            if (ArrayUtils.isEmpty(fileDyArr)) {
                //有档案权限规则,但是没查询到档案数据
                calPersonFilter.and(QFilter.of("1 = 2", new Object[0]));
            }else {
                // At most 500000 file IDs are read, and persons are limited to those files.
                List<Long> fileIds = Arrays.stream(fileDyArr).map(fileDy->fileDy.getLong("id")).collect(Collectors.toList());
                calPersonFilter.and("salaryfile","in",fileIds);
            }
        }
    }

    /**
     * 根据人员任务IDs查询完整信息
     *
     * @param selectProperties
     * @param calPersonIds
     */
    public static DynamicObject[] queryCalPersonIdsByCalPersonIds(String selectProperties, List<Long> calPersonIds) {
        // Loads the requested properties for the given person IDs.
        QFilter calPersonFilter = new QFilter("id", "in", calPersonIds);
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        return calPersonHelper.query(selectProperties, new QFilter[] {calPersonFilter});
    }

    /**
     * 封装业务所需要的薪酬核算结果信息
     *
     * @param calPersonArr
     */
    public static Map<String, List<Long>> packgeCalInfo(DynamicObject[] calPersonArr) {
        int len = calPersonArr.length;
        List<Long> salaryfileIdList = new ArrayList<>(len); // 档案主键列表
        List<Long> calPersonIdList = new ArrayList<>(len); // 人员薪酬核算结果
        List<Long> feedBackCalIdList = new ArrayList<>(len); // 所有分摊人员主键Id集合->以供分摊接口进行状态回写
        List<Long> calTableIdList = new ArrayList<>(len); // 薪资核算单主键Id集合，为获取核算结果的金额列表准备
        for (DynamicObject calPerson : calPersonArr) {
            salaryfileIdList.add(calPerson.getLong("salaryfile.id"));
            feedBackCalIdList.add(calPerson.getLong("id"));
            String allotstatus = calPerson.getString("allotstatus");
            if ("A".equals(allotstatus)) {
                calPersonIdList.add(calPerson.getLong("id"));
                calTableIdList.add(calPerson.getLong("calresultid"));
            }
        }
        Map<String, List<Long>> calPkIdInfoMap = new HashMap<>(16);
        calPkIdInfoMap.put("salaryfileIdList", salaryfileIdList);
        calPkIdInfoMap.put("calPersonIdList", calPersonIdList);
        calPkIdInfoMap.put("feedBackCalIdList", feedBackCalIdList);
        calPkIdInfoMap.put("calTableIdList", calTableIdList);
        return calPkIdInfoMap;
    }

    /**
     * 查询薪酬核算任务信息
     *
     * @return
     */
    public static DynamicObject queryCalTaskById(Long calTaskId) {
        // Loads the group version, organization and date fields that createCostAllotDynamicObj
        // later copies onto details.
        QFilter calTaskIdFilter = new QFilter("id", "=", calTaskId);
        SWCDataServiceHelper calTaskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        String selectProp = "payrollgroupv,payrollgroupv.org,exratedate,startdate,enddate,paydate,payrolldate";
        DynamicObject calTask = calTaskHelper.queryOne(selectProp, new QFilter[] {calTaskIdFilter});
        return calTask;
    }

    /**
     * 根据薪资档案主键列表获取到薪资档案dy
     *
     * @param salaryfileIdList 薪资档案cId列表
     * @return
     */
    public static DynamicObject[] querySalaryfileArrByIds(List<Long> salaryfileIdList) {
        // Loads only the empposorgrel property, plus the ID, for each salary file.
        QFilter qFilter = new QFilter("id", "in", salaryfileIdList);
        SWCDataServiceHelper salaryfileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        String selectProp = "empposorgrel";
        return salaryfileHelper.query(selectProp, new QFilter[] {qFilter});
    }

    /**
     * 根据档案Id缓存获取到薪资档案dy
     * 
     * @param salaryfileIdList 薪资档案cId列表
     * @return Map<salaryfileId, salaryfileObj>
     */
    public static Map<Long, DynamicObject> getSalaryfileIdRefOBjMap(List<Long> salaryfileIdList) {
        // Indexes the queried files by ID. IDs with no matching file simply have no entry.
        DynamicObject[] salaryfileArr = querySalaryfileArrByIds(salaryfileIdList);
        Map<Long, DynamicObject> salaryfileIdRefOBjMap = new HashMap<>(salaryfileArr.length);
        for (DynamicObject salaryfile : salaryfileArr) {
            salaryfileIdRefOBjMap.put(salaryfile.getLong("id"), salaryfile);
        }
        return salaryfileIdRefOBjMap;
    }

    /**
     * Loads the requested properties for each calculation table ID.
     */
    public static DynamicObject[] queryCalTableArrByIds(String selectProperties, List<Long> calTableIdList) {
        QFilter calPersonFilter = new QFilter("id", "in", calTableIdList);
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_caltable");
        DynamicObject[] calPersonArr = calPersonHelper.query(selectProperties, new QFilter[] {calPersonFilter});
        return calPersonArr;
    }

    /**
     * 根据核算单Id获取到核算单dy
     *
     * @param calTableIdList
     * @return
     */
    public static Map<Long, DynamicObject> getCalTableIdRefCalTableObjMap(List<Long> calTableIdList) {
        // The calculation table entries and their proration index are loaded with each table.
        String selectProperties =
            "calamountvalue,salaryitem,hsas_caltableentry,hsas_caltableentry.slprorationindex";
        DynamicObject[] calTableArr = queryCalTableArrByIds(selectProperties, calTableIdList);
        // Collectors.toMap throws on a repeated key. Keys here are primary IDs from an "id in"
        // query, so each appears once.
        return Arrays.stream(calTableArr)
            .collect(Collectors.toMap(key -> key.getLong("id"), value -> value));
    }

    /**
     * 创建任务记录信息
     *
     * @param costFileNumber
     * @param calTaskId
     */
    public static long saveCostRecordInfo(int costFileNumber, String calTaskId, String recordtype) {
        // Builds the record and caches its number under the record ID in the "pcs" cache, where it
        // can be looked up as the file name. It then copies the number into filename and saves.
        // The ID is already assigned before the save, which is why the cache key can use it first.
        DynamicObject costAllocationRecordDy = saveCostAllocationRecordInfo(costFileNumber, calTaskId, recordtype);
        long costAllocationRecordId = costAllocationRecordDy.getLong("id");
        String fileName = costAllocationRecordDy.getString("recordnumber");
        String fileNameKey = String
            .format(Locale.ROOT, "cache_costallocationrecord_id_key_%s", costAllocationRecordId);
        IAppCache appCache = AppCache.get("pcs");
        appCache.put(fileNameKey, fileName);
        // 更新记录表
        SWCDataServiceHelper costRecordHelper = new SWCDataServiceHelper("pcs_costrecord");
        costAllocationRecordDy.set("filename", fileName);
        costRecordHelper.saveOne(costAllocationRecordDy);
        return costAllocationRecordDy.getLong("id");
    }

    /**
     * 根据薪酬任务Id获取所属薪酬适配实体
     *
     * @param calTaskId
     */
    public static DynamicObject queryCostAdapterIdByCalTaskId(Long calTaskId) {
        // The calculation task must exist, because its payroll group version is read without a
        // null check.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject calTaskObj = serviceHelper.queryOne("payrollgroupv", calTaskId);
        Long payrollGroupVid = calTaskObj.getLong("payrollgroupv.id");

        // 通过核算组版本Id查询薪酬适配映射
        serviceHelper.setEntityName("pcs_costadaptionmap");
        DynamicObject dynamicObject = serviceHelper.queryOne("costadaption",
            new QFilter[] {new QFilter("mapobj", "=", SWCCostConstants.MAPOBJ_PAYROLLGROUP),
                new QFilter("source", "=", payrollGroupVid), new QFilter("status", "=", "C")},
            "modifytime desc");
        return dynamicObject == null ? null : dynamicObject.getDynamicObject("costadaption");
    }

    /**
     * 保存薪酬分摊记录实体
     *
     * @param costFileNum
     * @param calTaskId
     * @param recordtype 分摊结果/反馈内容
     * @return
     */
    private static DynamicObject saveCostAllocationRecordInfo(int costFileNum, String calTaskId, String recordtype) {
        // Fills a new cost record but does not save it; the caller saves. The ID comes from
        // DB.genLongId, so it is known in advance.
        SWCDataServiceHelper costRecordHelper = new SWCDataServiceHelper("pcs_costrecord");
        DynamicObject costAllocationRecordDy = costRecordHelper.generateEmptyDynamicObject();
        // 根据核算任务ID获取期间字符串
        SWCDataServiceHelper calTaskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // calTaskId must be numeric text, or Long.parseLong throws NumberFormatException.
        QFilter filter = new QFilter("id", "=", Long.parseLong(calTaskId));
        DynamicObject calTaskDy = calTaskHelper.queryOne("id,number,period.number,periodtype.number,", new QFilter[] {filter});

        String calTaskNumber = calTaskDy.getString("number");
        String periodNumber = calTaskDy.getString("period.number");
        String periodTypeNumber = calTaskDy.getString("periodtype.number");
        // With a period the value is type and period numbers joined by a hyphen, so types "PT" and
        // "P01" give "PT-P01". Without a period it is an empty string.
        if (periodNumber == null) {
            costAllocationRecordDy.set("calperiodnumber", "");
        } else {
            String calPeriodAndTypeNumber = periodTypeNumber + '-' + periodNumber;
            costAllocationRecordDy.set("calperiodnumber", calPeriodAndTypeNumber);
        }
        costAllocationRecordDy.set("caltask", calTaskId);
        // 生成单据编号
        String recordNumber = getRecordNumber();
        // The record number is the task number, a hyphen, then the number from the coding rule.
        costAllocationRecordDy.set("recordnumber", calTaskNumber + '-' + recordNumber);
        // New records start at status "2" with zero failures. The failure count is set later by
        // updateCostAllocationRecordInfo.
        costAllocationRecordDy.set("costtaskstatus", "2");
        costAllocationRecordDy.set("createtime", new Date());
        long userId = RequestContext.get().getCurrUserId();
        costAllocationRecordDy.set("creator", userId);
        costAllocationRecordDy.set("modifier", userId);
        costAllocationRecordDy.set("modifytime", new Date());
        costAllocationRecordDy.set("totalcount", costFileNum);
        costAllocationRecordDy.set("failcount", 0);
        costAllocationRecordDy.set("recordtype", recordtype);
        costAllocationRecordDy.set("id", DB.genLongId("pcs_costrecord"));
        return costAllocationRecordDy;
    }

    /**
     * 获取分摊结果编号
     */
    private static String getRecordNumber() {
        // Asks the coding rule for the next number, based on an empty cost record object.
        SWCDataServiceHelper costRecordHelper = new SWCDataServiceHelper("pcs_costrecord");
        DynamicObject costRecordDy = costRecordHelper.generateEmptyDynamicObject();
        return CodeRuleHelper.getNumber(costRecordDy, null);
    }

    /**
     * 封装基本设置信息
     *
     * @param calTaskId 薪酬核算任务Id
     * @param salaryfileList 薪资档案IDs
     */
    public static Map<String, Object> packegeSetupInfo(Long calTaskId, List<Long> salaryfileList) {
        DynamicObject[] costSetupArr = queryCostSetUpArr(calTaskId, salaryfileList);
        Map<String, Object> setupInfoMap = new HashMap<>(2);
        // 临时缓存薪资档案下的薪资项目基本设置，key: salaryfileId，value: Map(salaryitemId(薪资项目id), CostSetup(基本设置-分摊内容))
        Map<String, Map<String, DynamicObject>> costSetupMap = new HashMap<>(costSetupArr.length);
        // 临时缓存基本设置常值，key: 常值Id, value:常值值
        Map<Long, String> costSetupConstIdRefCostSetupConstValMap = new HashMap<>(costSetupArr.length);
        for (DynamicObject costSetup : costSetupArr) {
            String salaryfileId = costSetup.getString("salaryfile.id");  // 薪资档案ID
            String salaryitemId = costSetup.getString("salaryitem.id");  // 薪资项目ID
            Map<String, DynamicObject> salaryItemCostSetupMap = costSetupMap.get(salaryfileId);
            if (salaryItemCostSetupMap == null) {
                salaryItemCostSetupMap = new HashMap<>(11);
                salaryItemCostSetupMap.put(salaryitemId, costSetup);
                costSetupMap.put(salaryfileId, salaryItemCostSetupMap);
            }
            salaryItemCostSetupMap.put(salaryitemId, costSetup);
            // 封装基本设置常值
            DynamicObjectCollection entryentity = costSetup.getDynamicObjectCollection("entryentity");
            for (DynamicObject costSetupEnt : entryentity) {
                long defCostSetupConstId = costSetupEnt.getLong("defcostsetupconst.id");
                String defcostsetupconstval = costSetupEnt.getString("defcostsetupconstval");
                costSetupConstIdRefCostSetupConstValMap.put(defCostSetupConstId, defcostsetupconstval);
            }
        }
        setupInfoMap.put("salaryfileIdRefsalaryItemMap", costSetupMap);
        setupInfoMap.put("costSetupConstIdRefCostSetupConstValMap", costSetupConstIdRefCostSetupConstValMap);
        return setupInfoMap;
    }

    /**
     * 查询基本设置(对应table:pcs_costsetuprst)信息
     * @param calTaskId 薪酬核算任务Id
     * @param salaryfileList 薪资档案IDs
     */
    public static DynamicObject[] queryCostSetUpArr(Long calTaskId, List<Long> salaryfileList) {
        // Limits the setup results to the task's pay period, the task itself, its HR organization
        // when known, and the given salary files.
        QFilter costSetUpPartitionFilter = getCostSetUpPartitionFilter(calTaskId);
        SWCDataServiceHelper costSetupRstHelper = new SWCDataServiceHelper("pcs_costsetuprst");
        costSetUpPartitionFilter.and(new QFilter("salaryfile.id", "in", salaryfileList));
        String properties = "caltask,salaryfile,salaryitem,costadapter,percentage,"
            + "defcostsetupconst,defcostsetupconstval,maxmount,isrevealdetail,costitem";
        return costSetupRstHelper.query(properties, new QFilter[] {costSetUpPartitionFilter});
    }


    /**
     * Uses the task's payrolldate as the belongperiod value. When the organization ID found for
     * the group version is 0, the organization condition is left out.
     */
    private static QFilter getCostSetUpPartitionFilter(Long calTaskId){
        SWCDataServiceHelper calTaskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject calTaskDy = calTaskHelper.queryOne("payrollgroup.costadaption.id,payrolldate,payrollgroupv.id", new QFilter[] {new QFilter("id","=",calTaskId)});
        Date payrollDate = calTaskDy.getDate("payrolldate");
        QFilter qFilter = new QFilter("belongperiod", "=", payrollDate);
        qFilter.and(new QFilter("caltask.id", "=", calTaskId));
        long hrOrgId = CostHelper.getOrgIdByPayrollGroupVId(calTaskDy.getLong("payrollgroupv.id"));
        if (hrOrgId != 0) {
            qFilter.and(new QFilter("hrorg.id", "=", hrOrgId));
        }
        return qFilter;
    }

    /**
     * 根据Ids获取核算结果主表对象
     * @param calPersonIdList 核算结果Ids
     * @return 核算结果主表对象列表
     */
    public static DynamicObject[] queryCalPersonArr(List<Long> calPersonIdList, List<Long> salaryFileList) {
        // Only allotstatus is loaded, which is enough for updateCalPersonAllotStatus. An empty
        // file list means no file restriction.
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter calPersonFilter = new QFilter("id", "in", calPersonIdList);
        if (!CollectionUtils.isEmpty(salaryFileList)) {
            calPersonFilter.and("salaryfile.id", "in", salaryFileList);
        }
        return calPersonHelper.query("allotstatus", new QFilter[] {calPersonFilter});
    }

    /**
     * 更新核算结果主表状态->已分摊
     * @param calPersonArr 核算结果主表对象列表
     */
    public static void updateCalPersonAllotStatus(DynamicObject[] calPersonArr) {
        // Every person is set to "B", whatever its current status. An empty array skips the
        // database update.
        for (DynamicObject calPerson : calPersonArr) {
            calPerson.set("allotstatus", "B");
        }
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        if (calPersonArr.length > 0) {
            calPersonHelper.update(calPersonArr);
        }  
    }

    /**
     * 保存薪酬核算任务数据
     * @param calTaskId 薪酬业务单据Id
     * @param costAdapterId 适配Id
     */
    public static Long saveCostAllocationInfo(Long calTaskId, Long costAdapterId) {
        // Saves the allocation task and returns its ID.
        return CostCreateAllotDetailHelper.saveCostAllocationData(calTaskId, costAdapterId).getLong("id");
    }

    /**
     * 保存薪酬核算任务数据
     *
     * @param calTaskId    薪酬业务单据Id
     * @param costAdapterId 适配Id
     * @return 核算对象
     */
    public static DynamicObject saveCostAllocationData(Long calTaskId, Long costAdapterId) {
        // 生成数据
        SWCDataServiceHelper costAllocationHelper = new SWCDataServiceHelper("pcs_allottask");
        // 查询是否存在-查询任务字段信息
        String fields = "id,hrorg,costadapter,caltask,creator,modifier,createtime,modifytime,costtaskstatus";
        // There is at most one allocation task per calculation task. An existing one is updated in
        // place, so its creator and create time are replaced too.
        DynamicObject costAllocationDy = costAllocationHelper.queryOne(fields, new QFilter[] {new QFilter("caltask", "=", calTaskId)});
        if (costAllocationDy == null) {
            costAllocationDy = costAllocationHelper.generateEmptyDynamicObject();
        }
        DynamicObject calPalRollTask = GenerateCostSetUpHelper.queryCalPalRollTask(calTaskId);
        // The HR organization comes from the payroll group version, the same way the setup filter
        // finds it.
        long hrOrgId = CostHelper.getOrgIdByPayrollGroupVId(calPalRollTask.getLong("payrollgroupv.id"));

        costAllocationDy.set("hrorg", hrOrgId);
        costAllocationDy.set("costadapter", costAdapterId);
        costAllocationDy.set("caltask", calTaskId);
        long userId = RequestContext.get().getCurrUserId();
        costAllocationDy.set("creator", userId);
        costAllocationDy.set("modifier", userId);
        costAllocationDy.set("createtime", new Date());
        costAllocationDy.set("modifytime", new Date());
        costAllocationDy.set("costtaskstatus", "2");
        costAllocationHelper.saveOne(costAllocationDy);
        return costAllocationDy;
    }

    /**
     * 根据薪酬适配Id查询操作对象的HRMOrgId
     * @param adaptionId 薪酬适配Id
     * @return 薪酬适配操作对象的HRMOrgId
     */
    public static long getAdaptionOrgId(Long adaptionId) {
        // Returns 0 when the adaption is not found, and otherwise returns its creating
        // organization ID.
        SWCDataServiceHelper costCfgHelper = new SWCDataServiceHelper("lcs_costadaption");
        QFilter qFilter = new QFilter("id", "=", adaptionId);
        DynamicObject adaptionDy = costCfgHelper.queryOne("id,createorg", new QFilter[] {qFilter});
        return (adaptionDy == null) ? 0L : adaptionDy.getLong("createorg.id");
    }

    /**
     * 金额大小校验
     */
    public static String validateAmtArr(String salaryItem, BigDecimal...amtArr) {
        String validateResult = "";
        for (int i = 0; i < amtArr.length; i++) {
            if (!CostCreateAllotDetailHelper.validateAmt(amtArr[i])) {
                validateResult = String.format(Locale.ROOT, CostAllotFeedbackEnum.AMT_FORMAT_ERROR.getDesc().getDescription(), salaryItem);
                break;
            }
        }
        return validateResult;
    }

    /**
     * 金额大小校验
     *
     * @param amt 校验的金额
     */
    private static boolean validateAmt(BigDecimal amt) {
        // A null amount counts as invalid, so validateAmtArr reports it.
        if (amt == null) {
            LOGGER.error("【金额大小校验】传入的金额为空");
            return false;
        }
        // Drops the fractional part before counting characters. 1234567890123.99 becomes
        // "1234567890123", 13 characters, and passes. 12345678901234 has 14 characters and fails.
        // toPlainString keeps a minus sign, so -1234567890123 is also 14 characters and fails.
        BigDecimal integerAmt = amt.setScale(0, BigDecimal.ROUND_DOWN);
        String integerAmtStr = integerAmt.toPlainString();
        if (integerAmtStr.length() > MAX_LEN) {
            return false;
        }
        return true;
    }

    /**
     * Builds one unsaved allocation detail from a calculation person and its task. The calPerson
     * must carry calresultid, onholdstatus, salaryfile, adminorg, empgroup and the
     * empposorgrelsndet and empentrelsndet fields. The calTask must carry the payrollgroupv fields
     * and its dates.
     */
    public static DynamicObject createCostAllotDynamicObj(DynamicObject calPerson, DynamicObject calTask) {
        SWCDataServiceHelper allotDetailHelper = new SWCDataServiceHelper("pcs_allotdetail");
        DynamicObject allotDetailObj  = allotDetailHelper.generateEmptyDynamicObject();

        Long userId = RequestContext.get().getCurrUserId();
        Date currentTime = new Date();
        // The ID is generated up front, so callers can refer to the detail before it is saved.
        long id = ORM.create().genLongId(allotDetailObj.getDataEntityType());
        allotDetailObj.set("id", id);
        allotDetailObj.set("createtime", currentTime);
        allotDetailObj.set("creator_id", userId);
        allotDetailObj.set("modifier_id",userId);
        allotDetailObj.set("modifytime",currentTime);

        allotDetailObj.set("onholdstatus",calPerson.getString("onholdstatus"));
        //汇率日期
        allotDetailObj.set("exratedate",calTask.getDate("exratedate"));
        allotDetailObj.set("caltableid",calPerson.getLong("calresultid"));
        DynamicObject currencyDy = calTask.getDynamicObject("payrollgroupv.currency");
        allotDetailObj.set("calcur",currencyDy);
        allotDetailObj.set("salaryfile",calPerson.getDynamicObject("salaryfile"));
        DynamicObject orgDy = calTask.getDynamicObject("payrollgroupv.org");
        allotDetailObj.set("org",orgDy);
        // New details start enabled, in status "A", with bill status "A" and allotbill 0.
        allotDetailObj.set("enable","1");
        allotDetailObj.set("status", "A");
        allotDetailObj.set("allotbillstatus","A");
        allotDetailObj.set("allotbill",0L);
        // 人员管理组织
        allotDetailObj.set("adminorg",calPerson.getDynamicObject("adminorg"));

        // 其它分录字段
        allotDetailObj.set("company",calPerson.getDynamicObject("empposorgrelsndet.company"));
        allotDetailObj.set("department",calPerson.getDynamicObject("empposorgrelsndet.adminorg"));
        allotDetailObj.set("persongroup",calPerson.getDynamicObject("empgroup"));
        allotDetailObj.set("payrollgroup",calTask.getDynamicObject("payrollgroupv"));
        allotDetailObj.set("startdate", calTask.getDate("startdate"));
        allotDetailObj.set("enddate", calTask.getDate("enddate"));
        allotDetailObj.set("paydate", calTask.getDate("paydate"));
        allotDetailObj.set("laborreltype", calPerson.getLong("empentrelsndet.laborreltype.id"));
        allotDetailObj.set("laborrelstatus", calPerson.getLong("empentrelsndet.laborrelstatus.id"));

        return allotDetailObj;
    }

    /**
     * 更新分摊任务状态
     *
     * @param costAllotDyId 分摊任务主键Id
     * @param status 重置的状态
     */
    public static void updateCostAllotStatus(Long costAllotDyId, String status) {
        // Sets a new status, modifier and modify time on the allocation task. Returns without
        // doing anything when the task ID is not found.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_allottask");
        String selectProperties = "modifytime,costtaskstatus,modifier";
        DynamicObject costAllotObj = serviceHelper.queryOne(selectProperties, costAllotDyId);
        if (costAllotObj == null) {
            return;
        }
        costAllotObj.set("modifytime", new Date());
        long userId = RequestContext.get().getCurrUserId();
        costAllotObj.set("modifier", userId);
        costAllotObj.set("costtaskstatus", status);
        serviceHelper.saveOne(costAllotObj);
    }
}
