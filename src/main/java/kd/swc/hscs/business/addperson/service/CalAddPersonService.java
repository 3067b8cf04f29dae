/*
 * Builds payroll-person (hsas_calperson) rows for a payroll task from a list of salary-file
 * version ids, then saves them, updates existing rows, or returns them unsaved. Every public entry
 * point runs the same pipeline. queryFile loads the file versions and collects employee, position,
 * file and assignment ids. batchGetFileData bulk-loads employees, HR snapshot records, main
 * assignments, hold statuses and tax-residency data into instance maps. The fill methods then copy
 * that data onto each row. While rows are filled, the snapshots each row uses are collected in
 * snapDataMap and registered once after saving. Because that state lives in instance fields, the
 * lookup maps are only valid after queryFile and batchGetFileData have run in that order.
 */
package kd.swc.hscs.business.addperson.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashSet;
import kd.sdk.swc.hsas.business.extpoint.payroll.ICalPersonAddExtPlugin;
import kd.sdk.swc.hsas.common.events.calperson.AfterAddCalpersonEventArgs;
import kd.swc.hsbp.business.cntax.EmployeeTaxCNHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.business.snapshot.SWCSnapshotHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.enums.TaxStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.SWCOperationResult;

import org.apache.commons.collections.MapUtils;

/**
 * 批量添加算薪人员 任务
 */
public class CalAddPersonService {

    /**
     * Instance logger, used to mark the start and end of each batch and to log the operation
     * result when a save fails.
     */
    public final Log log = LogFactory.getLog(CalAddPersonService.class);

    /** 算薪任务id */
    private long payrolltaskId;

    /** 算薪档案版本id list */
    private List<Long> fileVids;

    /** 算薪档案版本对象 list */
    private List<DynamicObject> filevObjs;

    /** 员工id list */
    private List<Long> empolyeeIds = new ArrayList<>(500);

    /** 工作信息id list */
    private List<Long> empposorgrelIds = new ArrayList<>(500);

    /**
     * 算薪任务
     */
    private DynamicObject taskDy;

    /**
     * Salary-file boids that setOnHoldStatus found in onHoldBillMap; resetOnHoldBill later links
     * their hold bills to the saved rows. The list can hold the same boid more than once.
     */
    private List<Long> onholdFileIds = new ArrayList<>(10);

    /** 员工任职记录map */
    private Map<Long, List<DynamicObject>> empposorgrelMap;

    /** 算薪档案版本id-主任职经历id */
    private Map<Long, Long> fileAssignmentMap;
    /** 员工map */
    private Map<Long, List<DynamicObject>> employeeMap;
    /** 任职信息map */
    private Map<String, List<DynamicObject>> empjobrelMap;
    /** 工作经历map */
    private Map<Long, List<DynamicObject>> empentrelMap;
    /** 试用期map */
    private Map<String, List<DynamicObject>> trialperiodMap;
    /** 服务年限map */
    private Map<String, List<DynamicObject>> perserlenMap;
    /** 离职信息map */
    private Map<String, List<DynamicObject>> terminationinfoMap;
    /** 停发单map */
    private Map<Long, String> onHoldBillMap;

    /** 紧急算薪 */
    private Boolean isExc = Boolean.FALSE;

    /** 是否是倒写 */
    private Boolean isHis = Boolean.FALSE;

    /**
     * Checked with each file version's boid, not its id, to mark rows with add-file type "1";
     * callers may replace the set through the setter.
     */
    private Set<Long> exceptionFilevs = new NullableConcurrentHashSet(16);

    /**
     * Salary-file boids from queryFile, used as the filter for the hold-status query.
     */
    private List<Long> salaryFileBoIds = new ArrayList<>(500);

    /** 算薪档案归集状态 Map */
    private Map<Long, String> salaryFileOnHoldStatusMap;

    /**
     * Task window used by the snapshot date filters and the hold-release check. Callers may set
     * it; otherwise batchGetFileData takes it from the task's startdate.
     */
    private Date startDate;

    private Date endDate;

    /**
     * Tax period bounds read from the task in batchGetFileData; both must be non-null for
     * tax-residency data to be loaded.
     */
    private Date taxStartDate;

    private Date taxEndDate;

    /**
     * Assignment ids of the file versions in query order; they filter the assignment-primary and
     * on-job snapshot queries.
     */
    private List<Long> assignmentIds = new ArrayList<>(500);

    /**
     * When true, new or updated rows get salarystatus "2"; otherwise they get "1".
     */
    private boolean islssuepayslip;

    // 记录使用的快照数据
    private Map<String, Map<Long, List<Long>>> snapDataMap = new HashMap<>(16);

    /**
     * Employee id, then assignment id, then tax-residency snapshot rows; it is empty when engine
     * tax calculation is off or tax dates are missing.
     */
    private Map<Long, Map<Long, List<DynamicObject>>> employeeTaxCNMap;

    /**
     * Distinct main-assignment ids derived in getMainAssignment; they filter the service-length,
     * trial-period and termination snapshot queries, so those queries must run after it.
     */
    private List<Long> mainAssignmentIds = new ArrayList<>(500);

    /**
     * Read once in the constructor from the tax-declare salary parameter; it lets tax-residency
     * lookup fall back to another assignment of the same employee.
     */
    private boolean isMatchByEmployee;

    public Boolean getHis() {
        return isHis;
    }

    /**
     * A null argument is ignored, so the flag keeps its previous value. setExc has no such guard.
     */
    public void setHis(Boolean isHis) {
        if (isHis != null) {
            this.isHis = isHis;
        }
    }

    public Boolean getExc() {
        return isExc;
    }

    public Set<Long> getExceptionFilevs() {
        return exceptionFilevs;
    }

    public void setExceptionFilevs(Set<Long> exceptionFilevs) {
        this.exceptionFilevs = exceptionFilevs;
    }

