/*
 * Works out, for one payroll calculation task, which salary files a refresh should add, which
 * already have a row in the task and which existing rows should be deleted. Candidate history ids
 * from the general rule are merged with those found for boids of addfiletype "1" rows, mapped to
 * file boids, and compared with the task's current hsas_calperson rows. A non-empty selection then
 * narrows the matched and leftover sets. Additions and deletions are written into the refresh
 * progress object in the app cache, and only the matched file and history ids are returned.
 */
package kd.swc.hscs.business.schedule.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.refreshperson.entity.CalPersonRefreshProgressInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description 获取需要刷新的人员名单
 */
public class GetRefreshListHelper {
    // 日志
    private static final Log logger = LogFactory.getLog(GetRefreshListHelper.class);

    /**
     *
     * @param calTaskId         核算任务id
     * @param selectIds         选择需要刷新的人员
     * @return Map<String, Object> sameFileHisIds, sameFileIds
     */
    public static Map<String, Object> getRefreshIdMap(Long calTaskId, List<Long> selectIds) {
        
        Date start = new Date();
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter taskFilter = new QFilter("caltask.id","=", calTaskId);
        QFilter exceptionFilter = new QFilter("addfiletype","=","1");
        // Boids of the task's addfiletype "1" rows; their candidate histories come from
        // getExceptionForRefresh, and only those histories are kept for them below.
        DynamicObject[] exceptionCalPerson = calPersonHelper.query("salaryfilev.id,salaryfilev.boid", new QFilter[]{taskFilter, exceptionFilter});

        List<Long> exceptionCalPersonbBoId = new ArrayList<>(10);
        Arrays.stream(exceptionCalPerson).forEach(e -> exceptionCalPersonbBoId.add(e.getLong("salaryfilev.boid")));

        // 根据  规则 筛选出 人员
        List<Long> salaryFileHisIds = CalPersonHelper.getCouldAddPersonListForRefresh(calTaskId);
        // 打印可添加人员数量
        logger.info("getRefreshaddList {}", salaryFileHisIds.size());
        // 拿到异常件的人员调薪his表ID
        List<Long> exceptionSalaryFileHisIds = CalPersonHelper.getExceptionForRefresh(calTaskId, exceptionCalPersonbBoId);
        // hisId 去重

        exceptionSalaryFileHisIds.forEach(hisId -> {
            // A contains check on a list keeps the merge free of duplicates, so a history returned
            // by both lookups appears once.
            if (!salaryFileHisIds.contains(hisId)) {
                salaryFileHisIds.add(hisId);
            }
        });

        // 排序
        Collections.sort(salaryFileHisIds);

        List<Long> salaryFileIds = new ArrayList<>(10);

        // 筛选人员调薪档案id,并结合异常件数据注意二次添加
        SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter fileIdFilter = new QFilter("id", "in", salaryFileHisIds);
        DynamicObject[] fileDys = fileHelper.query("boid", new QFilter[]{fileIdFilter}, "id asc");

        // For a boid from an addfiletype "1" row, only its history from getExceptionForRefresh is
        // kept and any other history is removed, so the two lists stay paired as long as every
        // history id is found; e.g. histories 5 and 7 of one such boid, with only 7 from that
        // lookup, leave his [7] and ids [boid].
        for (DynamicObject file : fileDys) {
            if (exceptionCalPersonbBoId.contains(file.getLong("boid"))) {
                if (exceptionSalaryFileHisIds.contains(file.getLong("id"))) {
                    salaryFileIds.add(file.getLong("boid"));
                } else {
                    salaryFileHisIds.remove(file.getLong("id"));
                }
            } else {
                salaryFileIds.add(file.getLong("boid"));
            }
        }

        Set<Long> oldSalaryFileIds = new HashSet<>(10);
        List<Long> oldSalaryFileIdsIsCal = new ArrayList<>(10);
        List<Long> sameFileHisIds = new ArrayList<>(10);
        List<Long> sameFileIds = new ArrayList<>(10);
        Set<Long> addIds = new HashSet<>(10);
        // 遍历原有人员

        // query 原有个人薪资核算表
        QFilter[] qFilters = new QFilter[]{taskFilter};
        // Splits the task's current rows: those that may be replaced or deleted go into the set,
        // the rest into a list that blocks re-adding.
        DynamicObject[] oldCalPersons = calPersonHelper.query("salaryfile.id,calstatus,onholdstatus,addfiletype", qFilters);
        for (DynamicObject oldCalPerson : oldCalPersons) {
            // A row counts as not held when onholdstatus is empty or equals the release code; only
            // not-held rows with addfiletype other than "3" are replaceable.
            boolean unHold =
                    SWCStringUtils.equals(oldCalPerson.getString("onholdstatus"), "") || oldCalPerson.getInt("onholdstatus") == OnHoldStatusEnum.STATUS_RELEASE.getCode();
            // 非历史
            boolean notHis = !SWCStringUtils.equals(oldCalPerson.getString("addfiletype"), "3");
            if (unHold && notHis) {
                oldSalaryFileIds.add(oldCalPerson.getLong("salaryfile.id"));
            } else {
                oldSalaryFileIdsIsCal.add(oldCalPerson.getLong("salaryfile.id"));
            }
        }

        // Removing from the set both detects a match and leaves only unmatched old files behind as
        // deletion candidates; e.g. old {A,B} and new [A,C] give same [A], addIds {his of C}, and
        // deletion candidates {B}, unless C is in the blocked list.
        for (int i = 0; i < salaryFileIds.size(); i++) {
            long newSalaryFileId = salaryFileIds.get(i);
            if (oldSalaryFileIds.remove(newSalaryFileId)) {
                sameFileHisIds.add(salaryFileHisIds.get(i));
                sameFileIds.add(newSalaryFileId);
            } else {
                // 如果原有计算中则不取
                if (!oldSalaryFileIdsIsCal.contains(newSalaryFileId)) {
                    addIds.add(salaryFileHisIds.get(i));
                }
            }
        }

        // An empty selection means all rows; otherwise the matched pairs and deletion candidates
        // are limited to files of the selected rows, while addIds is left unchanged.
        if (!selectIds.isEmpty()) {
            QFilter selectIdFilter = new QFilter("id", "in", selectIds);
            DynamicObject[] selectDys = calPersonHelper.query("salaryfile.id", new QFilter[]{selectIdFilter});
            List<Long> selectFileIds = Arrays.stream(selectDys).map(dy -> dy.getLong("salaryfile.id")).collect(Collectors.toList());

            Iterator<Long> sameFileIterator = sameFileIds.iterator();
            Iterator<Long> sameFileHisIterator = sameFileHisIds.iterator();
            Iterator<Long> delFileIterator = oldSalaryFileIds.iterator();

            while (sameFileIterator.hasNext()) {
                Long fileId = sameFileIterator.next();
                // Both iterators advance together so a removal drops the file id and its paired
                // history id at the same position.
                sameFileHisIterator.next();
                if (!selectFileIds.contains(fileId)) {
                    sameFileIterator.remove();
                    sameFileHisIterator.remove();
                }
            }

            while (delFileIterator.hasNext()) {
                if (!selectFileIds.contains(delFileIterator.next())) {
                    delFileIterator.remove();
                }
            }
        }

        Map<String, Object> resultMap = new HashMap<>(16);

        //更新缓存
        ISWCAppCache cache = SWCAppCache.get("cachekey_hsas_calperson_refresh");
        CalPersonRefreshProgressInfo progressInfo = cache.get(CalPersonHelper.getRefreshPersonProgresKey(calTaskId), CalPersonRefreshProgressInfo.class);
        // Without a progress entry for the task nothing is cached and the returned map has no
        // keys.
        if (progressInfo == null) {
            return resultMap;
        }
        // Deletion is limited to this task's rows for the remaining files, further restricted by
        // the data permission rules.
        QFilter delFilter = new QFilter("salaryfile", "in", oldSalaryFileIds);
        delFilter.and("caltask.id", "=", calTaskId);
        // 获取核算人员的数据权限
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X", "hsas_calperson", "47150e89000000ac");

        if (authorizedDataRuleQFilter != null) {
            for (QFilter qFilter : authorizedDataRuleQFilter) {
                delFilter.and(qFilter);
            }
        } else {
            // 没有权限的情况，不删除任何人员
            delFilter.and("1", "!=", 1);
        }

        // Re-reading the rows keeps only files the permission filter lets through, and this set
        // replaces the candidates as the delete list.
        DynamicObjectCollection delPersons = calPersonHelper.queryOriginalCollection("salaryfile.id", new QFilter[]{delFilter});
        // 待删除人员的fileId
        oldSalaryFileIds = delPersons.stream().map(person -> person.getLong("salaryfile.id")).collect(Collectors.toSet());

        progressInfo.setAddIds(addIds);
        progressInfo.setDelIds(oldSalaryFileIds);
        // The same cache key is written back so the progress entry now carries the add and delete
        // ids.
        cache.put(CalPersonHelper.getRefreshPersonProgresKey(calTaskId), progressInfo);
        resultMap.put("sameFileIds", sameFileIds);
        resultMap.put("sameFileHisIds", sameFileHisIds);
        return resultMap;
    }
}
