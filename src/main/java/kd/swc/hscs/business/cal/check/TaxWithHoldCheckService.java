/*
 * Checks whether persons in a salary calculation have income-tax withholding declaration records
 * for the task's tax period, and then either drops the persons whose record is declared or
 * regenerates withholding data for them. Each public method collects employee and tax-unit ids and
 * calls getTaxWithHoldData, which groups the matching records under an "employee_taxunit_period"
 * key. Each person is then judged against the list of records under their own key. Regeneration
 * registers progress in an app cache under a distributed lock and runs the batch generator in a
 * new transaction. Afterwards it merges the results into the progress entry and writes a
 * record-detail row. calRecordId scopes every lock, every cache key and every log line.
 */
package kd.swc.hscs.business.cal.check;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hcdm.common.Pair;
import kd.swc.hsbp.business.cntax.taxdeclare.helper.TaxDeclareHelper;
import kd.swc.hsbp.business.cntax.taxwithhold.GenTaxWithholdDclService;
import kd.swc.hsbp.business.cntax.utils.TaxDeclareUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.taxdeclare.entity.TaxDeclareGenProgressInfo;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalStatusEnum;
import kd.swc.hsbp.common.enums.FailureTypeEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.SWCOperationResult;
import kd.swc.hscs.business.cal.rollback.helper.TaxPushHelper;

public class TaxWithHoldCheckService {

    private static final Log LOGGER = LogFactory.getLog(TaxWithHoldCheckService.class);

    /**
     * Id of the calculation run: it tags each log line, keys the lock and cache that hold the
     * progress uuid, and keys the cache read for tax categories.
     */
    private Long calRecordId;

    public TaxWithHoldCheckService(Long calRecordId) {
        this.calRecordId = calRecordId;
    }

    /**
     * 在所有的人员重新计算开始前，校验这些人员是否有个税扣缴已申报的数据。
     *
     * @param allCalPersonArr
     *            所有参与计算的人
     * @param calTask
     *            计算任务dyn
     * @param taxWithHoldRelMap
     *            key=核算人员id value=个税扣缴id集合
     * @param calDetailList
     *            需要记录的不能算的人员
     * @return 可以计算的人员
     */
    public DynamicObject[] checkTaxWithHoldDataStatus(DynamicObject[] allCalPersonArr, DynamicObject calTask, Map<Long, Set<Long>> taxWithHoldRelMap, DynamicObjectCollection calDetailList) {
        // Runs before a rollback: each person is kept unless a record for the same employee, tax
        // unit and period is declared. Each blocked person becomes one failed calculation-detail
        // row in calDetailList. For each kept person, the ids of records tied to them go into
        // taxWithHoldRelMap.
        LOGGER.info("checkTaxWithHoldDataStatus start,calRecordId = {}", this.calRecordId);
        // The period is the task's tax start date formatted as yyyyMM, the text compared with
        // belongperiod. It is read before the empty check, so calTask is used even when the array
        // is empty.
        String belongPeriod = SWCDateTimeUtils.format(calTask.getDate("taxstartdate"), "yyyyMM");

        // 档案id集合、税务组织id集合
        if (allCalPersonArr == null || allCalPersonArr.length == 0) {
            return allCalPersonArr;
        }
        // The two id sets are independent, so the query can match any employee with any listed tax
        // unit; the composite key lookup below narrows this to exact pairs.
        Set<Long> employeeIdSet = new HashSet<>(allCalPersonArr.length);
        Set<Long> taxUnitIdSet = new HashSet<>(allCalPersonArr.length);
        for (DynamicObject obj : allCalPersonArr) {
            employeeIdSet.add(obj.getLong("employee.id"));
            taxUnitIdSet.add(obj.getLong("taxunit.id"));
        }
        Map<String, List<DynamicObject>> taxWithHoldMap = getTaxWithHoldData(employeeIdSet, taxUnitIdSet, belongPeriod);
        // If no record exists in the period, every person passes and taxWithHoldRelMap is left
        // unchanged.
        if (taxWithHoldMap.isEmpty()) {
            return allCalPersonArr;
        }

        String errorMsg = ResManager.loadKDString("核算人员的个税扣缴申报状态为“已申报”，不可再进行薪资计算回滚。", "TaxWithHoldCheckService_0", "swc-hscs-business");
        MainEntityType type = EntityMetadataCache.getDataEntityType("hsas_caldetail");
        List<DynamicObject> checkPassList = new ArrayList<>(allCalPersonArr.length);
        String mapKey = null;
        List<DynamicObject> tempList = null;
        boolean checkPass = true;
        Set<Long> taxWithHoldIdSet = null;
        for (DynamicObject obj : allCalPersonArr) {
            // The key must be built exactly as in getTaxWithHoldData; for example, employee 101,
            // tax unit 7 and period P give "101_7_P".
            mapKey = obj.getLong("employee.id") + "_" + obj.getLong("taxunit.id") + "_" + belongPeriod;
            tempList = taxWithHoldMap.get(mapKey);
            if (tempList == null || tempList.isEmpty()) {
                checkPassList.add(obj);
                continue;
            }
            // The flag is declared outside the loop, so it must be reset for each person.
            checkPass = true;
            taxWithHoldIdSet = new HashSet<>(tempList.size());
            for (DynamicObject taxWithHoldObj : tempList) {
                // The message calls a dclstatus of "1" declared. One such record fails the person
                // and adds one failed detail row. The break ends the scan, and any ids already
                // collected for that person are dropped with the person.
                if ("1".equals(taxWithHoldObj.getString("dclstatus"))) {
                    checkPass = false;
                    calDetailList.add(
                            TaxPushHelper.createCalDetail(type, obj, errorMsg, this.calRecordId, FailureTypeEnum.CHECK_FAIL.getCode(), CalStatusEnum.FAIL.getCode()));
                    break;

                }
                // Only records whose calperson is this exact calculation person are linked. Other
                // records under the same key still take part in the declared check above.
                if (taxWithHoldObj.getLong("calperson.id") == obj.getLong("id")) {
                    taxWithHoldIdSet.add(taxWithHoldObj.getLong("id"));
                }
            }
            if (checkPass) {
                checkPassList.add(obj);
                // A person who has records, but none tied to them, gets no map entry rather than
                // an empty set.
                if (!taxWithHoldIdSet.isEmpty()) {
                    taxWithHoldRelMap.put(obj.getLong("id"), taxWithHoldIdSet);
                }
            }
        }
        // Returns a new array that keeps the input order and holds only the persons who passed.
        DynamicObject[] newCalPersonArray = new DynamicObject[checkPassList.size()];
        checkPassList.toArray(newCalPersonArray);
        LOGGER.info("checkTaxWithHoldDataStatus end,calRecordId = {}", this.calRecordId);
        return newCalPersonArray;
    }