    public void setExc(Boolean isExc) {
        this.isExc = isExc;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * Task must carry id, payrolldate, period, start/end dates, tax dates, ishandleproration,
     * tasktype and calrulev.opentaxcal, which the later steps read.
     */
    public CalAddPersonService(DynamicObject task, List<Long> fileIds, Map<Long, String> onHoldBillMap,
            boolean islssuepayslip) {
        this.payrolltaskId = task.getLong("id");
        this.taskDy = task;
        // The id list is copied, so later changes to the caller's list do not change the batch.
        // onHoldBillMap, in contrast, is kept by reference.
        this.fileVids = new ArrayList<>(fileIds);
        this.onHoldBillMap = onHoldBillMap;
        this.islssuepayslip = islssuepayslip;
        // Queries the salary parameter here, so each service instance reads the matching rule
        // once.
        this.isMatchByEmployee = isMatchByEmployee();
    }

    /**
     * Creates and saves one row per file version. The result counts all requested ids as total and
     * subtracts the failures; for example, 10 ids with 2 save errors give (10, 8, failMap).
     */
    public Map<String, SWCOperationResult> batchAddCalPerson() {
        log.info("batchAddCalPerson start");
        // 一次sql查出所有的算薪档案版本信息
        queryFile();
        // 批量获取档案的员工信息，个税信息，相关经历信息
        batchGetFileData();

        // 构建算薪人员list
        Map<Long, String> failMap = this.createAndSaveCalTableList();
        Map<String, SWCOperationResult> resultMap = new HashMap<>(2);

        // The total is the size of fileVids, not of the rows actually found, so ids that match no
        // file version still count toward both total and success.
        resultMap.put("addperson", new SWCOperationResult(this.fileVids.size(), this.fileVids.size() - failMap.size(),
            failMap));
        log.info("batchAddCalPerson end");
        return resultMap;
    }

    /**
     * 更新算薪人员
     * 
     * @param updateCalpersonIds
     * @return
     */
    public Map<String, SWCOperationResult> batchUpdateCalPerson(Set<Long> updateCalpersonIds) {
        // Loads data as in the add path, then overwrites the given existing rows with freshly
        // resolved file and snapshot data and saves them.
        log.info("batchUpdateCalPerson start");
        // 一次sql查出所有的算薪档案信息
        queryFile();
        // 批量获取档案的员工信息，个税信息，相关经历信息
        batchGetFileData();

        Map<Long, String> failMap = this.updateCalPersonList(updateCalpersonIds);
        Map<String, SWCOperationResult> resultMap = new HashMap<>(2);

        resultMap.put("addperson", new SWCOperationResult(this.fileVids.size(), this.fileVids.size() - failMap.size(),
            failMap));
        log.info("batchUpdateCalPerson end");
        return resultMap;
    }

    /**
     * Same pipeline as batchAddCalPerson, but the rows are returned without ids, without saving
     * and without recording snapshot use.
     */
    public DynamicObjectCollection batchGetCalPerson() {
        log.info("batchGetCalPerson start");
        // 一次sql查出所有的算薪档案版本信息
        queryFile();
        // 批量获取档案的员工信息，个税信息，相关经历信息
        batchGetFileData();

        // 构建算薪人员list
        DynamicObjectCollection calPersonList = getCalPersonList();
        log.info("batchGetCalPerson end");
        return calPersonList;
    }

    /**
     * Builds unsaved rows; unlike the save path, caltask is set as a bare id and no hold-bill or
     * proration handling follows.
     */
    private DynamicObjectCollection getCalPersonList() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObjectCollection objs = new DynamicObjectCollection();

        Date payrolldate = taskDy.getDate("payrolldate");
        Long calPeriodId = taskDy.getLong("period.id");

        DynamicObject newObj;
        DynamicObject filevObj;
        Long employeeId;
        Map<String, Long> paramMap = new HashMap<>(2);
        // paramMap is shared across iterations; fillFileInfo writes the empstage id that
        // fillEmployeeInfo then reads for the same file.
        for (int i = 0; i < filevObjs.size(); i++) {
            // 创建每一行的对象
            newObj = helper.generateEmptyDynamicObject();
            // 算薪档案版本对象
            filevObj = filevObjs.get(i);
            employeeId = filevObj.getLong("employee.id");

            // Must run before fillEmployeeInfo, because it sets the assignment that the
            // tax-residency lookup reads from the row.
            fillFileInfo(newObj, filevObj, paramMap);

            fillEmployeeInfo(newObj, employeeId, paramMap.get("empposorgrelEmpstageId"), filevObj.getLong("id"));

            newObj.set("caltask", payrolltaskId);
            // 归集月
            newObj.set("belongperiod", payrolldate);
            newObj.set("calperiod", calPeriodId);
            newObj.set("taxstatus", TaxStateEnum.UNPUSH.getCode());
            newObj.set("calstatus", CalStateEnum.UNCAL.getCode());
            newObj.set("paystatus", PayStateEnum.UNCREATE.getCode());
            newObj.set("allotstatus", "A");
            newObj.set("salarystatus", "1");
            newObj.set("bizdatagenstatus", "1");
            newObj.set("retrocal", "0");// 默认标识为非补算

            objs.add(newObj);
        }

        // The extension hook is only called when at least one row was built; otherwise a fresh
        // empty collection is returned.
        if (!SWCObjectUtils.isEmpty(objs)) {
            callExtService(objs);
        } else {
            return new DynamicObjectCollection();
        }
        return objs;
    }

