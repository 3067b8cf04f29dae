/*
 * Detects which calculation persons of a payroll task need refreshing by rebuilding each person
 * from its salary file version and comparing selected fields with the stored hsas_calperson
 * record. execute splits the input ids into pages of 500 and runs each page on a shared thread
 * pool. Each page's worker merges its result into a progress record in the app cache through
 * setProgressToCache. When every page counts down a latch within 30 minutes, the task's exception
 * data is saved. Outside the "add" type, this phase moves progress from 50 to 100.
 */
package kd.swc.hscs.business.schedule;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.param.CustomParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.refreshperson.entity.CalPersonRefreshProgressInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.addperson.helper.AddCalPersonHelper;
import kd.swc.hscs.business.addperson.service.CalAddPersonService;
import kd.swc.hscs.business.addperson.service.CalTaskExcService;
import kd.swc.hscs.business.addperson.service.ProrationGenerateService;

import org.jetbrains.annotations.NotNull;

public class GetRefreshListTask {

    public final Log log = LogFactory.getLog(GetRefreshListTask.class);

    // 默认批量大小
    public static final int DEFAULT_SIZE = 500;

    // 线程数
    private static final int THREAD_COUNT = 5;

    // 字段名列表
    private static List<String> propList = new ArrayList<>(10);

    /**
     * Query field list for old persons: the same paths as propList plus salaryfile.id, which is
     * selected but never compared.
     */
    private static String selectProp;
    static {
        propList.add("empnumber");
        propList.add("name");
        propList.add("filenumber");
        propList.add("org.id");
        propList.add("salaryfilev.id");
        propList.add("belongperiod");
        propList.add("calperiod.id");
        propList.add("employeev.id");
        propList.add("adminorg.id");
        propList.add("empgroup.id");
        propList.add("empposorgrelsndet.id");
        propList.add("empentrelsndet.id");
        propList.add("trialperiodsndet.id");
        propList.add("empjobrelsndet.id");
        propList.add("perserlensndet.id");
        propList.add("terminationinfosndet.id");
        propList.add("assignment.id");
        propList.add("employeetaxcnsndet.id");

        selectProp = "empnumber,name,filenumber,org.id,salaryfile.id,salaryfilev.id,belongperiod,calperiod.id,employeev.id,"
                + "adminorg.id,empgroup.id,empposorgrelsndet.id,empentrelsndet.id,trialperiodsndet.id,empjobrelsndet.id,perserlensndet.id,"
                + "terminationinfosndet.id,assignment.id,employeetaxcnsndet.id";
    }