    /**
     * 查询个税扣缴数据
     */
    private Map<String, List<DynamicObject>> getTaxWithHoldData(Set<Long> employeeIdSet, Set<Long> taxUnitIdSet, String belongPeriod) {
        // Reads hsas_taxwithholddcl for the given employees, tax units and period, and groups rows
        // by "employee_taxunit_period". Several records can share one key, so each value is a
        // list.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxwithholddcl");
        QFilter filter = new QFilter("employee", "in", employeeIdSet);
        filter.and("taxunit", "in", taxUnitIdSet);
        filter.and("belongperiod", "=", belongPeriod);
        String fields = "id,employee.id,taxunit.id,belongperiod,dclstatus,calperson.id";
        DynamicObjectCollection taxDataList = helper.queryOriginalCollection(fields, new QFilter[]{filter});
        Map<String, List<DynamicObject>> taxWithHoldMap = new HashMap<>(16);
        List<DynamicObject> tempList = null;
        String mapKey = null;
        for (DynamicObject obj : taxDataList) {
            mapKey = obj.getLong("employee.id") + "_" + obj.getLong("taxunit.id") + "_" + obj.getString("belongperiod");
            // computeIfAbsent creates the list the first time a key appears, so later rows with
            // that key are appended to it.
            tempList = taxWithHoldMap.computeIfAbsent(mapKey, k -> new ArrayList<>());
            tempList.add(obj);
        }
        return taxWithHoldMap;
    }

