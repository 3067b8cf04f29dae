/*
 * Stand-in for the payroll base module's calc-person helper: progress cache keys, the salary-file
 * versions a payroll task may take in, the task view object and the release of task locks.
 */
package kd.swc.hsbp.business.calperson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.addperson.filter.FilterSalaryFileByBaseRule;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.vo.CalPayRollTaskVO;

public final class CalPersonHelper {
    private static final String TASK_FIELDS = "id,tasktype,islimitadd,payrollgroup.id,startdate,enddate";

    private CalPersonHelper() {
    }

    public static String getAddPersonProgresKey(Long calTaskId) {
        return "calperson_add_progress_" + calTaskId;
    }

    public static String getRefreshPersonProgresKey(Long calTaskId) {
        return "calperson_refresh_progress_" + calTaskId;
    }

    public static String getCalPersonDiffProgresKey(String progressKey) {
        return progressKey + "_diff";
    }

    /** Versions the task may still add: those the rules allow, less the files already in the task. */
    public static List<Long> getCouldAddPersonList(long calTaskId) {
        Set<Long> inTask = new HashSet<>();
        new SWCDataServiceHelper("hsas_calperson")
            .queryOriginalCollection("salaryfile.id", new QFilter("caltask.id", "=", calTaskId).toArray())
            .forEach(row -> inTask.add(row.getLong("salaryfile.id")));
        return ruleVersions(calTaskId, inTask);
    }

    /** Versions the rules allow for the task, files already in it included. */
    public static List<Long> getCouldAddPersonListForRefresh(Long calTaskId) {
        return ruleVersions(calTaskId, new HashSet<>(0));
    }

    /** Versions of the given files that lie in the task's payroll group and period. */
    public static List<Long> getSalaryFileHisByRule(Long calTaskId, Set<Long> fileBoIds) {
        return fileBoIds == null || fileBoIds.isEmpty() ? new ArrayList<>(0)
            : versions(queryTask(calTaskId), fileBoIds, true);
    }

    /** Versions of files added as exceptions: only the task period limits them. */
    public static List<Long> getExceptionForRefresh(Long calTaskId, List<Long> exceptionFileBoIds) {
        return exceptionFileBoIds == null || exceptionFileBoIds.isEmpty() ? new ArrayList<>(0)
            : versions(queryTask(calTaskId), exceptionFileBoIds, false);
    }

    public static CalPayRollTaskVO queryCalPayRollTask(Long calTaskId) {
        return toVo(queryTask(calTaskId));
    }

    private static CalPayRollTaskVO toVo(DynamicObject task) {
        CalPayRollTaskVO vo = new CalPayRollTaskVO();
        vo.setId(task.getLong("id"));
        vo.setTaskType(task.getString("tasktype"));
        vo.setIslimitadd(task.getBoolean("islimitadd"));
        return vo;
    }

    public static void releaseLock(Long calTaskId, String operationKey) {
        PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId), operationKey);
    }

    private static DynamicObject queryTask(Long calTaskId) {
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOriginalOne(TASK_FIELDS, calTaskId);
        if (task == null) {
            throw new KDBizException(ResManager.loadKDString("薪资核算任务不存在。", "CalPersonHelper_0",
                "swc-hscs-business", new Object[0]));
        }
        return task;
    }

    /**
     * Versions of the task's group and period, screened by the base rule: a normal task (type "0")
     * leaves out files of its sibling tasks, another type with limited adding keeps only those.
     */
    private static List<Long> ruleVersions(Long calTaskId, Set<Long> excludedBoIds) {
        DynamicObject task = queryTask(calTaskId);
        CalPayRollTaskVO vo = toVo(task);
        Set<Long> siblingFiles = FilterSalaryFileByBaseRule.createInstance().getSalaryFileInCalPersonIdSet(vo);
        boolean normal = "0".equals(vo.getTaskType());
        List<Long> result = new ArrayList<>();
        for (DynamicObject row : versionRows(task, null, true)) {
            long boId = row.getLong("boid");
            boolean sibling = siblingFiles.contains(boId);
            if (!excludedBoIds.contains(boId) && (normal ? !sibling : !vo.isIslimitadd() || sibling)) {
                result.add(row.getLong("id"));
            }
        }
        return result;
    }

    private static List<Long> versions(DynamicObject task, Collection<Long> fileBoIds, boolean byGroup) {
        List<Long> result = new ArrayList<>();
        versionRows(task, fileBoIds, byGroup).forEach(row -> result.add(row.getLong("id")));
        return result;
    }

    /** The newest paying, valid version of each file that overlaps the task period. */
    private static List<DynamicObject> versionRows(DynamicObject task, Collection<Long> fileBoIds, boolean byGroup) {
        QFilter filter = new QFilter("paystatus", "=", "1");
        if (fileBoIds != null) {
            filter.and("boid", "in", fileBoIds);
        }
        if (byGroup) {
            filter.and("payrollgroup.id", "=", task.getLong("payrollgroup.id"));
        }
        filter.and("datastatus", "in", SWCHisBaseConstants.getValidStatus());
        filter.and("bsed", "<=", task.getDate("enddate"));
        filter.and("bsled", ">=", task.getDate("startdate"));
        BaseDataHisHelper.addHisVerFilter(filter);
        List<DynamicObject> newest = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        for (DynamicObject row : new SWCDataServiceHelper("hsas_salaryfile")
            .queryOriginalCollection("id,boid,bsed", filter.toArray(), "boid asc,bsed desc")) {
            if (seen.add(row.getLong("boid"))) {
                newest.add(row);
            }
        }
        return newest;
    }
}