    /**
     * Expects params refreshType, calTaskId, and sameFileHisIds and sameFileIds paired by index,
     * and a progress record already cached under the task's refresh key, whose start date tags
     * this run.
     */
    public void execute(Map<String, Object> params) throws Exception {
        ISWCAppCache cache = SWCAppCache.get("cachekey_hsas_calperson_refresh");
        String refreshType = (String)params.get("refreshType");
        Long calTaskId = (Long)params.get("calTaskId");

        List<Long> sameFileHisIds = (List<Long>)params.get("sameFileHisIds");
        List<Long> sameFileIds = (List<Long>)params.get("sameFileIds");

        CalTaskExcService calTaskExcService = new CalTaskExcService();

        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");

        DynamicObject taskDy = taskHelper.queryOne(calTaskId);
        QFilter taskFilter = new QFilter("caltask.id", "=", calTaskId);
        CalPersonRefreshProgressInfo calPersonRefreshProgressInfo =
            cache.get(CalPersonHelper.getRefreshPersonProgresKey(calTaskId), CalPersonRefreshProgressInfo.class);
        Date startDate = calPersonRefreshProgressInfo.getStartDate();

        // Resets the update counters before any worker starts, so the merges in setProgressToCache
        // begin from zero.
        calPersonRefreshProgressInfo.setUpdateIds(new HashSet<>(16));
        calPersonRefreshProgressInfo.setUpdateFinish(0);

        // Only types other than "add" run the comparison; "add" finishes at once in the else
        // branch.
        if (!SWCStringUtils.equals(refreshType, "add")) {
            int size = sameFileHisIds.size();
            int pageInt = DEFAULT_SIZE;
            // Ceiling division into pages of 500: 1201 ids give 3 pages, sliced [0,500),
            // [500,1000) and [1000,1201).
            int page = size % pageInt == 0 ? size / pageInt : size / pageInt + 1;
            // One latch count per page; every worker counts down on both the success and failure
            // path, so await returns true only if all pages end in time.
            CountDownLatch countDownLatch = new CountDownLatch(page);

            calPersonRefreshProgressInfo.setUpdateTotal(size);
            // With no ids there are no pages, so setProgressToCache never runs and cannot divide
            // by a zero total; completion is set here instead.
            if (size == 0) {
                calPersonRefreshProgressInfo.setStatus(2);
                calPersonRefreshProgressInfo.setProgress(100);
            }
            // Written before any worker is submitted, so workers read the new total and reset
            // counters.
            cache.put(CalPersonHelper.getRefreshPersonProgresKey(calTaskId), calPersonRefreshProgressInfo);

            Map<Long, String> onHoldBillMap = AddCalPersonHelper.getOnHoldBillMap(calTaskId);
            boolean isPublishSalSlip = PayrollTaskHelper.isPublishPaySlip(taskDy);

            for (int i = 0; i < page; i++) {

                int start = i * pageInt;
                int pageEnd = start + pageInt;
                int end = Math.min(pageEnd, size);

                // Views into the caller's lists; sameFileIds must hold at least as many entries as
                // sameFileHisIds, in the same order.
                List<Long> fileHisIds = sameFileHisIds.subList(start, end);
                List<Long> fileIds = sameFileIds.subList(start, end);

                SWCThreadPoolFactory.getCalpersonQueryThreadPool().execute(() -> {
                    try {
                        CalAddPersonService service = new CalAddPersonService(taskDy, fileHisIds, onHoldBillMap, isPublishSalSlip);

                        // 新计算人员
                        DynamicObjectCollection newCalPersons = service.batchGetCalPerson();

                        // 计算人员字段
                        ArrayList<String> allPropList = new ArrayList<>(propList);

                        // Extension fields are reloaded from the cached system parameter for every
                        // page and added to both the compared list and the query string.
                        List<String> extPropList = getExtFields();
                        // 添加扩展字段
                        allPropList.addAll(extPropList);

                        StringBuilder sb = new StringBuilder(selectProp);
                        if (!extPropList.isEmpty()) { // 扩展字段
                            sb.append(',');
                            sb.append(String.join(",", extPropList));
                        }

                        // 查询原计算人员
                        QFilter idFilter = new QFilter("salaryfile.id", "in", fileIds);
                        // Old persons of this task whose salary file is in the page, sorted by
                        // salaryfile.id descending.
                        DynamicObject[] oldCalPersons =
                            calPersonHelper.query(sb.toString(), new QFilter[] {idFilter, taskFilter}, "salaryfile.id desc");

                        // 需要更新的list
                        Set<Long> updateIdsCache = new HashSet<>(16);
                        // Pairs new and old persons by position j, so both arrays must hold the
                        // same persons in the same order.
                        for (int j = 0; j < newCalPersons.size(); j++) {
                            DynamicObject newCalPerson = newCalPersons.get(j);
                            for (String prop : allPropList) {
                                // The new person is read by the part before the first dot; only
                                // salaryfilev.id and assignment.id are read by the full path.
                                String propPre = prop.split("\\.")[0];
                                String newCalPersonProp = newCalPerson.getString(propPre);
                                // 计算人员中取子单据时，要取能标示子单据唯一的字段，这里选的是这两个字段
                                if (SWCStringUtils.equals(prop, "salaryfilev.id")
                                    || SWCStringUtils.equals(prop, "assignment.id")) {
                                    newCalPersonProp = newCalPerson.getString(prop);
                                }
                                // Null on either side becomes "0", so a missing value and "0"
                                // count as equal.
                                String oldCalPersonProp = oldCalPersons[j].getString(prop);

                                // 空值按 "0" 处理
                                if (oldCalPersonProp == null) {
                                    oldCalPersonProp = "0";
                                }
                                if (newCalPersonProp == null) {
                                    newCalPersonProp = "0";
                                }

                                if (!newCalPersonProp.equals(oldCalPersonProp)) {
                                    log.info("updata  calperson,calpersonID = {},prop = {},newCalPersonProp = {},oldCalPersonProp = {}", oldCalPersons[j].getLong("id"),
                                        prop, newCalPersonProp, oldCalPersonProp);
                                    // The first differing field marks the person by salaryfilev.id
                                    // and stops checking the remaining fields.
                                    updateIdsCache.add(newCalPerson.getLong("salaryfilev.id"));
                                    break;
                                }
                            }
                        }
                        // 检查分段备份数据
                        if (taskDy.getBoolean("ishandleproration")) {
                            // When the task handles proration, checkUpdate receives the same set
                            // and can add more ids; its failure is rethrown, so the outer catch
                            // treats the whole page as failed.
                            try {
                                ProrationGenerateService prorationGenerateService = new ProrationGenerateService(taskDy, null);
                                prorationGenerateService.checkUpdate(newCalPersons, oldCalPersons, updateIdsCache);
                            } catch (Exception exception) {
                                log.error("检查分段备份失败", exception);
                                throw new KDBizException(exception, new ErrorCode("", exception.getMessage()));
                            }
                        }
                        // Counts every rebuilt person as finished, whether it changed or not.
                        setProgressToCache(calTaskId, newCalPersons.size(), updateIdsCache, startDate);
                        countDownLatch.countDown();
                    } catch (Exception exception) {
                        // A failed page is still counted as finished, with no update ids, so the
                        // finished count can still reach the total and progress still moves.
                        setProgressToCache(calTaskId, fileHisIds.size(), new HashSet<>(16), startDate);
                        log.error("对比是否需要更新失败", exception);
                        countDownLatch.countDown();
                    }
                });
            }
            // Exception data is saved only if all pages finish within 30 minutes; on timeout,
            // execute returns without saving.
            if (countDownLatch.await(30, TimeUnit.MINUTES)) {
                calTaskExcService.saveCalTaskExcData(calTaskId);
            }
        } else {
            // The "add" type skips the comparison: progress 100, status 2, then the exception data
            // is saved at once.
            calPersonRefreshProgressInfo.setProgress(100);
            calPersonRefreshProgressInfo.setStatus(2);
            cache.put(CalPersonHelper.getRefreshPersonProgresKey(calTaskId), calPersonRefreshProgressInfo);
            calTaskExcService.saveCalTaskExcData(calTaskId);
        }
    }

