/*
 * Runs a retro (supplementary) payroll calculation for one calculation task. It resolves which
 * formula, data-grade and tax-item-scheme versions apply and stores them as calculation-version
 * rows. It then marks the persons as calculating, saves a batch, an operation row and the task's
 * version number in one new transaction, and hands the record to SalaryCalculateAsyncTask. State
 * passes between steps through caller-supplied maps (versionData, responseList) and an application
 * cache region named after the record id and trace id. When the task already has a stored version
 * whose elements have since changed, a new version is created and used without asking the user.
 */
package kd.swc.hscs.business.thread;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.Pair;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalModeEnum;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTask;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.business.schedule.SalaryCalculateAsyncTask;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Stateless apart from the logger, so one instance can serve several tasks; all per-run state
 * lives in method arguments, the database and SWCAppCache regions.
 */
public class RetroCalTaskService {
    private static final Log logger = LogFactory.getLog(RetroCalTaskService.class);

    /**
     * 补遗计算流程
     * @param responseList 响应集合
     * @param recordId 补遗计算记录
     * @param retroTaskRecordMap 任务id-补遗记录id
     * @param calTaskObj 计算任务
     * @param personFilePair 核算人员信息，key为核算人员id
     */
    public void doRetroCal(List<Map<String, Object>> responseList, String recordId,
                           Map<Long, Long> retroTaskRecordMap, DynamicObject calTaskObj,
                           List<Pair<Long, Long>> personFilePair) {
        // The termination flag is checked here and again after cal(), so a record stopped while
        // persons were being saved never reaches the asynchronous calculation.
        if (CalUtils.isTerminationCal(Long.valueOf(recordId))) {
            logger.info("RetroService isTerminationCal record:{}", recordId);
            return;
        }
        Long calTaskId = calTaskObj.getLong("id");
        // The record id used for the batch, cache keys and async call comes from
        // retroTaskRecordMap by task id, while the termination checks use the recordId argument.
        Long retroRecordId = retroTaskRecordMap.get(calTaskId);
        // Only the keys of the pairs (calculation person ids) are used; the file ids in the pair
        // values are not read in this method.
        List<Long> personIdList = personFilePair.stream().map(pair -> pair.getKey()).collect(Collectors.toList());
        logger.info("retroService cal begin recordId:{},personIdList.size:{}", recordId,  personIdList.size());
        Map<String, Object> response = new HashMap<>(16);
        CalPayRollTask calPayRollTask = buildCalPayRollTaskObj(calTaskObj);
        Map<String, Object> versionDataMap = new HashMap<>(16);
        // A non-empty message means the task already had a stored version and at least one current
        // formula or grade version is missing from it; null means versionData already holds
        // "formula_grade_verion".
        String confirmMessage = initCalFormulaGradeInfo(calPayRollTask, versionDataMap);
        if (SWCStringUtils.isNotEmpty(confirmMessage)) {
            // In the changed-elements case initCalFormulaGradeInfo stored the freshly resolved
            // elements under this key, so a new version is saved from them and replaces the old
            // number for this run.
            Map<String, Object> formulaAndGradeMap = (Map<String, Object>) versionDataMap.get("formula_grade_cachekey");
            if (formulaAndGradeMap != null) {
                // 从缓存中拿到数据进行计算，并生成新的计算版本
                String calVersionNo = RetroCalTaskService.createCalVersion(formulaAndGradeMap);
                formulaAndGradeMap.put("calVersionNo", calVersionNo);
                cacheVersionData(versionDataMap, formulaAndGradeMap, false);
            }
        }

        String calType = "cal";
        // Every path above has stored this entry, either inside initCalFormulaGradeInfo or in the
        // block just above, so its calVersionNo is the version the task will be stamped with.
        Map<String, Object> dataMap = (Map<String, Object>) versionDataMap.get("formula_grade_verion");
        String calVersionNo = (String) dataMap.get("calVersionNo");
        String traceId = RequestContext.get().getTraceId();
        logger.info("doRetroCal recordId:{}, traceId:{}", retroRecordId, traceId);
        try {
            // cal() commits the person status, batch and task version in its own transaction and
            // releases the task lock before returning, whether it succeeds or fails.
            Map<String, Object> resultMap = cal(personIdList, calTaskObj, calVersionNo, retroRecordId, traceId);
            if (CalUtils.isTerminationCal(Long.valueOf(recordId))) {
                logger.info("RetroService isTerminationCal");
                return;
            }
            Long calRecordId = (Long) resultMap.get("calRecordId");
            logger.info("start invoke syncSalaryCal");
            Map<Long, Map<String, Object>> responseMap = new HashMap<>(16);
            SalaryCalculateAsyncTask salaryCalculateAsyncTask = new SalaryCalculateAsyncTask();
            // Results are gathered into responseMap keyed by Long; only its values are kept and
            // returned under "data" in the success response.
            salaryCalculateAsyncTask.execute(traceId, calTaskId, calRecordId, calType, false, true, responseMap, true);
            List<Map<String, Object>> calDataList = responseMap.values().stream().collect(Collectors.toList());
            logger.info("finish invoke syncSalaryCal");
            response.put("data", calDataList);
            response.put("success", true);
            response.put("calTaskId", calTaskId);
            response.put("calRecordId", calRecordId);
            responseList.add(response);
            logger.info("retroService cal end,calTaskId = {}", calTaskId);
        } catch (Exception ex) {
            logger.error("retroService cal  error.", ex);
            // Any failure, from saving or from the async calculation, yields a response with
            // success false and the exception message instead of propagating, so other tasks
            // feeding the same responseList are not interrupted.
            assembleErrorResponse(responseList, calTaskId, ex.getMessage());
            //释放锁
            PayrollTaskHelper.release("hsas_calpayrolltask", calPayRollTask.getCalPayRollTaskId().toString(),
                    CalPersonOperationEnum.OP_CAL.getOperationKey());
        }
    }