    /**
     * 查询对应算薪档案信息
     */
    private void queryFile() {
        // Loads every requested file version in one query; ordering by boid descending sets the
        // order of rows and of pre-generated ids later.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        DynamicObject[] filevObjArr = helper.query(
            "id,number,org.id,adminorg.id,empgroup.id,empposorgrel.id,employee.id,boid,assignment.id",
            new QFilter[] {new QFilter("id", "in", this.fileVids)}, "boid desc");
        // Arrays.asList gives a fixed-size list; later code only reads it.
        this.filevObjs = Arrays.asList(filevObjArr);
        // These four lists run in parallel with filevObjs and feed the bulk queries in
        // batchGetFileData; ids missing from the database simply produce no entry.
        for (DynamicObject fileObj : filevObjs) {
            this.empolyeeIds.add(fileObj.getLong("employee.id"));
            this.empposorgrelIds.add(fileObj.getLong("empposorgrel.id"));
            this.salaryFileBoIds.add(fileObj.getLong("boid"));
            this.assignmentIds.add(fileObj.getLong("assignment.id"));
        }
    }

    /**
     * 批量获取算薪档案相关信息
     */
    private void batchGetFileData() {
        // Query order matters here. Dates are set first because every window filter uses them.
        // getEmpposorgrel fills empstageIds0, which all later snapshot queries filter on.
        // getMainAssignment must precede the queries that filter on mainAssignmentIds.
        log.info("batchGetFileData start");
        // 缓存任务的开始时间，结束时间
        if (this.startDate == null) {
            // Dates set through setStartDate or setEndDate win; the task values are used only when
            // a date is still null.
            this.startDate = this.taskDy.getDate("startdate");
        }
        if (this.endDate == null) {
            this.endDate = this.taskDy.getDate("enddate");
        }
        this.startDate = SWCDateTimeUtils.getDateWithoutMinTs(this.startDate);
        this.endDate = SWCDateTimeUtils.getDateWithoutMinTs(this.endDate);
        // 缓存任务的个税税款所属起始时间，终止时间
        this.taxStartDate = this.taskDy.getDate("TAXSTARTDATE");
        this.taxEndDate = this.taskDy.getDate("TAXENDDATE");
        this.taxStartDate = SWCDateTimeUtils.getDateWithoutMinTs(this.taxStartDate);
        this.taxEndDate = SWCDateTimeUtils.getDateWithoutMinTs(this.taxEndDate);

        // 查询员工人员
        queryEmployee();
        // 查询员工任职有效期内数据快照
        List<Long> empstageIds0 = new ArrayList<>(10);
        // Collects the empstage ids of the latest position snapshots; duplicates are kept and only
        // widen the IN filter.
        getEmpposorgrel(empstageIds0);
        // 查询人员经历有效期内数据快照
        getEmpentrel(empstageIds0);
        // 查询员工当月在岗信息
        getEmpjobrel(empstageIds0);
        // 查询主任职经历id
        getMainAssignment();
        // 查询服务年限有效期的数据快照
        getPerserlen(empstageIds0);
        // 查询月度试用期有效期的数据快照
        getTrialperiod(empstageIds0);
        // 查询离职信息有效期的数据快照
        getTerminationinfo(empstageIds0);
        // 查询算薪档案归集状态
        getSalaryFileOnHoldStatus();
        // 查询员工税收居民身份
        getEmployeeTaxCN();

        log.info("batchGetFileData end");
    }

    /**
     * @Description 查询算薪档案归集状态
     * @return void
     */
    public void getSalaryFileOnHoldStatus() {
        // With no salary-file boids the map stays null, and the fill loops skip the hold-status
        // override.
        if (salaryFileBoIds == null || salaryFileBoIds.size() == 0) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_onholdfile");
        // Only holds in release, on-hold, to-pay or stop-pay status are read; other statuses never
        // reach the map.
        QFilter qFilter = new QFilter("salaryfile.id", "in", salaryFileBoIds);
        qFilter.and("status", "in", new String[] {String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()),
            String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()),
            String.valueOf(OnHoldStatusEnum.STATUS_TOPAY.getCode()),
            String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode())});
        // Ascending modify time means that, for a file with several hold rows, the last row
        // processed decides its status.
        String selectProperties = "salaryfile.id,status,startdate,actualreleasedate";
        // 按修改时间升序，后面的数据覆盖前面的数据
        DynamicObjectCollection onHoldColl =
            helper.queryOriginalCollection(selectProperties, new QFilter[] {qFilter}, "modifytime asc");
        // When nothing matches, the map is left null rather than empty.
        if (onHoldColl == null || onHoldColl.size() == 0) {
            return;
        }
        if (this.salaryFileOnHoldStatusMap == null) {
            this.salaryFileOnHoldStatusMap = new HashMap<>(16);
        }
        // Rows without a hold start date are skipped and neither set nor clear the file's status.
        for (DynamicObject onHoldObj : onHoldColl) {
            Date onHoldStartDate = onHoldObj.getDate("startdate");
            if (onHoldStartDate == null) {
                continue;
            }
            Long salaryFileId = onHoldObj.getLong("salaryfile.id");
            String onHoldStatus = onHoldObj.getString("status");
            // 已放行，判断放行日期
            if (SWCStringUtils.equals(onHoldStatus, String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()))) {
                Date actualReleaseDate = onHoldObj.getDate("actualreleasedate");
                // A release with no actual release date is stored as a single space, replacing any
                // earlier status for the file.
                if (actualReleaseDate == null) {
                    this.salaryFileOnHoldStatusMap.put(salaryFileId, " ");
                    continue;
                }
                // 停发开始日期大于任务的结束日期或者放行日期小于任务的开始日期,则归薪状态设置为空
                if (onHoldStartDate.getTime() <= this.endDate.getTime()
                    && actualReleaseDate.getTime() >= this.startDate.getTime()) {
                    // The hold interval overlaps the task window when it starts on or before the
                    // task end and is released on or after the task start. A hold released before
                    // the task started fails the second test and becomes a blank.
                    this.salaryFileOnHoldStatusMap.put(salaryFileId,
                        String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()));
                } else {
                    this.salaryFileOnHoldStatusMap.put(salaryFileId, " ");
                    continue;
                }
            } else {
                // Any other status is stored as read, except that to-pay is stored as on-hold.
                this.salaryFileOnHoldStatusMap.put(salaryFileId, onHoldStatus);
                // 紧急改待发时取待发状态
                if (SWCStringUtils.equals(onHoldStatus, String.valueOf(OnHoldStatusEnum.STATUS_TOPAY.getCode()))) {
                    this.salaryFileOnHoldStatusMap.put(salaryFileId,
                        String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()));
                }
            }
        }
    }

    /**
     * 查询员工任职
     *
     * @param empstageIds0
     */
    public void getEmpposorgrel(List<Long> empstageIds0) {
        // Reads position-relation snapshot links flagged latest and not deleted, for the position
        // ids collected from the file versions.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_empposorgrelsnrel");
        QFilter qFilter = new QFilter("snapdet.sourceid", "in", this.empposorgrelIds);
        qFilter.and("snapdet.issnapdelete", "=", Boolean.FALSE);
        qFilter.and("latest", "=", "1");
        String selectProperties = "id,snapid,snapdet.sourceid,snapdet.id,snapdet.orgrelseq,snapdet.empstage.id";
        DynamicObjectCollection empPosOrgRels = helper.queryOriginalCollection(selectProperties, new QFilter[] {qFilter});

        if (CollectionUtils.isEmpty(empPosOrgRels)) {
            this.empposorgrelMap = new HashMap<>(0);
        } else {
            // Grouped by source position id; fillFileInfo takes the last element of the group for
            // its file.
            this.empposorgrelMap = empPosOrgRels.stream()
                .collect(Collectors.groupingBy(empPosRogRel -> empPosRogRel.getLong("snapdet.sourceid")));

            // Every returned row's empstage id is added, giving the stage filter for the next five
            // snapshot queries.
            empstageIds0.addAll(
                empPosOrgRels.stream().map(empPosRogRel -> empPosRogRel.getLong("snapdet.empstage.id"))
                    .collect(Collectors.toList()));
        }
    }

    /**
     * 查询主任职经历ID
     */
    public void getMainAssignment() {
        // 算薪档案版本id-主任职经历id
        this.fileAssignmentMap = new HashMap<>(SWCListUtils.isEmpty(this.filevObjs) ? 0 : this.filevObjs.size());
        // With no file versions, both the map and the main-assignment list are empty, and the
        // later assignment-filtered queries get an empty IN list.
        if (SWCListUtils.isEmpty(this.filevObjs)) {
            this.mainAssignmentIds = new ArrayList<>(0);
            return;
        }
        // 首先查询所有任职经历数据
        SWCDataServiceHelper assignHelper = new SWCDataServiceHelper("hsbs_assignment");
        // Fetches the isprimary flag for each file's assignment so that primary assignments can be
        // used directly.
        DynamicObjectCollection assignmentColl = assignHelper.queryOriginalCollection("id,isprimary",
            new QFilter[] {new QFilter("id", "in", this.assignmentIds)});
        Map<Long, Boolean> assignmentPrimaryMap =
            new HashMap<>(SWCListUtils.isEmpty(assignmentColl) ? 0 : assignmentColl.size());
        // 任职经历id-是否主任职经历
        if (!SWCListUtils.isEmpty(assignmentColl)) {
            for (DynamicObject assignObj : assignmentColl) {
                assignmentPrimaryMap.put(assignObj.getLong("id"), assignObj.getBoolean("isprimary"));
            }
        }

        // Assignments whose flag is false or missing are both treated as non-primary and resolved
        // through assignmentmag.
        Set<Long> notPrimaryAssignmentIds = new HashSet<>(this.assignmentIds.size());
        for (Long assignmentId : this.assignmentIds) {
            // Boolean.TRUE.equals treats a null flag, from an assignment the query did not return,
            // as not primary.
            if (!Boolean.TRUE.equals(assignmentPrimaryMap.get(assignmentId))) {
                notPrimaryAssignmentIds.add(assignmentId);
            }
        }

        // 查询多任职有效期数据
        Map<Long, Long> notPrimaryToMainMap = getMainAssignmentByMag(notPrimaryAssignmentIds);

        // Each file version maps to its own assignment when that is primary, otherwise to the
        // primary assignment recorded for it.
        for (DynamicObject filevObj : filevObjs) {
            Long fileVid = filevObj.getLong("id");
            Long assignmentId = filevObj.getLong("assignment.id");
            Long mainAssignmentId;
            if (Boolean.TRUE.equals(assignmentPrimaryMap.get(assignmentId))) {
                mainAssignmentId = assignmentId;
            } else {
                mainAssignmentId = notPrimaryToMainMap.get(assignmentId);
            }
            // Files with no resolvable main assignment get no map entry, so later lookups by
            // fileVid return null for them.
            if (mainAssignmentId == null || mainAssignmentId == 0L) {
                continue;
            }
            fileAssignmentMap.put(fileVid, mainAssignmentId);
        }
        // Passing through a HashSet removes duplicates; for example, three files that share main
        // assignment 7 give the single id 7.
        this.mainAssignmentIds = new ArrayList<>(new HashSet<>(fileAssignmentMap.values()));
    }

    /**
     * 查询多任职有效期数据
     *
     * @param notPrimaryAssignmentIds
     * @return
     */
    private Map<Long, Long> getMainAssignmentByMag(Set<Long> notPrimaryAssignmentIds) {
        // Maps each non-primary assignment to the primary assignment in force on the task end
        // date.
        Map<Long, Long> result = new HashMap<>(notPrimaryAssignmentIds.size());
        if (notPrimaryAssignmentIds.isEmpty()) {
            return result;
        }
        SWCDataServiceHelper magHelper = new SWCDataServiceHelper("hsbs_assignmentmag");
        // Both date conditions test the task end date, so only a record in force on that day
        // qualifies.
        QFilter qFilter = new QFilter("assignment", "in", notPrimaryAssignmentIds);
        qFilter.and(new QFilter("startdate", "<=", this.endDate));
        qFilter.and(new QFilter("enddate", ">=", this.endDate));
        // Sorting by start date descending combined with putIfAbsent keeps, for each assignment,
        // the record that starts latest.
        DynamicObjectCollection magColl = magHelper.queryOriginalCollection("assignment.id,primaryassignment.id,startdate,enddate",
            new QFilter[] {qFilter}, "startdate desc");
        if (SWCListUtils.isEmpty(magColl)) {
            return result;
        }
        for (DynamicObject magObj : magColl) {
            result.putIfAbsent(magObj.getLong("assignment.id"), magObj.getLong("primaryassignment.id"));
        }
        return result;
    }

    /**
     * 查询员工人员经历
     *
     * @param empstageIds0
     */
    public void getEmpentrel(List<Long> empstageIds0) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_empentrelsnrel");
        // Work-experience snapshots are keyed by empstage, not by assignment, so every file in a
        // stage shares one record.
        QFilter qFilter = new QFilter("snapdet.empstage.id", "in", empstageIds0);
        qFilter.and("snapdet.issnapdelete", "=", Boolean.FALSE);
        qFilter.and("latest", "=", "1");
        // 任务期间内的数据
        qFilter.and(new QFilter("snapdet.startdate", "<=", this.endDate));
        // Overlap test with the task window: a record that ends the day before the task starts, or
        // begins after it ends, is excluded.
        qFilter.and(new QFilter("snapdet.enddate", ">=", this.startDate));
        String selectProperties =
            "snapdet.id,snapid,snapdet.employee.id,snapdet.startdate,snapdet.enddate,snapdet.empstage.id";
        // 排序，让后来的元素覆盖前面的元素，取最新的数据做记录
        DynamicObjectCollection empenttrel =
            helper.queryOriginalCollection(selectProperties, new QFilter[] {qFilter}, "snapdet.employee.id,snapdet.startdate");

        if (CollectionUtils.isEmpty(empenttrel)) {
            this.empentrelMap = new HashMap<>(0);
        } else {
            // groupingBy keeps the query order inside each group, so the last element is the
            // record with the latest start date.
            this.empentrelMap = empenttrel.stream().collect(Collectors.groupingBy(o -> o.getLong("snapdet.empstage.id")));
        }
    }

    /**
     * 查询员工税收居民身份
     */
    public void getEmployeeTaxCN() {
        // The task's calculation rule decides whether tax-residency data is needed at all.
        String openTaxCalVal = taskDy.getString("calrulev.opentaxcal");
        // If engine tax calculation is off or either tax date is missing, an empty map is set;
        // every row then gets zero tax fields.
        if (!TaxCalServiceHelper.isOpenTaxCalByCalEngine(openTaxCalVal) || taxEndDate == null || taxStartDate == null) {
            this.employeeTaxCNMap = new HashMap<>(0);
            return;
        }
        /*
         * Map<员工id,Map<任职经历id，员工税收居民>>
         */
        this.employeeTaxCNMap =
            EmployeeTaxCNHelper.getEmpTaxCNMapByEmployeeIds(this.empolyeeIds, this.taxStartDate, this.taxEndDate);
    }

    /**
     * 查询员工在岗
     *
     * @param empstageIds0
     */
    public void getEmpjobrel(List<Long> empstageIds0) {
        // On-job snapshots are filtered by each file's own assignment, unlike the three queries
        // below, which use main assignments.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_empjobrelsnrel");
        QFilter qFilter = new QFilter("snapdet.assignment", "in", this.assignmentIds);
        qFilter.and("snapdet.issnapdelete", "=", Boolean.FALSE);
        qFilter.and("snapdet.empstage.id", "in", empstageIds0);
        qFilter.and("latest", "=", "1");
        // 任务期间内的数据
        qFilter.and(new QFilter("snapdet.startdate", "<=", this.endDate));
        qFilter.and(new QFilter("snapdet.enddate", ">=", this.startDate));
        String selectProperties =
            "id,snapid,snapdet.id,snapdet.startdate,snapdet.enddate,snapdet.assignment.id,snapdet.orgrelseq,snapdet.empstage.id";
        // 排序，让后来的元素覆盖前面的元素，取最新的数据做记录
        DynamicObjectCollection empjobrels =
            helper.queryOriginalCollection(selectProperties, new QFilter[] {qFilter}, "snapdet.assignment.id,snapdet.startdate");

        if (CollectionUtils.isEmpty(empjobrels)) {
            this.empjobrelMap = new HashMap<>(0);
        } else {
            // The key joins assignment id and empstage id, for example "1001_2002"; fillFileInfo
            // builds the same string to look up the group.
            this.empjobrelMap = empjobrels.stream().collect(
                Collectors.groupingBy(o -> o.getLong("snapdet.assignment.id") + "_" + o.getLong("snapdet.empstage.id")));
        }
    }

    /**
     * 查询属性服务年限快照
     *
     * @param empstageIds0
     */
    public void getPerserlen(List<Long> empstageIds0) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_perserlensnrel");
        // Filtered by main assignment, so a file on a secondary assignment receives the
        // service-length record of its primary one.
        QFilter qFilter = new QFilter("snapdet.assignment", "in", this.mainAssignmentIds);
        qFilter.and("snapdet.issnapdelete", "=", Boolean.FALSE);
        qFilter.and("snapdet.empstage.id", "in", empstageIds0);
        qFilter.and("latest", "=", "1");
        // 任务期间内的数据
        qFilter.and(new QFilter("snapdet.startdate", "<=", this.endDate));
        qFilter.and(new QFilter("snapdet.enddate", ">=", this.startDate));
        String selectProperties = "snapdet.id,snapid,snapdet.startdate,snapdet.enddate,snapdet.assignment.id,snapdet.empstage.id";
        // 排序，让后来的元素覆盖前面的元素，取最新的数据做记录
        DynamicObjectCollection perserlen =
            helper.queryOriginalCollection(selectProperties, new QFilter[] {qFilter}, "snapdet.assignment.id,snapdet.startdate");

        if (CollectionUtils.isEmpty(perserlen)) {
            this.perserlenMap = new HashMap<>(0);
        } else {
            this.perserlenMap = perserlen.stream().collect(
                Collectors.groupingBy(o -> o.getLong("snapdet.assignment.id") + "_" + o.getLong("snapdet.empstage.id")));
        }
    }

    /**
     * 查询月度试用快照
     *
     * @param empstageIds0
     */
    public void getTrialperiod(List<Long> empstageIds0) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_trialperiodsnrel");
        // Like the service-length query, but with no task-window date filter, so records of any
        // period qualify.
        QFilter qFilter = new QFilter("snapdet.assignment", "in", this.mainAssignmentIds);
        qFilter.and("snapdet.issnapdelete", "=", Boolean.FALSE);
        qFilter.and("snapdet.empstage.id", "in", empstageIds0);
        qFilter.and("latest", "=", "1");
        // Ordered by modify time, so the last element of each group, which getLastDy returns, is
        // the most recently modified record.
        String selectProperties = "snapdet.id,snapid,snapdet.startdate,snapdet.enddate,snapdet.assignment.id,snapdet.empstage.id";
        // 排序，让后来的元素覆盖前面的元素，取最新的数据做记录
        DynamicObjectCollection trialperiods =
            helper.queryOriginalCollection(selectProperties, new QFilter[] {qFilter}, "snapdet.modifytime");

        if (CollectionUtils.isEmpty(trialperiods)) {
            this.trialperiodMap = new HashMap<>(0);
        } else {
            this.trialperiodMap = trialperiods.stream().collect(
                Collectors.groupingBy(o -> o.getLong("snapdet.assignment.id") + "_" + o.getLong("snapdet.empstage.id")));
        }
    }

    /**
     * 查询离职信息快照
     *
     * @param empstageIds0
     */
    public void getTerminationinfo(List<Long> empstageIds0) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_terminationinfosnrel");
        // Same main-assignment and empstage filters as the service-length query, limited to
        // records that overlap the task window.
        QFilter qFilter = new QFilter("snapdet.assignment", "in", this.mainAssignmentIds);
        qFilter.and("snapdet.issnapdelete", "=", Boolean.FALSE);
        qFilter.and("snapdet.empstage.id", "in", empstageIds0);
        qFilter.and("latest", "=", "1");
        // 任务期间内的数据
        qFilter.and(new QFilter("snapdet.startdate", "<=", this.endDate));
        qFilter.and(new QFilter("snapdet.enddate", ">=", this.startDate));
        String selectProperties = "snapdet.id,snapid,snapdet.startdate,snapdet.enddate,snapdet.assignment.id,snapdet.empstage.id";
        // 排序，让后来的元素覆盖前面的元素，取最新的数据做记录
        DynamicObjectCollection terminations =
            helper.queryOriginalCollection(selectProperties, new QFilter[] {qFilter}, "snapdet.assignment.id,snapdet.startdate");

        if (CollectionUtils.isEmpty(terminations)) {
            this.terminationinfoMap = new HashMap<>(0);
        } else {
            this.terminationinfoMap = terminations.stream().collect(
                Collectors.groupingBy(o -> o.getLong("snapdet.assignment.id") + "_" + o.getLong("snapdet.empstage.id")));
        }
    }

    private void queryEmployee() {
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsbs_employee");
        String selectProperties = "id,boid,empnumber,bsed,sourcevid,name";
        // File versions carry the employee id, which is matched here against employee boid;
        // BaseDataHisHelper adds its current-version condition to the same filter.
        QFilter qFilter = new QFilter("boid", "in", this.empolyeeIds);
        BaseDataHisHelper.addHisCurrFilter(qFilter);
        DynamicObjectCollection employees =
            personHelper.queryOriginalCollection(selectProperties, new QFilter[] {qFilter});
        // Grouped by boid; fillEmployeeInfo uses the last row of the group for employee number,
        // name and source version id.
        this.employeeMap = employees.stream().collect(Collectors.groupingBy(o -> o.getLong("boid")));
    }

    /**
     * 构造算薪人员对象集合，并保存
     */
    private Map<Long, String> createAndSaveCalTableList() {
        // Builds, saves and links new rows, then returns file-version id mapped to error message
        // for rows that failed.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObjectCollection objs = new DynamicObjectCollection();

        Date payrolldate = taskDy.getDate("payrolldate");
        Long calPeriodId = taskDy.getLong("period.id");
        // 算薪前 是否 处理区间 "0"否，"1"是
        String isHandleProration = taskDy.getString("ishandleproration");
        // 是否为个税直连计算模式
        boolean isDirectTrdCal = isTaxDirectConnectMode();

        // Ids are generated before saving so that each save error's primary key can be traced back
        // to its file version through calPersonFileIdMap.
        long[] calPersonIds = DB.genLongIds("t_hsas_calperson", filevObjs.size());
        Map<Long, Long> calPersonFileIdMap = new HashMap<>(16);
        DynamicObject newObj;
        DynamicObject filevObj;
        Long employeeId;
        Map<String, Long> paramMap = new HashMap<>(2);
        Map<Long, String> failMap = new HashMap<>(16);
        for (int i = 0; i < filevObjs.size(); i++) {
            // 创建每一行的对象
            newObj = helper.generateEmptyDynamicObject();
            Long calPersonId = calPersonIds[i];
            newObj.set("id", calPersonId);
            // 算薪档案版本对象
            filevObj = filevObjs.get(i);
            employeeId = filevObj.getLong("employee.id");

            fillFileInfo(newObj, filevObj, paramMap);

            fillEmployeeInfo(newObj, employeeId, paramMap.get("empposorgrelEmpstageId"), filevObj.getLong("id"));

            calPersonFileIdMap.put(calPersonId, filevObj.getLong("id"));

            // Unlike the unsaved builders, the full task object is set here.
            newObj.set("caltask", taskDy);
            newObj.set("addfiletype", "0");
            // Add-file type is "0" by default, "1" for urgent runs or boids in exceptionFilevs,
            // and "3" whenever isHis is true, because that assignment comes last.
            if (isExc || exceptionFilevs.contains(filevObj.getLong("boid"))) {
                newObj.set("addfiletype", "1");
            }
            if (isHis) {
                newObj.set("addfiletype", "3");
            }
            newObj.set("belongperiod", payrolldate);
            newObj.set("calperiod", calPeriodId);
            newObj.set("taxstatus", TaxStateEnum.UNPUSH.getCode());
            newObj.set("calstatus", CalStateEnum.UNCAL.getCode());
            newObj.set("paystatus", PayStateEnum.UNCREATE.getCode());
            newObj.set("allotstatus", "A");
            if (islssuepayslip) {
                newObj.set("salarystatus", "2");
            } else {
                newObj.set("salarystatus", "1");
            }
            // The row's salary file is the version's boid, which is also the key of
            // salaryFileOnHoldStatusMap.
            Long salaryFileId = filevObj.getLong("boid");
            // Runs after fillFileInfo, so a non-empty status from the hold-file query replaces the
            // value setOnHoldStatus set from onHoldBillMap.
            if (this.salaryFileOnHoldStatusMap != null && this.salaryFileOnHoldStatusMap.size() > 0) {
                String onHoldStatus = this.salaryFileOnHoldStatusMap.get(salaryFileId);
                if (SWCStringUtils.isNotEmpty(onHoldStatus)) {
                    newObj.set("onholdstatus", onHoldStatus);
                }
            }
            newObj.set("bizdatagenstatus", "1");
            newObj.set("retrocal", "0");// 默认标识为非补算
            // 个税直连计算 - 算薪人员待更新个税
            if (isDirectTrdCal) {
                // Marks the row for a later tax update only when the rule is in direct-connect
                // mode (see isTaxDirectConnectMode).
                newObj.set("taxdirectcalstatus", "1");
            }
            objs.add(newObj);
        }
        // 算薪提供扩展逻辑入口
        callExtService(objs);
        // An empty collection skips saving, proration and snapshot registration, but the hold-bill
        // update below still runs.
        if (!SWCObjectUtils.isEmpty(objs)) {
            OperationResult operationResult = saveCalPerson(objs);
            List<IOperateInfo> allErrorOrValidateInfos = operationResult.getAllErrorOrValidateInfo();
            String msg = operationResult.getMessage();
            // Throws only for an overall failure with a message but no per-row details; per-row
            // failures are collected instead and the method continues.
            if (!operationResult.isSuccess() && SWCStringUtils.isNotEmpty(msg)
                && SWCListUtils.isEmpty(allErrorOrValidateInfos)) {
                log.error("保存失败:{}", operationResult);
                throw new KDBizException(msg);
            }
            for (IOperateInfo operateInfo : allErrorOrValidateInfos) {
                String message = operateInfo.getMessage();
                Long pkId = (Long)operateInfo.getPkValue();
                // Errors whose primary key is not among the generated ids are filed under key 0,
                // so several such errors collapse into one entry.
                Long fileVersionId = calPersonFileIdMap.getOrDefault(pkId, 0L);
                failMap.put(fileVersionId, message);
            }

            // Proration is generated for every built row when the task flag is "1", including rows
            // that reported errors.
            if (SWCStringUtils.equals(isHandleProration, "1")) {
                ProrationGenerateService prorationGenerateService = new ProrationGenerateService(this.taskDy, objs);
                prorationGenerateService.generateProration();
            }
            // 记录使用的快照数据
            Map<String, Object> useSnapResult = SWCSnapshotHelper.getInstance().useSnap(snapDataMap);
            // A missing or false success flag aborts the batch with the helper's error message.
            Boolean success = (Boolean)useSnapResult.get("success");
            if (success == null || !success) {
                throw new KDBizException((String)useSnapResult.get("errorMsg"));
            }
        }
        // Must follow the save, since it looks up the newly saved rows of this task to link hold
        // bills.
        resetOnHoldBill(helper);
        return failMap;
    }

    /**
     * 更新算薪人员
     *
     * @param updateCalpersonIds
     * @return
     */
    private Map<Long, String> updateCalPersonList(Set<Long> updateCalpersonIds) {
        // Returns an empty immutable map when there is nothing to update or no file versions were
        // loaded.
        if (CollectionUtils.isEmpty(updateCalpersonIds) || CollectionUtils.isEmpty(filevObjs)) {
            return Collections.emptyMap();
        } else {
            // 更新算薪人员
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
            DynamicObject[] calPersons = helper.loadDynamicObjectArray(updateCalpersonIds.toArray());
            if (calPersons == null || calPersons.length == 0) {
                return Collections.emptyMap();
            }
            Date payrolldate = taskDy.getDate("payrolldate");
            Long calPeriodId = taskDy.getLong("period.id");

            Map<Long, Long> calPersonFileIdMap = new HashMap<>(16);
            Map<Long, String> failMap = new HashMap<>(16);
            Long employeeId;
            Map<String, Long> paramMap = new HashMap<>(2);
            DynamicObjectCollection updateCalPersons = new DynamicObjectCollection();
            // File versions are keyed by boid to match each row's salary file; two versions with
            // the same boid make toMap throw IllegalStateException.
            Map<Long, DynamicObject> filevMap = filevObjs.stream()
                    .collect(Collectors.toMap(filevObj -> filevObj.getLong("boid"), filevObj -> filevObj));

            for (DynamicObject calPerson : calPersons) {
                Long salaryFileId = calPerson.getLong("salaryfile.id");
                Long calPersonId = calPerson.getLong("id");
                DynamicObject filevObj = filevMap.get(salaryFileId);
                updateCalPersons.add(calPerson);
                employeeId = filevObj.getLong("employee.id");
                fillFileInfo(calPerson, filevObj, paramMap);
                fillEmployeeInfo(calPerson, employeeId, paramMap.get("empposorgrelEmpstageId"),
                    filevObj.getLong("id"));
                calPersonFileIdMap.put(calPersonId, filevObj.getLong("id"));
                // Unlike creation, the isHis type "3" and the direct-tax flag are not set on
                // update.
                calPerson.set("addfiletype", "0");
                if (isExc || exceptionFilevs.contains(filevObj.getLong("boid"))) {
                    calPerson.set("addfiletype", "1");
                }
                calPerson.set("belongperiod", payrolldate);
                calPerson.set("calperiod", calPeriodId);
                calPerson.set("taxstatus", TaxStateEnum.UNPUSH.getCode());
                calPerson.set("calstatus", CalStateEnum.UNCAL.getCode());
                calPerson.set("paystatus", PayStateEnum.UNCREATE.getCode());
                calPerson.set("allotstatus", "A");
                if (islssuepayslip) {
                    calPerson.set("salarystatus", "2");
                } else {
                    calPerson.set("salarystatus", "1");
                }
                // Same precedence as creation: a non-empty hold-file status replaces the value
                // from onHoldBillMap.
                if (this.salaryFileOnHoldStatusMap != null && this.salaryFileOnHoldStatusMap.size() > 0) {
                    String onHoldStatus = this.salaryFileOnHoldStatusMap.get(salaryFileId);
                    if (SWCStringUtils.isNotEmpty(onHoldStatus)) {
                        calPerson.set("onholdstatus", onHoldStatus);
                    }
                }
                calPerson.set("bizdatagenstatus", "1");
                calPerson.set("retrocal", "0");
            }
            callExtService(updateCalPersons);
            if (!SWCObjectUtils.isEmpty(updateCalPersons)) {
                OperationResult operationResult = saveCalPerson(updateCalPersons);
                List<IOperateInfo> allErrorOrValidateInfos = operationResult.getAllErrorOrValidateInfo();
                String msg = operationResult.getMessage();
                // Any failed result with a message throws, even when per-row details are present;
                // this differs from the create path.
                if (!operationResult.isSuccess() && SWCStringUtils.isNotEmpty(msg)) {
                    log.error("保存失败:{}", operationResult);
                    throw new KDBizException(msg);
                }
                for (IOperateInfo operateInfo : allErrorOrValidateInfos) {
                    String message = operateInfo.getMessage();
                    Long pkId = (Long)operateInfo.getPkValue();
                    Long fileVersionId = calPersonFileIdMap.getOrDefault(pkId, 0L);
                    failMap.put(fileVersionId, message);
                }
                // 刷新区间备份数据，并清除变更人员的覆盖数据
                String isHandleProration = this.taskDy.getString("ishandleproration");
                // The proration service is built without rows; it compares the updated rows with
                // their backups and returns those that changed.
                if (SWCStringUtils.equals(isHandleProration, "1")) {
                    ProrationGenerateService prorationGenerateService = new ProrationGenerateService(this.taskDy, null);
                    List<DynamicObject> changeDataList = prorationGenerateService.checkAndRefreshProrationBackup(
                        updateCalPersons);
                    // Removes stored proration cover data for the changed rows, so their proration
                    // is not overridden by old manual values.
                    clearPersonProrationCoverData(changeDataList);
                }
                // 记录使用的快照数据
                Map<String, Object> useSnapResult = SWCSnapshotHelper.getInstance().useSnap(snapDataMap);
                // As in creation, snapshot usage collected during filling is registered, and a
                // failure aborts the update.
                Boolean success = (Boolean)useSnapResult.get("success");
                if (success == null || !success) {
                    throw new KDBizException((String)useSnapResult.get("errorMsg"));
                }
            }
            return failMap;
        }
    }

    /**
     * 清除重新维护的人员的覆盖数据
     * 
     * @param changeDataList
     */
    private void clearPersonProrationCoverData(List<DynamicObject> changeDataList) {
        if (CollectionUtils.isEmpty(changeDataList)) {
            return;
        }
        // Deletes every cover record whose calperson is among the changed row ids.
        Set<Long> calPersonIdSet =
            changeDataList.stream().map(changeData -> changeData.getLong("id")).collect(Collectors.toSet());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_proratecoverdata");
        QFilter filter = new QFilter("calperson", "in", calPersonIdSet);
        helper.deleteByFilter(new QFilter[] {filter});
    }

    /**
     * 算薪提供扩展逻辑入口
     *
     * @param objs
     */
    private void callExtService(DynamicObjectCollection objs) {
        // A fresh default plugin and proxy are built on each call; callReplaceIfPresent invokes
        // afterPackagePerson through the proxy.
        ICalPersonAddExtPlugin addCalPersonExtService = new CalPersonAddExtPlugin();
        HRPluginProxy<ICalPersonAddExtPlugin> hrPluginProxy = HRPlugInProxyFactory.create(addCalPersonExtService,
            ICalPersonAddExtPlugin.class, "kd.sdk.swc.hsas.business.extpoint.payroll.ICalPersonAddExtPlugin", null);
        // The hook receives the rows together with the task window, which may be the
        // setter-supplied dates rather than the task's.
        AfterAddCalpersonEventArgs afterAddCalpersonEventArgs = new AfterAddCalpersonEventArgs(objs);
        afterAddCalpersonEventArgs.setStartDate(this.startDate);
        afterAddCalpersonEventArgs.setEndDate(this.endDate);
        hrPluginProxy.callReplaceIfPresent(p -> {
            p.afterPackagePerson(afterAddCalpersonEventArgs);
            return null;
        });
    }

    /**
     * Invokes the save operation in-process, with option variables that skip the right and
     * data-permission checks.
     */
    private OperationResult saveCalPerson(DynamicObjectCollection calPersonCol) {
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", "true");
        operateOption.setVariableValue("skipCheckDataPermission", "true");
        operateOption.setVariableValue("skipCheckSpecialDataPermission", "true");
        OperationServiceImpl opImpl = new OperationServiceImpl();
        return opImpl.localInvokeOperation("save", calPersonCol.toArray(new DynamicObject[0]), operateOption);
    }

    /**
     * 外部工资数据转换：创建算薪人员
     * 
     * @return
     */
    public DynamicObjectCollection createWriteInCalPersonList() {
        // Used for importing external payroll data: rows are built and passed to the extension
        // hook but not saved, and snapshot use is not registered.
        queryFile();
        // 批量获取档案的员工信息，个税信息，相关经历信息
        batchGetFileData();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObjectCollection objs = new DynamicObjectCollection();
        Date payrolldate = taskDy.getDate("payrolldate");
        Long calPeriodId = taskDy.getLong("period.id");
        DynamicObject newObj;
        DynamicObject filevObj;
        Long employeeId;
        Map<String, Long> paramMap = new HashMap<>(2);
        for (int i = 0; i < filevObjs.size(); i++) {
            newObj = helper.generateEmptyDynamicObject();
            filevObj = filevObjs.get(i);
            employeeId = filevObj.getLong("employee.id");

            fillFileInfo(newObj, filevObj, paramMap);

            fillEmployeeInfo(newObj, employeeId, paramMap.get("empposorgrelEmpstageId"), filevObj.getLong("id"));

            // Add-file type follows the same precedence as creation, with isHis winning.
            newObj.set("caltask", payrolltaskId);
            newObj.set("addfiletype", "0");
            if (isExc || exceptionFilevs.contains(filevObj.getLong("boid"))) {
                newObj.set("addfiletype", "1");
            }
            if (isHis) {
                newObj.set("addfiletype", "3");
            }
            newObj.set("belongperiod", payrolldate);
            newObj.set("calperiod", calPeriodId);
            // 外部工资数据转换，计算状态直接设为已计算，补算标识为否
            String taskType = taskDy.getString("tasktype");
            // Only task type "0" gets status fields here, with calstatus set to fully calculated;
            // for other task types the status fields keep the generated defaults.
            if (SWCStringUtils.equals("0", taskType)) {
                newObj.set("taxstatus", TaxStateEnum.UNPUSH.getCode());
                newObj.set("calstatus", CalStateEnum.ALL_CALED.getCode());
                newObj.set("paystatus", PayStateEnum.UNCREATE.getCode());
                newObj.set("allotstatus", "A");
                if (islssuepayslip) {
                    newObj.set("salarystatus", "2");
                } else {
                    newObj.set("salarystatus", "1");
                }
                newObj.set("retrocal", "0");
            }
            objs.add(newObj);
        }
        // 算薪提供扩展逻辑入口
        callExtService(objs);
        // Returned unsaved; saving and any hold-bill linking are left to the caller.
        return objs;
    }

    /**
     * Writes the saved row id of this task into the caltableid field of hold bills for files that
     * have a hold status.
     */
    private void resetOnHoldBill(SWCDataServiceHelper helper) {
        if (onholdFileIds.size() > 0) {
            // The same filter, by salary file and task, serves both the calperson query and the
            // hold-bill query, so both entities must have those fields.
            QFilter qFilter = new QFilter("salaryfile", "in", onholdFileIds);
            qFilter.and(new QFilter("caltask", "=", payrolltaskId));
            DynamicObjectCollection calpersons =
                helper.queryOriginalCollection("id,salaryfile.id", qFilter.toArray());
            // If one file has several rows in this task, the merge function keeps the first id
            // returned.
            Map<Long, Long> onholdPersonMap = calpersons.stream()
                .collect(Collectors.toMap(o -> o.getLong("salaryfile.id"), o -> o.getLong("id"), (v1, v2) -> v1));

            SWCDataServiceHelper onholdHelper = new SWCDataServiceHelper("hsas_onholdbill");
            DynamicObject[] onholdbills = onholdHelper.query("id,salaryfile.id,caltableid", qFilter.toArray());
            for (DynamicObject onholdbill : onholdbills) {
                long fileId = onholdbill.getLong("salaryfile.id");
                // A bill whose file has no saved row in this task gets a null caltableid.
                onholdbill.set("caltableid", onholdPersonMap.get(fileId));
            }
            // Every matched bill is saved, even when its value did not change.
            onholdHelper.save(onholdbills);
        }
    }

    /**
     * 将员工信息填写到算薪人员上
     *
     * @param newObj
     * @param employeeId
     * @param empposorgrelEmpstageId
     */
    private void fillEmployeeInfo(DynamicObject newObj, Long employeeId, Long empposorgrelEmpstageId, Long fileVid) {
        // 员工人员信息
        String empnumber = null;
        // 姓名
        String name = null;
        Long employeevId = 0L;
        // 获取工作经历快照信息
        Long empentrelsndetId = 0L;
        Long empentrelsnapId = 0L;
        // 获取月度试用期快照信息
        Long trialperiodsndetId = 0L;
        Long trialperiodsnapId = 0L;
        // 获取服务年限快照信息
        Long perserlensndetId = 0L;
        Long perserlensnapId = 0L;
        // 获取离职信息快照信息
        Long terminationinfosndetId = 0L;
        Long terminationinfosnapId = 0L;
        // 员工人员信息
        DynamicObject employee = getLastDy(employeeMap.get(employeeId));
        // Without an employee record, number and name stay null and the version id stays 0.
        if (employee != null) {
            empnumber = employee.getString("empnumber");
            employeevId = employee.getLong("sourcevid");
            name = employee.getString("name");
        }
        // Looks up work experience by the empstage taken from the file's position snapshot; a null
        // stage finds no group.
        DynamicObject empentrel = getLastDy(empentrelMap.get(empposorgrelEmpstageId));
        if (empentrel != null) {
            empentrelsndetId = empentrel.getLong("snapdet.id");
            empentrelsnapId = empentrel.getLong("snapid");

            setUsedSnapRel(empentrelsndetId, empentrelsnapId, "hsbs_empentrelsndet");
        }
        // Main assignment resolved in getMainAssignment; it keys the three lookups below and the
        // tax-residency fallback.
        Long assignmentId = fileAssignmentMap.get(fileVid);
        // Without a position-snapshot stage, the trial, service-length and termination ids all
        // stay 0.
        if (empposorgrelEmpstageId != null) {
            // 月度试用期快照信息
            DynamicObject trialperiod = getLastDy(trialperiodMap.get(assignmentId + "_" + empposorgrelEmpstageId));
            if (trialperiod != null) {
                trialperiodsndetId = trialperiod.getLong("snapdet.id");
                trialperiodsnapId = trialperiod.getLong("snapid");
                setUsedSnapRel(trialperiodsndetId, trialperiodsnapId, "hsbs_trialperiodsndet");
            }

            // 服务年限快照信息
            DynamicObject perserlenv = getLastDy(perserlenMap.get(assignmentId + "_" + empposorgrelEmpstageId));
            if (perserlenv != null) {
                perserlensndetId = perserlenv.getLong("snapdet.id");
                perserlensnapId = perserlenv.getLong("snapid");
                setUsedSnapRel(perserlensndetId, perserlensnapId, "hsbs_perserlensndet");
            }

            // 获取离职信息快照数据
            DynamicObject terminationinfo = getLastDy(terminationinfoMap.get(assignmentId + "_" + empposorgrelEmpstageId));
            if (terminationinfo != null) {
                terminationinfosndetId = terminationinfo.getLong("snapdet.id");
                terminationinfosnapId = terminationinfo.getLong("snapid");
                setUsedSnapRel(terminationinfosndetId, terminationinfosnapId, "hsbs_terminationinfosndet");
            }
        }
        // Employee must be set before fillEmployeeTaxCNInfo, which reads it back from the row.
        newObj.set("employee", employeeId);
        fillEmployeeTaxCNInfo(newObj, this.isMatchByEmployee, assignmentId);
        newObj.set("empnumber", empnumber);
        newObj.set("employeev", employeevId);
        newObj.set("name", name);
        newObj.set("empentrelsndet", empentrelsndetId);
        newObj.set("empentrelsnapid", empentrelsnapId);
        newObj.set("trialperiodsndet", trialperiodsndetId);
        newObj.set("trialperiodsnapid", trialperiodsnapId);
        newObj.set("perserlensndet", perserlensndetId);
        newObj.set("perserlensnapid", perserlensnapId);
        newObj.set("terminationinfosndet", terminationinfosndetId);
        newObj.set("terminationinfosnapid", terminationinfosnapId);
    }

    /**
     * 将员工个税信息填写到算薪人员上
     *
     * @param newObj
     * @param isMatchByEmployee 是否仅按员工匹配
     * @param assignmentId 主任职经历
     */
    private void fillEmployeeTaxCNInfo(DynamicObject newObj, boolean isMatchByEmployee, Long assignmentId) {
        // Relies on fillFileInfo having already set the row's assignment; with none, all tax
        // fields are zeroed.
        DynamicObject assignment = (DynamicObject)newObj.get("assignment");
        // 如果任职经历为空，返回空的个税信息
        if (assignment == null) {
            setCalPersonTaxCnPropValue(newObj);
            return;
        }

        Long employeeId = newObj.getLong("employee");
        Long assignmentId0 = assignment.getLong("id");
        // An employee with no tax-residency data, including the case where the map was emptied
        // because tax calculation is off, gets zeros.
        Map<Long, List<DynamicObject>> assignmentMap = this.employeeTaxCNMap.get(employeeId);
        if (assignmentMap == null) {
            setCalPersonTaxCnPropValue(newObj);
            return;
        }

        // 通过任职经历id获取到税任信息列表
        List<DynamicObject> employeeTaxCNs = assignmentMap.get(assignmentId0);

        // 如果未匹配到，且配置为仅根据人员取值，则同算薪档案取主任职经历规则，取同一人员下第一个特设记录信息
        if (employeeTaxCNs == null || employeeTaxCNs.isEmpty()) {
            // 未配置跨任职匹配，返回空的个税信息
            if (!isMatchByEmployee) {
                setCalPersonTaxCnPropValue(newObj);
                return;
            }
            // Fallback used only when isMatchByEmployee is true. For example, records under
            // assignments A1 and A2, a file on A3, and main assignment A1 resolve to A1's list.
            int assignmentCount = assignmentMap.size();
            // 员工下无人员个税，返回空的个税信息
            if (assignmentCount == 0) {
                setCalPersonTaxCnPropValue(newObj);
                return;
            }
            // 员工下仅有一个任职经历，取该经历下的特设记录
            if (assignmentCount == 1) {
                // With exactly one assignment holding records, that assignment's list is used
                // whatever the main assignment is.
                employeeTaxCNs = assignmentMap.entrySet().iterator().next().getValue();
            } else { // 多个任职经历，取主任职经历
                // 主任职为空，则返回空的个税信息
                if (assignmentId == null) {
                    setCalPersonTaxCnPropValue(newObj);
                    return;
                }
                employeeTaxCNs = assignmentMap.get(assignmentId);
                // 主任职经历下无个税，则返回空的个税信息
                if (employeeTaxCNs == null || employeeTaxCNs.isEmpty()) {
                    setCalPersonTaxCnPropValue(newObj);
                    return;
                }
            }
        }
        // Guard for the direct match or fallback leaving an empty list.
        if (employeeTaxCNs == null || employeeTaxCNs.isEmpty()) {
            setCalPersonTaxCnPropValue(newObj);
            return;
        }
        // The first record of the list is used; the list order is the one returned by
        // EmployeeTaxCNHelper.
        DynamicObject employeeTaxCN = employeeTaxCNs.get(0);

        // 填写税信息
        newObj.set("taxunit", employeeTaxCN.getLong("snapdet.taxunit.id"));
        // The snapshot detail and snapshot ids are recorded both on the row and in snapDataMap.
        long employeeTaxCNSnDetId = employeeTaxCN.getLong("snapdet.id");
        long employeeTaCNSnApId = employeeTaxCN.getLong("snapid");
        newObj.set("employeetaxcnsndet", employeeTaxCNSnDetId);
        newObj.set("employeetaxcnsnapid", employeeTaCNSnApId);
        setUsedSnapRel(employeeTaxCNSnDetId, employeeTaCNSnApId, "hsbs_employeetaxcnsndet");
    }

    /**
     * Zeroes the tax unit and both tax-residency snapshot fields, so a reused or updated row keeps
     * no earlier values.
     */
    private void setCalPersonTaxCnPropValue(DynamicObject newObj) {
        newObj.set("employeetaxcnsndet", 0L);
        newObj.set("employeetaxcnsnapid", 0L);
        newObj.set("taxunit", 0L);
    }

    /**
     * 是否启用个税直连模式计算个税
     *
     * @return
     */
    private boolean isTaxDirectConnectMode() {
        // Reads the rule fields fresh by task id instead of from taskDy; a missing task gives
        // false.
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject task = taskHelper.queryOriginalOne(
            "calrulev.opentaxcal,calrulev.istrdtaxcal,calrulev.trdtaxcalmethod",
            new QFilter[] {new QFilter("id", "=", payrolltaskId)});
        if (task == null) {
            return false;
        }
        String openTaxCalVal = task.getString("calrulev.opentaxcal");
        boolean istrdtaxcal = task.getBoolean("calrulev.istrdtaxcal");
        String trdTaxCalMethod = task.getString("calrulev.trdtaxcalmethod");
        // True only when opentaxcal and trdtaxcalmethod both equal "2" and istrdtaxcal is set.
        return "2".equals(openTaxCalVal) && istrdtaxcal && "2".equals(trdTaxCalMethod);
    }

    /**
     * 将算薪档案和任职记录上的信息填入算薪人员
     *
     * @param newObj
     * @param filevObj
     */
    private void fillFileInfo(DynamicObject newObj, DynamicObject filevObj, Map<String, Long> paramMap) {
        // Copies organization fields and position/on-job snapshot ids onto the row and writes the
        // position snapshot's empstage id into paramMap.
        long fileBoid = filevObj.getLong("boid");
        // 任职记录id
        Long empposorgrelId = filevObj.getLong("empposorgrel.id");
        String fileNumber = filevObj.getString("number");
        Long orgId = filevObj.getLong("org.id");
        Long adminorgId = filevObj.getLong("adminorg.id");
        Long empgroupId = filevObj.getLong("empgroup.id");

        Long empposorgrelsndetId = 0L;
        Long empposorgrelsnapId = 0L;
        Long empjobrelsndetId = 0L;
        Long empjobrelsnapidId = 0L;

        // The file's own assignment, not the main one, is set on the row and keys the on-job
        // lookup.
        DynamicObject assignment = filevObj.getDynamicObject("assignment");
        Long assignmentId = 0L;
        if (assignment != null) {
            assignmentId = assignment.getLong("id");
        }

        Long empstageId = 0L;

        // 任职记录快照
        DynamicObject empposorgrel = getLastDy(empposorgrelMap.get(empposorgrelId));
        // Stays 0 without a position snapshot, so the on-job search then matches only rows whose
        // orgrelseq is 0.
        int orgrelSeq = 0;
        // Cleared first, so a file without a position snapshot does not take the previous file's stage.
        paramMap.remove("empposorgrelEmpstageId");
        if (empposorgrel != null) {
            empposorgrelsndetId = empposorgrel.getLong("snapdet.id");
            empposorgrelsnapId = empposorgrel.getLong("snapid");
            // 当前任职信息版本号
            orgrelSeq = empposorgrel.getInt("snapdet.orgrelseq");
            empstageId = empposorgrel.getLong("snapdet.empstage.id");
            // paramMap is written only when a position snapshot exists.
            paramMap.put("empposorgrelEmpstageId", empstageId);
            setUsedSnapRel(empposorgrelsndetId, empposorgrelsnapId, "hsbs_empposorgrelsndet");
        }
        if (empstageId != null) {
            // 取当月在岗快照
            DynamicObject empjobrel = getLastEmpJobRelData(empjobrelMap.get(assignmentId + "_" + empstageId), orgrelSeq);
            // Ids stay 0 when no on-job record matches the current orgrelseq.
            if (empjobrel != null) {
                empjobrelsndetId = empjobrel.getLong("snapdet.id");
                empjobrelsnapidId = empjobrel.getLong("snapid");
                setUsedSnapRel(empjobrelsndetId, empjobrelsnapidId, "hsbs_empjobrelsndet");
            }
        }
        newObj.set("filenumber", fileNumber);
        newObj.set("salaryfilev", filevObj);
        newObj.set("salaryfile", fileBoid);
        newObj.set("org", orgId);
        newObj.set("adminorg", adminorgId);
        newObj.set("empgroup", empgroupId);
        newObj.set("empposorgrelsndet", empposorgrelsndetId);
        newObj.set("empposorgrelsnapid", empposorgrelsnapId);
        newObj.set("assignment", assignment);
        newObj.set("empjobrelsndet", empjobrelsndetId);
        newObj.set("empjobrelsnapid", empjobrelsnapidId);

        // Sets the initial hold status from onHoldBillMap; the callers may replace it afterwards
        // with the hold-file status.
        setOnHoldStatus(newObj, fileBoid);
    }

    /**
     * Scans backwards, so among rows ordered by start date it returns the latest one whose
     * orgrelseq equals the current position version; for example, sequences 1, 2, 2 with target 2
     * return the third row.
     */
    private DynamicObject getLastEmpJobRelData(List<DynamicObject> dataList, int orgrelSeq) {
        if (SWCListUtils.isEmpty(dataList)) {
            return null;
        }
        DynamicObject obj = null;
        for (int index = dataList.size() - 1; index >= 0; index--) {
            obj = dataList.get(index);
            if (obj.getInt("snapdet.orgrelseq") == orgrelSeq) {
                return obj;
            }
        }
        return null;
    }

    /**
     * Records snapshot usage per detail entity. Each snapId maps to a single detail id, so if two
     * files use the same snapId, the later call replaces the earlier entry.
     */
    private void setUsedSnapRel(Long sndetId, Long snapId, String sndetNumber) {
        Map<Long, List<Long>> usedDataMap = this.snapDataMap.computeIfAbsent(sndetNumber, o1 -> new HashMap<>(500));
        usedDataMap.put(snapId, Collections.singletonList(sndetId));
    }

    /**
     * Maps the bill's status code to a row hold status: on-hold and to-pay give "2", release gives
     * "1", and stop-pay gives "4".
     */
    private void setOnHoldStatus(DynamicObject newObj, long fileBoid) {
        // 查询档案是否在停发单中，有则设置停发状态
        String onHoldStatus = this.onHoldBillMap.get(fileBoid);
        if (SWCStringUtils.isNotEmpty(onHoldStatus)) {
            // 待发/紧急待发状态，对应算薪人员的待发状态
            int onHoldCode = Integer.parseInt(onHoldStatus);
            // Integer.parseInt throws NumberFormatException if a non-empty map value is not
            // numeric.
            if (onHoldCode == OnHoldStatusEnum.STATUS_ONHOLD.getCode()
                || onHoldCode == OnHoldStatusEnum.STATUS_TOPAY.getCode()) {
                newObj.set("onholdstatus", "2");
            } else if (onHoldCode == OnHoldStatusEnum.STATUS_RELEASE.getCode()) {
                newObj.set("onholdstatus", "1");
            } else if (onHoldCode == OnHoldStatusEnum.STATUS_STOPPAY.getCode()) {
                newObj.set("onholdstatus", "4");
            }
            // The boid is recorded for any non-empty status, including codes that matched no
            // branch above.
            this.onholdFileIds.add(fileBoid);
        }
    }

    /**
     * Returns the last element, or null for a null or empty list; callers rely on the query order
     * to make that the latest record.
     */
    public DynamicObject getLastDy(List<DynamicObject> dys) {
        if (dys == null) {
            return null;
        } else {
            return dys.size() > 0 ? dys.get(dys.size() - 1) : null;
        }
    }

    /**
     * 税申报参数信息：是否按人员匹配
     * 
     * @return
     */
    public boolean isMatchByEmployee() {
        // Reads the tax-declare salary parameter; a missing or empty parameter map means matching
        // by person is off.
        Map<String, Object> paramMap = SWCSalaryParameterServiceHelper.getSalaryParam("hsbs_taxcaldeclare");
        if (paramMap == null || paramMap.size() == 0) {
            return false;
        }
        // 是否按人员匹配
        return MapUtils.getBoolean(paramMap, "ismatchbyperson");
    }
}