    /**
     * 获取判断计算人员是否需要更新的扩展字段
     * @return 返回扩展字段列表
     */
    @NotNull
    private static List<String> getExtFields() {
        // Returns an empty list when the parameter is missing or blank. Otherwise the list wraps
        // the split array, so its size is fixed.
        List<String> extPropList = new ArrayList<>(10);
        final String systemParamKey = "ADD_CAL_PERSON_EXT_JUDE_UPDATE_FIELDS";
        CustomParam customParam = new CustomParam();
        customParam.getSearchKeySet().add(systemParamKey);
        Map<String, String> systemParam = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
        if (systemParam != null) {
            String extFields = systemParam.get(systemParamKey);
            if (SWCStringUtils.isNotEmpty(extFields)) {
                extFields = SWCStringUtils.trim(extFields);
                if (SWCStringUtils.isNotEmpty(extFields)) {
                    // Splits on commas only; the trim applies to the whole string, so spaces
                    // around each name stay.
                    String[] extFieldArr = extFields.split(",");
                    extPropList = Arrays.asList(extFieldArr);
                }
            }
        }
        return extPropList;
    }

    /**
     * Synchronized so that pool threads do not overlap their read, merge and write of the shared
     * cache entry; this only covers threads calling through the same instance.
     */
    private synchronized void setProgressToCache(long calTaskId, int finishCount, Set<Long> updateIdSet, Date startDate) {

        log.info("设置缓存，成功数{}", finishCount);

        ISWCAppCache cache = SWCAppCache.get("cachekey_hsas_calperson_refresh");
        CalPersonRefreshProgressInfo progressInfo =
            cache.get(CalPersonHelper.getRefreshPersonProgresKey(calTaskId), CalPersonRefreshProgressInfo.class);

        // A different start date means the cached record belongs to another refresh run, so this
        // page's result is dropped.
        if (progressInfo.getStartDate().getTime() != startDate.getTime()) {
            return;
        }
        Set<Long> updateIds = progressInfo.getUpdateIds();
        int updateFinish = progressInfo.getUpdateFinish();
        int updateTotal = progressInfo.getUpdateTotal();
        // Tolerates a cached record whose id set was never initialised.
        if (updateIds == null) {
            updateIds = new HashSet<>(16);
        }
        updateIds.addAll(updateIdSet);
        updateFinish += finishCount;
        progressInfo.setUpdateIds(updateIds);
        progressInfo.setUpdateFinish(updateFinish);

        // Ratio kept to two decimals and rounded down before scaling: 750 of 1200 gives 0.625,
        // then 0.62, then 62.
        int progress = (new BigDecimal(String.valueOf(updateFinish)).divide(new BigDecimal(String.valueOf(updateTotal)), 2, RoundingMode.DOWN)
            .multiply(new BigDecimal("100"))).intValue();
        // Maps this phase onto 50 to 100: a ratio of 62 becomes 31 + 50 = 81.
        progressInfo.setProgress(progress / 2 + 50);
        // Status 2 is set only when the finished count exactly equals the total.
        if (updateFinish == updateTotal) {
            progressInfo.setStatus(2);
        }
        cache.put(CalPersonHelper.getRefreshPersonProgresKey(calTaskId), progressInfo);
    }

}