    /**
     * Loads the persons, marks them as calculating, builds one batch for all of them and persists
     * everything atomically, then caches the lookup data the later calculation stage needs;
     * returns a map whose calRecordId is the recordId argument.
     */
    public Map<String, Object> cal(List<Long> calPersonIdList, DynamicObject calTaskInfo, String calVersionNo, Long recordId, String traceId) throws Exception {
        Long calTaskId = calTaskInfo.getLong("id");
        logger.info("CalTableCalService.cal begin,calTaskId = {}", calTaskId);
        // The cache region is scoped to both record and request, e.g. recordId 1001 and traceId
        // "abc" give "1001#abc" and region "SWC_CAL_1001#abc", so concurrent runs for one record
        // do not share cache entries.
        String singleRecordId = new StringBuilder(String.valueOf(recordId)).append("#").append(traceId).toString();
        logger.info("CalTableCalService.cal singleRecordId:{}", singleRecordId);
        Map<String, Object> calMap = new HashMap<>(6);
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter qFilter = new QFilter("id", "in", calPersonIdList);
        // Ids not found in hsas_calperson are silently dropped; calCount and the cached person
        // list reflect only the rows actually returned.
        DynamicObject[] calPersonArray = calPersonHelper.query("id,calstatus,salaryfile.id", new QFilter[]{qFilter});
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", new Object[]{singleRecordId}));

        Map<String, String> oldCalStatusMap = new HashMap<>(calPersonArray.length);
        Map<String, Long> calPersonFileRelMap = new HashMap<>(calPersonArray.length);

        List<Long> canCalPersonIdList = new ArrayList<>(calPersonArray.length);
        for (DynamicObject obj : calPersonArray) {
            // Status is captured before handlePreTaxCal overwrites it in memory, so the original
            // status per person survives in the cache under "oldCalStatusMap".
            oldCalStatusMap.put(String.valueOf(obj.getLong("id")), obj.getString("calstatus"));
            calPersonFileRelMap.put(String.valueOf(obj.getLong("id")), Long.valueOf(obj.getLong("salaryfile.id")));
            canCalPersonIdList.add(Long.valueOf(obj.getLong("id")));
        }
        // handlePreTaxCal changes calstatus on these same array objects; they are written to the
        // database by the update inside the transaction below.
        Map<String, Object> resultMap = handlePreTaxCal(calPersonArray, recordId, singleRecordId);
        DynamicObjectCollection calBatchDataList = (DynamicObjectCollection) resultMap.get("calBatchDataList");
        List<String> calBatchIdList = (List<String>) resultMap.get("calBatchIdList");

        boolean isFinish = false;

        calMap.put("calpersonidList", canCalPersonIdList);
        calMap.put("calCount", Integer.valueOf(calPersonArray.length));
        calMap.put("calRecordId", recordId);
        // isFinish is always false here.
        calMap.put("isFinish", Boolean.valueOf(isFinish));

        // requiresNew opens a transaction separate from any the caller holds, so a rollback here
        // undoes only the batch, person, task and operation writes.
        TXHandle txHandle = TX.requiresNew();
        try {
            logger.info("begin save data");
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calbatch");
            // Skips the save when no batch was built, which happens only if no person was found.
            if (calBatchDataList.size() > 0) {
                helper.save(calBatchDataList);
            }
            calPersonHelper.update(calPersonArray);
            helper.setEntityName("hsas_calpayrolltask");
            calTaskInfo.set("calversionno", calVersionNo);
            helper.updateOne(calTaskInfo);
            saveCalOperationData(recordId);

            // Cache puts happen inside the try so that a failure in any earlier save lets the
            // catch block remove whatever was cached before rethrowing.
            appCache.put("calPersonFileRelMap", calPersonFileRelMap);
            appCache.put("oldCalStatusMap", oldCalStatusMap);
            appCache.put("calBatchIdList", calBatchIdList);
            appCache.put(String.format(Locale.ROOT, "cache_calPersonIdList_Key_%s", new Object[]{recordId}), canCalPersonIdList);

            logger.info("end save data");
        } catch (Exception e) {
            logger.error("cal fail", e);
            txHandle.markRollback();

            clearCache(recordId, appCache);
            // The original exception is wrapped, so callers see it as the cause.
            throw new Exception(e);
        } finally {
            txHandle.close();
            // The operation lock on the task is released in every outcome, after the transaction
            // has been closed.
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId), CalPersonOperationEnum.OP_CAL.getOperationKey());
        }
        logger.info("CalTableCalService.cal end,calTaskId = {}", calTaskId);
        return calMap;
    }

    /**
     * Sets every person to the CALING status and, when there is at least one person, creates a
     * single batch of type "cal" covering all of them; returns the unsaved batch objects and their
     * ids as strings.
     */
    public Map<String, Object> handlePreTaxCal(DynamicObject[] calPersonArray, Long calRecordId, String singleRecordId) {
        logger.info("handlePreTaxCal begin");
        Map<String, Object> resultMap = new HashMap<>(16);

        List<Long> calOrReCalIdList = new ArrayList<>(10);
        for (DynamicObject personObj : calPersonArray) {
            calOrReCalIdList.add(Long.valueOf(personObj.getLong("id")));
            personObj.set("calstatus", CalStateEnum.CALING.getCode());
        }
        logger.info("calOrReCalIdList:{}", calOrReCalIdList);
        DynamicObjectCollection calBatchDataList = new DynamicObjectCollection();
        List<String> calBatchIdList = new ArrayList<>(10);
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", new Object[]{singleRecordId}));

        //calType只有cal一种
        if (!CollectionUtils.isEmpty(calOrReCalIdList)) {
            String calType = "cal";
            addCalBatchData(calOrReCalIdList, calBatchDataList, appCache, calRecordId.longValue(), calType, calBatchIdList);
        }

        resultMap.put("calBatchDataList", calBatchDataList);
        resultMap.put("calBatchIdList", calBatchIdList);

        logger.info("handlePreTaxCal end");
        return resultMap;
    }

    /**
     * Allocates one id, builds a batch object with status "1" and the person count, and caches the
     * person list and calType under "calbatch_<id>" in the record's region, so the batch contents
     * can be found from its id alone.
     */
    private void addCalBatchData(List<Long> calPersonIdList, DynamicObjectCollection calBatchDataList, ISWCAppCache appCache, long calRecordId, String calType, List<String> calBatchIdList) {
        Map<String, Object> calBatchMap = new HashMap<>(3);

        long[] calBatchIdArray = getCalBatchPkId(1);
        long calBatchId = calBatchIdArray[0];
        calBatchDataList.add(buildCalBatchObj(calRecordId, calPersonIdList.size(), calBatchId, "1", CalModeEnum.CAL.getCode()));
        calBatchIdList.add(String.valueOf(calBatchId));
        calBatchMap.put("calPersonIdList", calPersonIdList);
        calBatchMap.put("calType", calType);
        String batchCatchKey = String.format(Locale.ROOT, "calbatch_%s", new Object[]{Long.valueOf(calBatchId)});
        logger.info("addCalBatchData batchCatchKey:{}", batchCatchKey);
        appCache.put(batchCatchKey, calBatchMap);
    }

    private long[] getCalBatchPkId(int count) {
        // The ids come from the database sequence for t_hsas_calbatch, so they are unique across
        // concurrent runs without a prior insert.
        long[] calBatchIdArray = DB.genLongIds("t_hsas_calbatch", count);
        return calBatchIdArray;
    }

    /**
     * Creates an unsaved hsas_calbatch object with an explicit id, the current user as creator and
     * modifier, and both timestamps set to the current time.
     */
    public DynamicObject buildCalBatchObj(long calRecordId, int totalCount, long calBatchId, String calStatus, String calMode) {
        SWCDataServiceHelper calBatchHelper = new SWCDataServiceHelper("hsas_calbatch");
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject calBatch = calBatchHelper.generateEmptyDynamicObject();
        calBatch.set("record", Long.valueOf(calRecordId));
        calBatch.set("totalcount", Integer.valueOf(totalCount));
        calBatch.set("calstatus", calStatus);
        calBatch.set("calMode", calMode);
        calBatch.set("createtime", new Date());
        calBatch.set("modifytime", new Date());
        calBatch.set("creator", Long.valueOf(userId));
        calBatch.set("modifier", Long.valueOf(userId));
        calBatch.set("id", Long.valueOf(calBatchId));
        return calBatch;
    }

    /**
     * Removes the keys that cal() puts into the record's region, along with "calversionno" and
     * "countryId"; the person-id key must use the same recordId to match.
     */
    private void clearCache(Long recordId, ISWCAppCache appCache) {
        appCache.remove("calBatchIdList");
        appCache.remove("calversionno");
        appCache.remove("countryId");
        appCache.remove("calPersonFileRelMap");
        appCache.remove("oldCalStatusMap");
        appCache.remove(String.format(Locale.ROOT, "cache_calPersonIdList_Key_%s", new Object[]{recordId}));
    }

    /**
     * Writes one hsas_caloperation row of type "1" for the record, with start and end both set to
     * now; it runs inside cal()'s transaction and rolls back with it.
     */
    private void saveCalOperationData(Long recordId) {
        SWCDataServiceHelper calOperationHelper = new SWCDataServiceHelper("hsas_caloperation");
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject operationObj = calOperationHelper.generateEmptyDynamicObject();
        operationObj.set("record", recordId);
        operationObj.set("optype", "1");
        operationObj.set("endtime", new Date());
        operationObj.set("starttime", new Date());
        operationObj.set("createtime", new Date());
        operationObj.set("modifytime", new Date());
        operationObj.set("creator", Long.valueOf(userId));
        operationObj.set("modifier", Long.valueOf(userId));
        calOperationHelper.saveOne(operationObj);
    }

    /**
     * Keeps a running total in a per-user cache region under "finish_cal_check_<uuid>": a stored 5
     * plus finishCount 3 becomes 8, a missing entry counts as 0, and a null uuid does nothing.
     */
    private void cacheFinishPerson(String cacheUUID, int finishCount) {
        if (null == cacheUUID) {
            return;
        }
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CALCHECK_%s", new Object[]{Long.valueOf(RequestContext.get().getCurrUserId())}));
        String cacheKey = String.format(Locale.ROOT, "finish_cal_check_%s", new Object[]{cacheUUID});
        Integer totalFinishCount = (Integer) appCache.get(cacheKey, Integer.class);
        if (totalFinishCount == null) {
            totalFinishCount = Integer.valueOf(0);
        }
        totalFinishCount = Integer.valueOf(totalFinishCount.intValue() + finishCount);
        appCache.put(cacheKey, totalFinishCount);
    }

    /**
     * 首次计算，初始化公式及取数版本信息，判断计算元素并缓存
     */
    public String initCalFormulaGradeInfo(CalPayRollTask calPayRollTask, Map<String, Object> versionData) {
        // The parameters come from buildCalPayRollTaskObj: dates as yyyy-MM-dd strings, calType
        // "cal", and TAXITEMSCHEMEVID present only when the task has a scheme.
        Map<String, String> operationParam = calPayRollTask.getOperationParam();
        // 获取计算需要的整合公式及取数分级信息
        Map<String, Object> formulaAndGradeMap = getCalFormulaGradeVInfo(Long.valueOf(operationParam.get("calRuleHisId")),
                operationParam.get("calType"), operationParam.get("startdate"), operationParam.get("enddate"),
                operationParam.get("TAXITEMSCHEMEVID"));

        // 判断当前计算任务使用的计算版本是否落表
        String calVersionNo = calPayRollTask.getCalversionNo();
        // An empty version number means the task has never stored a version, so one is created
        // from the current elements immediately.
        if (SWCStringUtils.isEmpty(calVersionNo)) {
            // 未落表则生成计算版本信息并缓存
            calVersionNo = createCalVersion(formulaAndGradeMap);
            formulaAndGradeMap.put("calVersionNo", calVersionNo);
            cacheVersionData(versionData, formulaAndGradeMap,false);
            return null;
        } else {
            /**
             * 已落表为补遗计算
             */
            formulaAndGradeMap.put("calVersionNo", calVersionNo);
            // 从分录中获取之前的公式与分级，缓存到缓存中，以便后续处理
            DynamicObjectCollection dynamicObjects = getCalVersionFormulaGradeVInfo(calVersionNo, Long.valueOf(operationParam.get("calRuleHisId")));
            // These old-version lists go under "formula_grade_verionold"; they are built only on
            // the changed path.
            Map<String, Object> calversionDataMap = assembleFormulaGradeByDyObj(dynamicObjects);
            calversionDataMap.put("calVersionNo", calVersionNo);
            // 比较计算元素是否产生新版本
            Map<String, String> diffMap = checkCalVersionDiff(dynamicObjects, formulaAndGradeMap);
            if (diffMap.size() == 0) {
                // 未变化计算元素，直接使用计算版本下的信息
                cacheVersionData(versionData, formulaAndGradeMap, false);
                return null;
            }
            // 计算元素发生变化,缓存新版本信息,并发起确认
            versionData.put("formula_grade_cachekey", formulaAndGradeMap);
            versionData.put("formula_grade_verionold", calversionDataMap);
            // 构建提示信息
            return buildConfirmMessage(diffMap);
        }
    }

    /**
     * Appends the changed names to a fixed prompt; with formulas "A,B" and an empty grade list,
     * only the formula line is added, and if both are non-empty the combined line is used.
     */
    private static String buildConfirmMessage(Map<String, String> diffMap) {
        String msg = ResManager.loadKDString("有如下计算元素产生新版本，是否应用新版本参与计算？", "RetroService_3", "swc-hscs-business", new Object[0]);
        if (SWCStringUtils.isNotEmpty(diffMap.get("diffFormula")) && SWCStringUtils.isNotEmpty(diffMap.get("diffGrade"))) {
            String msg1 = ResManager.loadKDString("计算公式：{0},数据分级：{1}", "RetroService_4", "swc-hscs-business", new Object[0]);
            msg = msg + MessageFormat.format(msg1, new Object[]{diffMap.get("diffFormula"), diffMap.get("diffGrade")});
        } else {
            if (SWCStringUtils.isNotEmpty(diffMap.get("diffFormula"))) {
                String msg2 = ResManager.loadKDString("计算公式：{0}", "RetroService_5", "swc-hscs-business", new Object[0]);
                msg = msg + MessageFormat.format(msg2, new Object[]{diffMap.get("diffFormula")});
            }
            if (SWCStringUtils.isNotEmpty(diffMap.get("diffGrade"))) {
                String msg3 = ResManager.loadKDString("数据分级：{0}", "RetroService_6", "swc-hscs-business", new Object[0]);
                msg = msg + MessageFormat.format(msg3, new Object[]{diffMap.get("diffGrade")});
            }
        }
        return msg;
    }

    /**
     * 原版本的计算公式与取数分级和新的校验值，是否有调整。如果有调整，则确认后生成一个新的计算版本再进行计算
     */
    public Map<String, String> checkCalVersionDiff(DynamicObjectCollection calVersionData, Map<String, Object> formulaAndGradeMap) {
        // Stored rows with datatype "1" contribute formula vids and rows with "2" grade vids;
        // tax-scheme rows with "0" are ignored. For stored formulas {11,12} and current formulas
        // {11,13}, only the name of 13 is reported.
        Map<String, String> diffData = new HashMap<>(16);
        List<String> diffFormula = new ArrayList<>(10);
        List<String> diffGrade = new ArrayList<>(10);
        List<Long> formulaVids = new ArrayList<>(10);
        List<Long> gradeVids = new ArrayList<>(10);
        for (DynamicObject dyObj : calVersionData) {
            if (SWCStringUtils.equals("1", dyObj.getString("datatype"))) {
                formulaVids.add(Long.valueOf(dyObj.getLong("formulav.id")));
            }
            if (SWCStringUtils.equals("2", dyObj.getString("datatype"))) {
                gradeVids.add(Long.valueOf(dyObj.getLong("datagradev.id")));
            }
        }
        Map<String, Object> formulaMap = (Map<String, Object>) formulaAndGradeMap.get("formulaMap");
        List<Map<String, Object>> formulaDataList = (List<Map<String, Object>>) formulaMap.get("formulaDataList");
        Map<String, Map<String, Object>> dataGradeVMap = (Map<String, Map<String, Object>>) formulaAndGradeMap.get("dataGradeVMap");
        List<Map<String, Object>> gradeList = dataGradeVMap.values().stream().collect(Collectors.toList());
        for (Map<String, Object> formula : formulaDataList) {
            if (!formulaVids.contains(Long.valueOf(formula.get("id").toString()))) {
                diffFormula.add(formula.get("name").toString());
            }
        }
        for (Map<String, Object> grade : gradeList) {
            if (!gradeVids.contains(Long.valueOf(grade.get("id").toString()))) {
                diffGrade.add(grade.get("name").toString());
            }
        }
        // Both keys are written together whenever either list is non-empty, so one of them may be
        // an empty string; buildConfirmMessage checks each for emptiness.
        if (CollectionUtils.isNotEmpty(diffFormula) || CollectionUtils.isNotEmpty(diffGrade)) {
            String diffFormulaNames = StringUtils.join(diffFormula, ',', 0, diffFormula.size());
            String diffGradeNames = StringUtils.join(diffGrade, ',', 0, diffGrade.size());
            diffData.put("diffFormula", diffFormulaNames);
            diffData.put("diffGrade", diffGradeNames);
        }
        return diffData;
    }

    /**
     * Reads all stored rows of one version number limited to the given calculation-rule version,
     * including tax, formula and grade rows.
     */
    public DynamicObjectCollection getCalVersionFormulaGradeVInfo(String calVersionNo, Long calRuleVid) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calversion");
        QFilter filter = new QFilter("calversionno", "=", calVersionNo);
        filter.and("calrulev", "=", calRuleVid);
        String selectFields = "calversionno,datatype,formulav.id,formulav.boid,datagradev.id,salaryitemname";
        return helper.queryOriginalCollection(selectFields, new QFilter[]{filter});
    }

    /**
     * Maps formula version ids to base ids through an "in" query, so duplicate vids collapse and
     * the result follows query order rather than input order.
     */
    public static List<Long> getFormulaBaseIdByVid(List<Long> formulaVid) {
        List<Long> formulaBaseIds = new ArrayList<>(formulaVid.size());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_formula");
        QFilter filter = new QFilter("id", "in", formulaVid);
        String selectFields = "boid";
        DynamicObjectCollection objs = helper.queryOriginalCollection(selectFields, new QFilter[]{filter});
        for (DynamicObject obj : objs) {
            formulaBaseIds.add(Long.valueOf(obj.getLong("boid")));
        }
        return formulaBaseIds;
    }

    public Map<String, Object> assembleFormulaGradeByDyObj(DynamicObjectCollection dynamicObjects) {
        Map<String, Object> versionData = new HashMap<>(3);
        List<Long> dataGradeVidList = new ArrayList<>(10);
        List<Long> formulaVidList = new ArrayList<>(10);
        // Grade rows also carry a formulav id, so formulaVidList can contain a formula vid several
        // times; grade vids of 0, which rows without a grade return, are skipped.
        for (DynamicObject obj : dynamicObjects) {
            formulaVidList.add(Long.valueOf(obj.getLong("formulav.id")));
            long gradeVid = obj.getLong("datagradev.id");
            if (gradeVid != 0L) {
                dataGradeVidList.add(Long.valueOf(gradeVid));
            }
        }
        List<Long> formulaBaseIdList = getFormulaBaseIdByVid(formulaVidList);
        versionData.put("formulaBaseIdList", formulaBaseIdList);
        versionData.put("dataGradeVidList", dataGradeVidList);
        versionData.put("formulaVidList", formulaVidList);
        return versionData;
    }

    /**
     * 缓存处理后的计算公式，可用于生成计算版本。供后续处理
     * isCache为true时map的key为字符串形式的id，false时为Long
     */
    public Map<String, Object> cacheVersionData(Map<String, Object> versionData, Map<String, Object> formulaAndGradeMap, boolean isCache) {
        // Collects the base ids from formulabaseMap's keys and flattens every formula's grade vids
        // into one list, so a grade shared by two formulas appears twice; the result is stored in
        // versionData under "formula_grade_verion".
        Map<String, Object> data = new HashMap<>(4);
        List<Long> formulaBaseIdList = new ArrayList<>(10);
        List<Long> dataGradeVidList = new ArrayList<>(10);
        // isCache must match the real key type of the maps; all calls in this class pass false
        // because getCalFormulaGradeVInfo builds them with Long keys.
        if (isCache) {
            Map<String, Integer> formulabaseMap = (Map<String, Integer>) formulaAndGradeMap.get("formulabaseMap");
            for (Map.Entry<String, Integer> entry : formulabaseMap.entrySet()) {
                formulaBaseIdList.add(Long.valueOf(entry.getKey()));
            }
            Map<String, List<Long>> formulaVidAndGradeVidMap = (Map<String, List<Long>>) formulaAndGradeMap.get("formulaVidAndGradeVidMap");
            for (Map.Entry<String, List<Long>> gradeEntry : formulaVidAndGradeVidMap.entrySet()) {
                dataGradeVidList.addAll(gradeEntry.getValue());
            }
        } else {
            Map<Long, Integer> formulabaseMap = (Map<Long, Integer>) formulaAndGradeMap.get("formulabaseMap");
            for (Map.Entry<Long, Integer> entry : formulabaseMap.entrySet()) {
                formulaBaseIdList.add(entry.getKey());
            }
            Map<Long, List<Long>> formulaVidAndGradeVidMap = (Map<Long, List<Long>>) formulaAndGradeMap.get("formulaVidAndGradeVidMap");
            for (Map.Entry<Long, List<Long>> gradeEntry : formulaVidAndGradeVidMap.entrySet()) {
                dataGradeVidList.addAll(gradeEntry.getValue());
            }
        }

        Map<String, Object> formulaDataMap = (Map<String, Object>) formulaAndGradeMap.get("formulaMap");
        List<Long> formulaVidList = (List<Long>) formulaDataMap.get("formulaVidList");
        data.put("formulaBaseIdList", formulaBaseIdList);
        data.put("dataGradeVidList", dataGradeVidList);
        data.put("formulaVidList", formulaVidList);
        data.put("calVersionNo", formulaAndGradeMap.get("calVersionNo"));
        versionData.put("formula_grade_verion", data);
        return versionData;
    }

    /**
     * Saves one hsas_calversion row per tax scheme, formula version and grade link, all under the
     * same new version number, and returns that number.
     */
    public static String createCalVersion(Map<String, Object> formulaAndGradeMap) {
        MainEntityType type = EntityMetadataCache.getDataEntityType("hsas_calversion");
        String calversionno = generateCalVersionNo();
        Map<String, Map<String, Object>> dataGradeVMap = (Map<String, Map<String, Object>>) formulaAndGradeMap.get("dataGradeVMap");
        Map<String, Object> formulaMap = (Map<String, Object>) formulaAndGradeMap.get("formulaMap");
        List<Map<String, Object>> formulaHisList = (List<Map<String, Object>>) formulaMap.get("formulaDataList");
        Map<Long, Integer> formulabaseMap = (Map<Long, Integer>) formulaAndGradeMap.get("formulabaseMap");
        Map<Long, List<Long>> formulaVidAndGradeVidMap = (Map<Long, List<Long>>) formulaAndGradeMap.get("formulaVidAndGradeVidMap");
        Map<String, String> taxItemSchMap = (Map<String, String>) formulaAndGradeMap.get("taxItemSchVMap");
        Long calRuleHisVid = (Long) formulaAndGradeMap.get("calRuleHisVid");
        Long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();

        // Row types are told apart by datatype: "0" tax scheme with index 0, "1" formula with the
        // rule's seq as index, "2" grade with a running index from 1.
        List<DynamicObject> calVersions = new ArrayList<>(formulaHisList.size() + dataGradeVMap.size() + taxItemSchMap.size());
        //计算版本的index=0存放个税项目方案的相关信息
        if (taxItemSchMap.size() > 0) {
            createTaxItemSchVersion(type, calversionno, taxItemSchMap, calVersions, calRuleHisVid);
        }

        // When the map is a LinkedHashMap, it is copied into a new map whose keys pass through
        // their string form into Long, so createFormulaCalVersion's Long lookups by boid match
        // whatever key type was stored.
        if (formulabaseMap instanceof LinkedHashMap) {
            Map<Long, Integer> formulaCalMap = new HashMap<>(formulabaseMap.size());
            for (Map.Entry<Long, Integer> entry : formulabaseMap.entrySet()) {
                formulaCalMap.put(Long.valueOf(String.valueOf(entry.getKey())), entry.getValue());
            }
            createFormulaCalVersion(calVersions, formulaHisList, type, calversionno, calRuleHisVid, formulaCalMap, userId, now);
        } else {
            createFormulaCalVersion(calVersions, formulaHisList, type, calversionno, calRuleHisVid, formulabaseMap, userId, now);
        }

        // 以取数分级vid为key整理分级数据
        Map<Long, Map<String, Object>> gradeVidMap = new HashMap<>(16);
        // The incoming map is keyed by grade unique code; re-keying by the grade version id lets
        // createGradeCalVersion look up names and dates from the vids it holds.
        for (Map.Entry<String, Map<String, Object>> singleGradeVMap : dataGradeVMap.entrySet()) {
            gradeVidMap.put(Long.parseLong(singleGradeVMap.getValue().get("id").toString()), singleGradeVMap.getValue());
        }
        // Same key normalization as for formulas, applied to the formula-vid to grade-vids map.
        if (formulaVidAndGradeVidMap instanceof LinkedHashMap) {
            Map<Long, List<Long>> gradeMap = new HashMap<>(formulaVidAndGradeVidMap.size());
            for (Map.Entry<Long, List<Long>> entry : formulaVidAndGradeVidMap.entrySet()) {
                gradeMap.put(Long.valueOf(String.valueOf(entry.getKey())), entry.getValue());
            }
            createGradeCalVersion(calVersions, gradeVidMap, type, calversionno, calRuleHisVid, gradeMap, userId, now);
        } else {
            createGradeCalVersion(calVersions, gradeVidMap, type, calversionno, calRuleHisVid, formulaVidAndGradeVidMap, userId, now);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calversion");
        // All rows of the version are written in a single save call.
        helper.save((DynamicObject[]) calVersions.toArray(new DynamicObject[calVersions.size()]));
        return calversionno;
    }

    private static String generateCalVersionNo() {
        // The version number is the current time formatted to milliseconds, 17 digits long.
        return SWCDateTimeUtils.format(new Date(), "yyyyMMddHHmmssSSS");
    }

    /**
     * 生成取数分级的计算版本分录数据
     */
    private static void createGradeCalVersion(List<DynamicObject> calVersions, Map<Long, Map<String, Object>> dataGradeVMap, MainEntityType type, String calversionno, Long calRuleHisVid, Map<Long, List<Long>> gradeVMap, Long userId, Date now) {
        // Creates one row for every formula and linked grade pair, so a grade used by two formulas
        // gets two rows; formulas with no grades add nothing.
        int index = 1;
        for (Map.Entry<Long, List<Long>> entry : gradeVMap.entrySet()) {
            List<Long> value = entry.getValue();
            if (SWCListUtils.isEmpty(value)) {
                continue;
            }
            for (Long singleV : value) {
                DynamicObject newVersion = (DynamicObject) type.createInstance();
                newVersion.set("calversionno", calversionno);
                newVersion.set("calrulev", calRuleHisVid);
                newVersion.set("formulav", entry.getKey());
                newVersion.set("datagradev", singleV);
                newVersion.set("index", Integer.valueOf(index++));
                newVersion.set("datatype", "2");
                try {
                    // The grade's bsed is parsed and reformatted as yyyyMMdd for the display name;
                    // a parse failure is rethrown as KDBizException and stops the whole version
                    // save.
                    newVersion.set("showname", ((Map) dataGradeVMap.get(singleV)).get("name") + " " + SWCDateTimeUtils.format(SWCDateTimeUtils.parseDate(((Map) dataGradeVMap.get(singleV)).get("bsed").toString()), "yyyyMMdd"));
                } catch (ParseException e) {
                    logger.error("createCalVersion_ParseException", e);
                    throw new KDBizException(e, new ErrorCode("", e.getMessage()), new Object[0]);
                }
                newVersion.set("creator", userId);
                newVersion.set("modifier", userId);
                newVersion.set("createtime", now);
                newVersion.set("modifytime", now);
                calVersions.add(newVersion);
            }
        }
    }

    /**
     * 生成计算公式的计算版本分录数据
     */
    private static void createFormulaCalVersion(List<DynamicObject> calVersions, List<Map<String, Object>> formulaHisList, MainEntityType type, String calversionno, Long calRuleHisVid, Map<Long, Integer> formulabaseMap, Long userId, Date now) {
        for (Map<String, Object> formulaHis : formulaHisList) {
            DynamicObject calversion = (DynamicObject) type.createInstance();
            calversion.set("calversionno", calversionno);
            calversion.set("calrulev", calRuleHisVid);
            calversion.set("formulav", formulaHis.get("id"));
            // The index is the rule-entry seq looked up by the formula's base id, which requires
            // formulabaseMap to have Long keys.
            calversion.set("index", formulabaseMap.get(formulaHis.get("boid")));
            calversion.set("datatype", "1");
            try {
                calversion.set("showname", formulaHis.get("name") + " " + SWCDateTimeUtils.format(SWCDateTimeUtils.parseDate(formulaHis.get("bsed").toString()), "yyyyMMdd"));
            } catch (ParseException e) {
                logger.error("createCalVersion_ParseException", e);
                throw new KDBizException(e, new ErrorCode("", e.getMessage()), new Object[0]);
            }
            calversion.set("salaryitemname", formulaHis.get("salaryitem.name"));
            calversion.set("creator", userId);
            calversion.set("modifier", userId);
            calversion.set("createtime", now);
            calversion.set("modifytime", now);
            calVersions.add(calversion);
        }
    }

    /**
     * Creates the single tax-scheme row at index 0; the map's bsed is already a yyyyMMdd string
     * and the id a decimal string.
     */
    private static void createTaxItemSchVersion(MainEntityType type, String calversionno, Map<String, String> taxItemSchMap, List<DynamicObject> calVersions, Long calRuleHisVid) {
        DynamicObject newVersion = (DynamicObject) type.createInstance();
        newVersion.set("calversionno", calversionno);
        newVersion.set("calrulev", calRuleHisVid);
        newVersion.set("index", Integer.valueOf(0));
        newVersion.set("datatype", "0");
        newVersion.set("showname", taxItemSchMap.get("name") + " " + taxItemSchMap.get("bsed"));
        newVersion.set("taxprojschemev", Long.valueOf(taxItemSchMap.get("id")));
        newVersion.set("creator", RequestContext.get().getCurrUserId());
        newVersion.set("modifier", RequestContext.get().getCurrUserId());
        newVersion.set("createtime", new Date());
        newVersion.set("modifytime", new Date());
        calVersions.add(newVersion);
    }

    /**
     * Assembles everything a version needs: formula base ids with their rule order, the latest
     * formula versions overlapping the period, the latest grade versions by unique code, the
     * formula-to-grade links and the tax scheme.
     */
    public Map<String, Object> getCalFormulaGradeVInfo(Long calRuleVid, String calType, String startDate, String endDate, String taxItemSchemeVid) {
        logger.info("getCalFormulaGradeVInfo_param:calRuleVid:{},calType:{},startDate:{},endDate:{},taxItemSchemeVid:{}", new Object[]{calRuleVid, calType, startDate, endDate, taxItemSchemeVid});
        Map<String, Object> dataMap = new HashMap<>(4);
        // 获取计算方案版本中计算公式的boid
        Map<Long, Integer> formulabaseMap = assembleFormulaBaseIdList(calRuleVid);
        List<Long> formulabaseIdList = formulabaseMap.keySet().stream().collect(Collectors.toList());
        //公式版本信息
        Map<String, Object> formulaMap = assembleFormulaVidList(formulabaseIdList, startDate, endDate);
        //唯一编码
        List<String> gradeUnicodeList = (List<String>) formulaMap.get("dataGradeMap");
        //公式
        List<Map<String, Object>> formulaDataList = (List<Map<String, Object>>) formulaMap.get("formulaDataList");

        Map<String, Map<String, Object>> dataGradeVMap = new HashMap<>(16);
        Map<Long, List<Long>> formulaVidAndGradeVidMap = new HashMap<>(16);
        // With no grade codes, dataGradeVMap and formulaVidAndGradeVidMap stay empty, so no
        // formula receives an entry in the link map.
        if (gradeUnicodeList.size() > 0) {
            try {
                // 查询取数分级的版本数据
                dataGradeVMap = getGradeVidMap(gradeUnicodeList, SWCDateTimeUtils.parseDate(startDate), SWCDateTimeUtils.parseDate(endDate));
            } catch (ParseException e) {
                logger.error("assembleGradeVidList_error");
                throw new KDBizException(e, new ErrorCode("", e.getMessage()), new Object[0]);
            }
            //维护计算公式与取数分级的关联关系
            for (Map<String, Object> formulaMapTemp : formulaDataList) {
                // dependondatagrade is a comma list of grade unique codes, e.g. "G1,G2"; each code
                // resolved in dataGradeVMap adds that grade's version id, and codes with no valid
                // version in the period are skipped.
                String gradeunicode = formulaMapTemp.get("dependondatagrade") + "";
                List<Long> gradevidList = new ArrayList<>(10);
                if (!SWCStringUtils.isEmpty(gradeunicode)) {
                    List<String> split = Arrays.asList(gradeunicode.split(","));
                    for (String singleunicode : split) {
                        Map<String, Object> map = (Map<String, Object>) dataGradeVMap.get(singleunicode);
                        if (map != null && map.size() > 0) {
                            gradevidList.add(Long.valueOf(Long.parseLong(map.get("id").toString())));
                        }
                    }
                }
                // A formula whose codes all fail to resolve still gets an entry, with an empty
                // list.
                formulaVidAndGradeVidMap.put(Long.parseLong(formulaMapTemp.get("id").toString()), gradevidList);
            }
        }

        dataMap.put("formulabaseMap", formulabaseMap);
        dataMap.put("formulaMap", formulaMap);
        dataMap.put("calRuleHisVid", calRuleVid);
        dataMap.put("dataGradeVMap", dataGradeVMap);
        dataMap.put("formulaVidAndGradeVidMap", formulaVidAndGradeVidMap);
        dataMap.put("taxItemSchVMap", getTaxItemSchemeVersionDataMap(taxItemSchemeVid));

        return dataMap;
    }

    /**
     * Turns the formula versions into plain maps keyed by field name and also collects every
     * dependency code, repeats included, for the later grade-version query.
     */
    private Map<String, Object> assembleFormulaVidList(List<Long> formulaBoIdList, String startDate, String endDate) {
        Map<String, Object> map = new HashMap<>(3);
        List<Long> formulaVidList = new ArrayList<>(10);
        List<String> dataGradeList = new ArrayList<>(10);
        List<DynamicObject> formulaVData = new ArrayList<>(10);
        try {
            // 查找公式有效期内版本的公式数据
            formulaVData = getFormulaGradeData(SWCDateTimeUtils.parseDate(startDate), SWCDateTimeUtils.parseDate(endDate), formulaBoIdList);
        } catch (ParseException e) {
            logger.error("assembleFormulaVidList_error", e);
            throw new KDBizException(e, new ErrorCode("", e.getMessage()), new Object[0]);
        }
        List<Map<String, Object>> formulaVDataList = new ArrayList<>(formulaVData.size());
        for (DynamicObject obj : formulaVData) {
            Map<String, Object> single = new HashMap<>(16);
            single.put("id", Long.valueOf(obj.getLong("id")));
            single.put("originalexp", obj.getString("originalexp"));
            single.put("boid", Long.valueOf(obj.getLong("boid")));
            single.put("name", obj.getString("name"));
            single.put("number", obj.getString("number"));
            single.put("salaryitem.name", obj.getString("salaryitem.name"));
            single.put("dependondatagrade", obj.getString("dependondatagrade"));
            single.put("bsed", obj.getDate("bsed"));
            formulaVDataList.add(single);
            formulaVidList.add(Long.valueOf(obj.getLong("id")));
            //如果取数分级为空,略过处理
            String dependondatagrade = obj.getString("dependondatagrade");
            if (SWCStringUtils.isNotEmpty(dependondatagrade)) {
                List<String> split = Arrays.asList(dependondatagrade.split(","));
                dataGradeList.addAll(split);
            }
        }
        map.put("formulaVidList", formulaVidList);
        map.put("dataGradeMap", dataGradeList);
        map.put("formulaDataList", formulaVDataList);
        return map;
    }

    /**
     * Keeps versions whose validity overlaps the period, i.e. bsed on or before endDate and bsled
     * on or after startDate, with datastatus "0", "1" or "2".
     */
    public static List<DynamicObject> getFormulaGradeData(Date startDate, Date endDate, List<Long> formulaBoIdList) {
        List<DynamicObject> formulaData = new ArrayList<>(10);
        SWCDataServiceHelper formulaHelper = new SWCDataServiceHelper("hsas_formula");
        QFilter filter = new QFilter("boid", "in", formulaBoIdList);
        filter.and("bsed", "<=", endDate);
        filter.and("bsled", ">=", startDate);
        filter.and("datastatus", "in", Arrays.asList(new String[]{"0", "1", "2"}));
        BaseDataHisHelper.addHisVerFilter(filter);
        String fields = "id,originalexp,boid,name,number,salaryitem.name,dependondatagrade,bsed";
        DynamicObject[] formulaCollection = formulaHelper.query(fields, new QFilter[]{filter}, "bsed desc");

        //按照版本生效日期倒序排序，number第一次出现的版本即生效日期最新的版本，其他忽略
        Set<String> formulaNumberSet = new HashSet<>(16);
        for (DynamicObject obj : formulaCollection) {
            // 公式number重复时只取生效日期最新的版本
            if (formulaNumberSet.add(obj.getString("number"))) {
                formulaData.add(obj);
            }
        }
        return formulaData;
    }

    /**
     * 解析计算方案的计算公式
     * @param calRuleHisVid 计算方案的id
     * @return key为公式基础数据id，value为seq
     */
    private Map<Long, Integer> assembleFormulaBaseIdList(Long calRuleHisVid) {
        // Rule entries without a formula (id 0) are skipped; because rows arrive ordered by seq
        // ascending, a formula listed twice keeps its highest seq.
        Map<Long, Integer> formulaBaseMap = new HashMap<>(16);
        DynamicObjectCollection calRuleHisData = getCalRuleFormula(calRuleHisVid);
        for (DynamicObject entry : calRuleHisData) {
            if (entry.getLong("calruleitementry.formula.id") != 0L) {
                formulaBaseMap.put(Long.valueOf(entry.getLong("calruleitementry.formula.id")), Integer.valueOf(entry.getInt("calruleitementry.seq")));
            }
        }
        return formulaBaseMap;
    }

    /**
     * Returns one row per calculation-rule item entry of the given rule version, ordered by seq.
     */
    public static DynamicObjectCollection getCalRuleFormula(long calRuleHisVid) {
        QFilter qFilter = new QFilter("id", "=", Long.valueOf(calRuleHisVid));
        SWCDataServiceHelper calRuleHisHelper = new SWCDataServiceHelper("hsas_calrule");
        String fields = "calruleitementry.formula.id,calruleitementry.seq";
        DynamicObjectCollection calRuleHisData = calRuleHisHelper.queryOriginalCollection(fields, new QFilter[]{qFilter}, "calruleitementry.seq asc");
        return calRuleHisData;
    }

    /**
     * Rows are ordered by unique code and then newest bsed first, so the first row for each code
     * is the latest version overlapping the period; an empty result returns an empty map.
     */
    public static Map<String, Map<String, Object>> getGradeVidMap(List<String> gradeUniqueCodeList, Date startDate, Date endDate) {
        Map<String, Map<String, Object>> gradeVidMap = new HashMap<>(16);
        SWCDataServiceHelper dmHelper = new SWCDataServiceHelper("hsas_datagrade");
        QFilter hisFilter = new QFilter("uniquecode", "in", gradeUniqueCodeList);
        hisFilter.and("bsed", "<=", endDate);
        hisFilter.and("bsled", ">=", startDate);
        hisFilter.and("datastatus", "in", SWCHisBaseConstants.getValidStatus());
        BaseDataHisHelper.addHisVerFilter(hisFilter);
        String hisOrderBy = "uniquecode asc,bsed desc";
        DynamicObjectCollection versionData = dmHelper.queryOriginalCollection("id,uniquecode,number,name,bsed", new QFilter[]{hisFilter}, hisOrderBy);
        if (versionData == null || versionData.size() == 0) {
            return gradeVidMap;
        }
        Set<String> uniquecodeSet = new HashSet<>(16);
        for (DynamicObject obj : versionData) {
            String uniquecode = obj.getString("uniquecode");
            if (uniquecodeSet.add(uniquecode)) {
                Map<String, Object> single = new HashMap<>(5);
                single.put("id", Long.valueOf(obj.getLong("id")));
                single.put("uniquecode", obj.getString("uniquecode"));
                single.put("number", obj.getString("number"));
                single.put("name", obj.getString("name"));
                single.put("bsed", obj.getDate("bsed"));
                gradeVidMap.put(uniquecode, single);
            }
        }
        return gradeVidMap;
    }

    public Map<String, String> getTaxItemSchemeVersionDataMap(String taxItemSchemeVid) {
        Map<String, String> taxItemSchMap = new HashMap<>(16);
        // No scheme, given as null or "0", yields an empty map, which makes createCalVersion skip
        // the tax row.
        if (taxItemSchemeVid == null || "0".equals(taxItemSchemeVid)) {
            return taxItemSchMap;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_taxprojscheme");
        DynamicObject taxItem = helper.queryOne("id,name,bsed", Long.valueOf(taxItemSchemeVid));
        taxItemSchMap.put("id", taxItemSchemeVid);
        taxItemSchMap.put("name", taxItem.getString("name"));
        taxItemSchMap.put("bsed", SWCDateTimeUtils.format(taxItem.getDate("bsed"), "yyyyMMdd"));
        return taxItemSchMap;
    }

    /**
     * Builds the failure entry that doRetroCal adds to responseList: success false, the message,
     * the task id, and null record and data.
     */
    private void assembleErrorResponse(List<Map<String, Object>> responseList, Long taskId, String msg) {
        Map<String, Object> response = new HashMap<>(16);
        response.put("success", Boolean.valueOf(false));
        response.put("message", msg);
        response.put("calTaskId", taskId);
        response.put("calRecordId", null);
        response.put("data", null);
        responseList.add(response);
    }


    /**
     * 构建计算任务实体
     */
    private CalPayRollTask buildCalPayRollTaskObj(DynamicObject calTaskData) {
        CalPayRollTask calPayRollTask = new CalPayRollTask();
        calPayRollTask.setCalPayRollTaskId(calTaskData.getLong("id"));
        calPayRollTask.setNumber(calTaskData.getString("number"));
        calPayRollTask.setName(calTaskData.getString("name"));
        calPayRollTask.setCountryId(calTaskData.getLong("country.id"));
        calPayRollTask.setOpenTaxCal(calTaskData.getString("calrulev.opentaxcal"));
        calPayRollTask.setCalversionNo(calTaskData.getString("calversionno"));
        String calType = "cal";
        Map<String, String> operationParam = new HashMap<>(16);
        operationParam.put("enddate", SWCDateTimeUtils.format(calTaskData.getDate("enddate"), "yyyy-MM-dd"));
        operationParam.put("startdate", SWCDateTimeUtils.format(calTaskData.getDate("startdate"), "yyyy-MM-dd"));
        operationParam.put("calType", calType);
        DynamicObject calRuleHisObj = calTaskData.getDynamicObject("calrulev");
        operationParam.put("calRuleHisId", String.valueOf(calRuleHisObj.getLong("id")));
        long taxItemSchemeVid = calTaskData.getLong("taxitemschemev.id");
        if (taxItemSchemeVid != 0L) {
            operationParam.put("TAXITEMSCHEMEVID", String.valueOf(taxItemSchemeVid));
        }
        SWCDataServiceHelper calRuleHisHelper = new SWCDataServiceHelper("hsas_calrule");
        QFilter qFilter = new QFilter("id", "=", calRuleHisObj.getLong("id"));
        // The query returns one row per rule item entry, so salaryItemCount is the number of item
        // entries in the rule version, not the number of distinct salary items.
        DynamicObjectCollection calRuleData = calRuleHisHelper.queryOriginalCollection("id,name,calruleitementry.id", new QFilter[]{qFilter});
        operationParam.put("salaryItemCount", String.valueOf(calRuleData.size()));
        calPayRollTask.setOperationParam(operationParam);
        return calPayRollTask;
    }
}