    /**
     * 重算时需要做的校验
     *
     * @param calPersonMap
     *            参与计算的人员列表
     * @param calTask
     *            计薪任务
     * @param errorMap
     *            地址参数，不能计算的人员及错误信息
     * @param needTipsIdList
     *            地址参数，计算时需要提示的人员
     */
    public void checkTaxWithHoldDataStatusForCal(Map<Long, DynamicObject> calPersonMap, DynamicObject calTask, Map<Long, String> errorMap, List<Long> needTipsIdList) {
        // Same check before a recalculation, but calPersonMap is edited in place. A person with a
        // declared record is removed and gets the message in errorMap. A person whose records are
        // all undeclared stays in the map and is added to needTipsIdList. A person with no record
        // is left untouched.
        LOGGER.info("checkTaxWithHoldDataStatusForCal start,calRecordId = {}", this.calRecordId);
        // An empty map returns at once, before calTask is read.
        if (calPersonMap.isEmpty()) {
            return;
        }
        String belongPeriod = SWCDateTimeUtils.format(calTask.getDate("taxstartdate"), "yyyyMM");

        Set<Long> employeeIdSet = new HashSet<>(calPersonMap.size());
        Set<Long> taxUnitIdSet = new HashSet<>(calPersonMap.size());
        for (DynamicObject obj : calPersonMap.values()) {
            employeeIdSet.add(obj.getLong("employee.id"));
            taxUnitIdSet.add(obj.getLong("taxunit.id"));
        }
        Map<String, List<DynamicObject>> taxWithHoldMap = getTaxWithHoldData(employeeIdSet, taxUnitIdSet, belongPeriod);
        if (taxWithHoldMap.isEmpty()) {
            return;
        }
        String errorMsg = ResManager.loadKDString("核算人员的个税扣缴申报状态为“已申报”，不可再进行薪资计算。", "TaxWithHoldCheckService_1", "swc-hscs-business");
        String mapKey = null;
        List<DynamicObject> tempList = null;
        boolean checkPass = true;
        // Entries are removed through the iterator instead of the map, which avoids a
        // ConcurrentModificationException during the walk.
        Iterator<Map.Entry<Long, DynamicObject>> iterator = calPersonMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, DynamicObject> next = iterator.next();
            DynamicObject obj = next.getValue();
            mapKey = obj.getLong("employee.id") + "_" + obj.getLong("taxunit.id") + "_" + belongPeriod;
            tempList = taxWithHoldMap.get(mapKey);
            if (tempList == null || tempList.isEmpty()) {
                continue;
            }
            checkPass = true;
            // Unlike the rollback check, the calperson link is not examined here: any declared
            // record for the employee, unit and period blocks the person.
            for (DynamicObject taxWithHoldObj : tempList) {
                if ("1".equals(taxWithHoldObj.getString("dclstatus"))) {
                    checkPass = false;
                    errorMap.put(obj.getLong("id"), errorMsg);
                    break;
                }
            }
            if (checkPass) {
                needTipsIdList.add(obj.getLong("id"));
            } else {
                iterator.remove();
            }
        }
        LOGGER.info("checkTaxWithHoldDataStatusForCal end,calRecordId = {}", this.calRecordId);
    }

    /**
     * Regenerates withholding data only for persons who already have a record in the task's
     * period, whether declared or not. If no person has one, it returns before any progress, lock
     * or transaction work.
     */
    public void regenTaxWithHoldData(DynamicObject calTask, List<DynamicObject> calPersonList) {
        LOGGER.info("regenTaxWithHoldData start,calRecordId = {}", this.calRecordId);
        String belongPeriod = SWCDateTimeUtils.format(calTask.getDate("taxstartdate"), "yyyyMM");

        Set<Long> employeeIdSet = new HashSet<>(calPersonList.size());
        Set<Long> taxUnitIdSet = new HashSet<>(calPersonList.size());
        for (DynamicObject obj : calPersonList) {
            employeeIdSet.add(obj.getLong("employee.id"));
            taxUnitIdSet.add(obj.getLong("taxunit.id"));
        }
        Map<String, List<DynamicObject>> taxWithHoldMap = getTaxWithHoldData(employeeIdSet, taxUnitIdSet, belongPeriod);
        List<DynamicObject> needRegenTaxWithHoldList = new ArrayList<>(calPersonList.size());
        String mapKey = null;
        for (DynamicObject obj : calPersonList) {
            mapKey = obj.getLong("employee.id") + "_" + obj.getLong("taxunit.id") + "_" + belongPeriod;
            // containsKey is enough here, because a key exists only when at least one row was
            // found for it.
            if (taxWithHoldMap.containsKey(mapKey)) {
                needRegenTaxWithHoldList.add(obj);
            }
        }
        if (needRegenTaxWithHoldList.isEmpty()) {
            LOGGER.info("not need batchGenTaxWithholdData");
            return;
        }
        long calTaskId = calTask.getLong("id");
        // Progress is registered first because the returned detail id is passed to the generator,
        // and the uuid later locates the same progress entry.
        Pair<String, Long> detailPair = buildProgressDataAndReturnUuid(this.calRecordId, calTaskId, needRegenTaxWithHoldList);
        Set<Long> taxCategoryIdSet = getCategeryDataFromCache(calTask.getLong("calrulev.id"));
        GenTaxWithholdDclService genTaxWithholdDclService = new GenTaxWithholdDclService();
        Map<String, SWCOperationResult> resultMap = new HashMap<>(2);
        // Generation runs in a new transaction; close in finally ends it on both success and
        // failure.
        TXHandle txHandle = TX.requiresNew();
        try {
            resultMap = genTaxWithholdDclService.batchGenTaxWithholdData(needRegenTaxWithHoldList, taxCategoryIdSet, calTask, detailPair.getValue());
        } catch (Exception exp) {
            LOGGER.error("GenTaxWithholdDclService.batchGenTaxWithholdData error", exp);
            // On failure the transaction is marked for rollback and every person is reported as
            // failed with the exception message under "genTaxPersonRecord". For example, 5 persons
            // give total 5, success 0 and five fail entries, so progress is still updated below.
            txHandle.markRollback();
            Map<Long, String> failMap = new HashMap<>(needRegenTaxWithHoldList.size());
            for (DynamicObject calPerson : needRegenTaxWithHoldList) {
                failMap.put(calPerson.getLong("id"), exp.getMessage());
            }
            resultMap.put("genTaxPersonRecord", new SWCOperationResult(needRegenTaxWithHoldList.size(), 0, failMap));
        } finally {
            txHandle.close();
        }
        // Runs after the transaction is closed, so the outcome is recorded even when generation
        // threw.
        updateGenTaxWithProgress(detailPair, calTaskId, resultMap);
        LOGGER.info("regenTaxWithHoldData end,calRecordId = {}", this.calRecordId);
    }

    /**
     * 更新进度
     */
    private void updateGenTaxWithProgress(Pair<String, Long> detailPair, Long calTaskId, Map<String, SWCOperationResult> resultMap) {
        // The lock is keyed by the progress uuid, so updates to one progress entry run one at a
        // time.
        String lockKey = "swc_gentaxwithprogress_" + detailPair.getKey();
        try (DLock lock = DLock.create(lockKey)) {
            LOGGER.info("updateGenTaxWithProgress start try lock...");

            // If the lock is not obtained within 30000 ms, the update is only logged. Any
            // exception is logged and swallowed, so progress errors never reach
            // regenTaxWithHoldData.
            if (lock.tryLock(30000L)) {
                LOGGER.info("updateGenTaxWithProgress get locked...");

                // The results are first merged into the cached progress, and the entry is then
                // read back, so the totals written below include this batch.
                TaxDeclareHelper.setProgressToCache(calTaskId, resultMap, detailPair.getKey());

                ISWCAppCache progressCache = SWCAppCache.get("hsas");
                TaxDeclareGenProgressInfo progress = (TaxDeclareGenProgressInfo) progressCache.get(
                        TaxDeclareHelper.getTaxDeclareProgresKey(calTaskId, "cache_gentaxpersonrecord_key_%s", detailPair.getKey()),
                        TaxDeclareGenProgressInfo.class);

                LOGGER.info("updateGenTaxWithProgress,total:{},success:{},fail:{}", progress.getTotal(), progress.getSuccess(), progress.getFail());
                // Writes the record-detail row under the detail id from registration, with the
                // current user, the cached totals and the type value "2".
                TaxDeclareUtils.genTaxRecordDetail(detailPair.getValue(), calTaskId, new Date(), RequestContext.get().getCurrUserId(), progress.getTotal(), progress.getSuccess(),
                        progress.getFail(), "2");
            } else {
                LOGGER.error("updateGenTaxWithProgress tryLock fail..");
            }
        } catch (Exception ex) {
            LOGGER.error("updateGenTaxWithProgress error.", ex);
        }
    }

    /**
     * 构建进度信息，返回uuid和明细id
     */
    private Pair<String, Long> buildProgressDataAndReturnUuid(Long calRecordId, Long calTaskId, List<DynamicObject> needRegenTaxWithHoldList) {
        // The lock key is per calculation record, so every batch of the same run shares one uuid
        // and one progress entry.
        String lockKey = "swc_hscs_genTaxWithHold_" + calRecordId;
        Pair<String, Long> detailPair = null;
        try (DLock lock = DLock.create(lockKey)) {
            LOGGER.info("start try lock...");
            if (lock.tryLock(30000L)) {
                LOGGER.info(" get locked...");
                detailPair = genProgressInfoData(calTaskId, needRegenTaxWithHoldList, lockKey);
            } else {
                detailPair = genProgressInfoData(calTaskId, needRegenTaxWithHoldList, lockKey);
            }
            return detailPair;
        } catch (Exception ex) {
            LOGGER.error("buildProgressDataAndReturnUuid error.", ex);
            // Any failure is rethrown as a KDBizException carrying the original message; this
            // stops regenTaxWithHoldData before generation starts.
            throw new KDBizException(ex, new ErrorCode("", ex.getMessage()), new Object[0]);
        }
    }

    /**
     * 生成进度信息
     */
    private Pair<String, Long> genProgressInfoData(Long calTaskId, List<DynamicObject> needRegenTaxWithHoldList, String lockKey) {
        // The uuid lives in an app cache named after the lock key: the first batch of a run
        // creates it and later batches reuse it.
        ISWCAppCache appCache = SWCAppCache.get(lockKey);
        String uuId = (String) appCache.get("uuId", String.class);
        if (SWCStringUtils.isEmpty(uuId)) {
            uuId = UUID.randomUUID().toString().replace("-", "");
        }
        appCache.put("uuId", uuId);
        ISWCAppCache progressCache = SWCAppCache.get("hsas");
        TaxDeclareGenProgressInfo progress = (TaxDeclareGenProgressInfo) progressCache
                .get(TaxDeclareHelper.getTaxDeclareProgresKey(calTaskId, "cache_gentaxpersonrecord_key_%s", uuId), TaxDeclareGenProgressInfo.class);
        Long detailId = null;
        // On the first batch, a new progress entry gets this batch's size as total, status 0 and a
        // fresh detail id. Later batches add to the total and keep the same detail id; for
        // example, batches of 3 and 4 give total 7 under one detail id.
        if (progress == null) {
            progress = new TaxDeclareGenProgressInfo();
            progress.setTotal(needRegenTaxWithHoldList.size());
            progress.setStartDate(new Date());
            progress.setStatus(0);
            detailId = DB.genLongId("hsas_taxrecorddetail");
            progress.setRecordDetailId(detailId);
        } else {
            progress.setTotal(needRegenTaxWithHoldList.size() + progress.getTotal());
            detailId = progress.getRecordDetailId();
        }
        // The entry is written back in both cases, so the next batch sees the running total.
        progressCache.put(TaxDeclareHelper.getTaxDeclareProgresKey(calTaskId, "cache_gentaxpersonrecord_key_%s", uuId), progress);
        return new Pair<>(uuId, detailId);
    }

    /**
     * 从缓存获取计算规则的个税类别id
     */
    private Set<Long> getCategeryDataFromCache(long calRuleVid) {
        // Tries the list cached for this run and rule version. On a miss it loads the ids from the
        // rule, and in both cases it returns a new set built from the list.
        String cacheKey = "SWC_HSCS_SALARYCAL_" + calRecordId;
        ISWCAppCache appCache = SWCAppCache.get(cacheKey);
        String subKey = "CALRULE_CATEGERY_" + calRuleVid;
        List<Long> categeryIdList = (List<Long>) appCache.get(subKey, List.class);
        if (categeryIdList == null) {
            categeryIdList = getCatageryData(calRuleVid);
        }
        return new HashSet<>(categeryIdList);
    }

    /**
     * Loads the rule and collects the tax-category ids of its salary items. Items without a
     * category are skipped, and the contains check keeps each id once in first-seen order. A
     * missing rule yields an empty list, so generation receives an empty category set.
     */
    private List<Long> getCatageryData(long calRuleVid) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrule");
        DynamicObject calRule = helper.loadSingle(calRuleVid);
        if (calRule == null) {
            LOGGER.info("calRule is null");
            return new ArrayList<>(0);
        }
        DynamicObjectCollection itemEntryEntities = calRule.getDynamicObjectCollection("calruleitementry");
        List<Long> catageryIdList = new ArrayList<>(itemEntryEntities.size());
        DynamicObject tempObj = null;
        for (DynamicObject taxCatDyn : itemEntryEntities) {
            tempObj = taxCatDyn.getDynamicObject("salaryitem.taxcategory");
            if (tempObj != null && !catageryIdList.contains(tempObj.getLong("id"))) {
                catageryIdList.add(tempObj.getLong("id"));
            }
        }
        return catageryIdList;
    }
}
