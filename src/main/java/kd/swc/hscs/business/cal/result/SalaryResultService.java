/*
 * Builds and stores one salary result per calculated person of a calculation task. The public
 * entry reads the cal persons and their cal tables, finds the total and net salary items from the
 * task's rule version, sums the previous period's totals per salary file, collects per-table
 * amounts and lets a SalaryMapDecorator adjust them. initSalaryResult then creates or refreshes
 * each result, including growth against the previous period. Everything is written in a new
 * transaction that deletes the task's old results for those salary files before saving.
 */
package kd.swc.hscs.business.cal.result;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.common.vo.CalResultVO;

/**
 * 薪酬计算结果服务
 *
 */
public class SalaryResultService {

    private static final Log logger = LogFactory.getLog(SalaryResultService.class);

    /**
     * Overload with no existing results; its decorator copies total and net values from
     * calResultList into the maps by cal table id, skipping entries whose proration index is not
     * 0. Because the decorator runs after the table amounts are read, a result value overrides the
     * stored amount for the same table, and a later VO for the same table wins over an earlier
     * one.
     */
    public void saveSalaryResultList(List<Long> calPersonIdList,
                                     List<CalResultVO> calResultList,
                                     DynamicObject task) {
        saveSalaryResultList(calPersonIdList, Maps.newHashMap(), task,
                (totalSalaryMap, netSalaryMap, totalSalaryItemId, netSalaryItemId) -> {
                    for (CalResultVO calResultVO : calResultList) {
                        if (calResultVO.getProrationIndex() != 0) {
                            continue;
                        }
                        if (Objects.equals(totalSalaryItemId, calResultVO.getSalaryItemId())
                                && null != calResultVO.getCalResultValue()) {
                            // The value goes through its string form, so it must print as a plain
                            // decimal number or the BigDecimal constructor throws.
                            totalSalaryMap.put(calResultVO.getCalTableId(), new BigDecimal(calResultVO.getCalResultValue().toString()));
                        }
                        if (Objects.equals(netSalaryItemId, calResultVO.getSalaryItemId())
                                && null != calResultVO.getCalResultValue()) {
                            netSalaryMap.put(calResultVO.getCalTableId(), new BigDecimal(calResultVO.getCalResultValue().toString()));
                        }
                    }
                });
    }

    /**
     * existResult is keyed by cal table id; its entries are saved as they are and kept out of the
     * delete. The decorator receives both maps after the table amounts are filled and may change
     * them in place before results are built.
     */
    public void saveSalaryResultList(List<Long> calPersonIdList,
                                     Map<Long, DynamicObject> existResult,
                                     DynamicObject task, SalaryMapDecorator salaryMap) {
        logger.info("saveSalaryResultList begin,calResultList.size:{},time={}", calPersonIdList.size(), System.currentTimeMillis());
        SWCDataServiceHelper resultHelper = new SWCDataServiceHelper("hsas_salaryresult");
        // 计算人员
        DynamicObject[] calPersons = getCalPersonById(calPersonIdList);
        // 计算表
        DynamicObject[] caltables = getCalTableListWithoutProration(calPersonIdList);
        // Salary file ids of the cal persons, used both to fetch previous results and to scope the
        // delete.
        List<Long> fileIds = Arrays.stream(calPersons).map(obj -> obj.getLong("salaryfile.id")).collect(Collectors.toList());
        // 薪酬项目
        SWCDataServiceHelper calRuleHisHelper = new SWCDataServiceHelper("hsas_calrule");
        // The rule version referenced by the task names the total and net salary items; an item id
        // of 0 is treated below as unset.
        DynamicObject calRuleHis = calRuleHisHelper.queryOne("totalsalary.id,netsalary.id", task.getLong("calrulev.id"));
        long totalsalaryItemId = calRuleHis.getLong("totalsalary.id");
        long netsalaryItemId = calRuleHis.getLong("netsalary.id");
        // 获取上期的发放结果
        // 任务类型为正常发放
        long prePeriodPk = getPrePeriodPk(task);
        Map<Long, BigDecimal> preTotalSalaryMap = new HashMap<>(16);
        // Previous totals are gathered only for task type "0" when a previous period and both
        // salary items exist; otherwise the map stays empty and no result gets growth figures.
        if (SWCStringUtils.equals(task.getString("tasktype"), "0")
                && prePeriodPk != 0L
                && totalsalaryItemId != 0L
                && netsalaryItemId != 0L) {
            DynamicObject[] preResults = getPreResults(resultHelper, task, fileIds, prePeriodPk);
            // A salary file can have several previous results, e.g. 3000 and 2000 in that period,
            // so their totals are summed per file to 5000.
            for (DynamicObject preResult : preResults) {
                long fileId = preResult.getLong("salaryfile.id");
                BigDecimal totalSalary = preTotalSalaryMap.get(fileId);
                if (totalSalary != null) {
                    preTotalSalaryMap.put(fileId, totalSalary.add(preResult.getBigDecimal("totalsalary")));
                } else {
                    preTotalSalaryMap.put(fileId, preResult.getBigDecimal("totalsalary"));
                }
            }
        }
        // 获取计算人员的总额
        Map<Long, BigDecimal> totalSalaryMap = new HashMap<>(16);
        // 获取计算人员的税后净额
        Map<Long, BigDecimal> netSalaryMap = new HashMap<>(16);

        // 获取参数 是否货币控制
        Map<String, Object> paramMap =SWCSalaryParameterServiceHelper
                .getSalaryParam("saitemcurrency");
        // A missing parameter means no currency control, so amounts then come from the
        // original-currency column.
        Boolean isCurrencyControl = (Boolean)paramMap.getOrDefault("iscurrencycontrol", Boolean.FALSE);
        for (DynamicObject caltable : caltables) {
            DynamicObjectCollection entrys = caltable.getDynamicObjectCollection("hsas_caltableentry");
            for (DynamicObject entry : entrys) {
                // Only the non-prorated entry (index 0) counts; the maps are keyed by table, so
                // prorated segments would otherwise overwrite the whole-period amount.
                if (entry.getInt("slprorationindex") != 0) {
                    continue;
                }
                boolean isTotalSalary = totalsalaryItemId == entry.getLong("salaryitem.id");
                boolean isNetSalary = netsalaryItemId == entry.getLong("salaryitem.id");
                // 开启货币控制时读取计算金额列，否则读取原币金额列
                BigDecimal value = isCurrencyControl ? entry.getBigDecimal("calamountvalue") : entry.getBigDecimal("oriamountvalue");
                // Keyed by cal table id, not person; a null amount leaves the table absent, which
                // later gives a new result a null total and no growth.
                if (isTotalSalary && value != null) {
                    totalSalaryMap.put(caltable.getLong("id"), value);
                }

                if (isNetSalary && value != null) {
                    netSalaryMap.put(caltable.getLong("id"), value);
                }
            }
        }
        // Called after the table amounts are collected, so the decorator's values win for any
        // table id it touches.
        salaryMap.decorate(totalSalaryMap, netSalaryMap, totalsalaryItemId, netsalaryItemId);
        logger.info("totalSalaryMap:{},netSalaryMap:{}", totalSalaryMap.toString(), netSalaryMap.toString());
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_salaryresult");
        List<DynamicObject> results = new ArrayList<>(calPersons.length);
        // One user id and timestamp are shared by every result written in this call.
        Long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        // 计算人员id和计算表id的映射
        Map<Long, Long> personCaltableIdMap = Arrays.stream(caltables).collect(Collectors.toMap(key -> key.getLong("calpersonid"), value -> value.getLong("id")));
        for (DynamicObject calPerson : calPersons) {
            Long caltableId = personCaltableIdMap.get(calPerson.getLong("id"));
            if (caltableId == null) {
                logger.info("caltableId is null");
                continue;
            }
            initSalaryResult(task, preTotalSalaryMap, totalSalaryMap, netSalaryMap, type, results, userId, now, caltableId, calPerson, existResult);
        }
        logger.info("results.size:{}", results.size());
        // 1. 先根据任务和薪资档案删除旧数据
        // 2. 新数据创建保存
        TXHandle required = TX.requiresNew();
        try {
            QFilter taskFilter = new QFilter("caltask", "=", task.getLong("id"));
            QFilter salaryFileFilter = new QFilter("salaryfile", "in", fileIds);
            // 已有结果先保存
            if (!CollectionUtils.isEmpty(existResult)) {
                DynamicObject[] values = existResult.values().toArray(new DynamicObject[0]);
                resultHelper.save(values);
                Set<Long> existIds = Arrays.stream(values).map(obj -> obj.getLong("id")).collect(Collectors.toSet());
                // 去除已存在的，才能删除，否则会将刚存入的数据删除
                salaryFileFilter.and(new QFilter("id", "not in", existIds));
                // 从新结果中去除已保存的数据，避免重复保存
                Iterator<DynamicObject> iterator = results.iterator();
                // initSalaryResult put the same existing objects into results, so they match by id
                // here; new instances still have id 0 and are kept.
                while (iterator.hasNext()) {
                    long id = iterator.next().getLong("id");
                    if (id != 0L && existIds.contains(id)) {
                        iterator.remove();
                    }
                }
            }
            // Deletes every result of this task for these salary files, sparing the just-saved
            // ones when existResult is not empty; with no existing results all earlier rows for
            // those files are replaced.
            resultHelper.deleteByFilter(new QFilter[]{taskFilter, salaryFileFilter});
            if (!CollectionUtils.isEmpty(results)) {
                resultHelper.save(results.toArray(new DynamicObject[0]));
            }
            required.commit();
        } catch (Exception e) {
            logger.error("saveSalaryResultList fail", e);
            // Any failure rolls back the delete and the saves together and is rethrown as a
            // business exception carrying the original message.
            required.markRollback();
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        } finally {
            required.close();
        }
        logger.info("saveSalaryResultList end,time={}", System.currentTimeMillis());
    }

    /**
     * Appends one result for the cal table to results: a new instance filled from the task and
     * person when existResult has none for that table, otherwise the existing object with its
     * stored total kept. In both cases the modifier fields and the growth figures against the
     * previous total of the person's salary file are reset.
     */
    private void initSalaryResult(DynamicObject task, Map<Long, BigDecimal> preTotalSalaryMap, Map<Long, BigDecimal> totalSalaryMap, Map<Long, BigDecimal> netSalaryMap, DynamicObjectType type, List<DynamicObject> results, Long userId, Date now, Long caltableId, DynamicObject calPerson, Map<Long, DynamicObject> existResult) {
        BigDecimal totalSalary;
        DynamicObject salaryResult = existResult.get(caltableId);
        if (salaryResult == null) {
            totalSalary = totalSalaryMap.get(caltableId);
            // 无已有结果，表示新增薪资结果
            salaryResult = (DynamicObject) type.createInstance();
            // 初始化数据
            salaryResult.set("totalsalary", totalSalary);
            salaryResult.set("caltableid", caltableId);
            salaryResult.set("netsalary", netSalaryMap.get(caltableId));
            salaryResult.set("currency", task.get("payrollgroupv.currency.id"));
            salaryResult.set("org", calPerson.getLong("org.id"));
            salaryResult.set("adminorg", calPerson.getLong("adminorg.id"));
            salaryResult.set("company", calPerson.getLong("empposorgrelsndet.company.id"));
            // department is filled from the same administrative org id as adminorg.
            salaryResult.set("department", calPerson.getLong("adminorg.id"));
            salaryResult.set("position", calPerson.getLong("empposorgrelsndet.position.id"));
            salaryResult.set("job", calPerson.getLong("empposorgrelsndet.job.id"));
            salaryResult.set("joblevel", calPerson.getLong("empjobrelsndet.joblevel.id"));
            salaryResult.set("jobgrade", calPerson.getLong("empjobrelsndet.jobgrade.id"));
            salaryResult.set("laborrelstatus", calPerson.getLong("empentrelsndet.laborrelstatus.id"));
            salaryResult.set("laborreltype", calPerson.getLong("empentrelsndet.laborreltype.id"));
            salaryResult.set("caltask", task.getLong("id"));
            salaryResult.set("calperiodtype", task.getLong("periodtype.id"));
            salaryResult.set("calperiod", task.getLong("period.id"));
            salaryResult.set("startdate", task.getDate("startdate"));
            salaryResult.set("enddate", task.getDate("enddate"));
            salaryResult.set("person", calPerson.getLong("employee.id"));
            salaryResult.set("salaryfile", calPerson.getLong("salaryfile.id"));
            salaryResult.set("enterprise", calPerson.getLong("empentrelsndet.enterprise.id"));
            salaryResult.set("payrollgroup", task.getLong("payrollgroup.id"));
            salaryResult.set("calrule", task.getLong("calrule.id"));
            salaryResult.set("payrollscene", task.getLong("payrollscene.id"));
            // 初始化创建人
            salaryResult.set("creator", userId);
            salaryResult.set("createtime", now);
        } else {
            totalSalary = salaryResult.getBigDecimal("totalsalary");
            salaryResult.set("growthamount", null);
            salaryResult.set("growthrate", null);
        }
        // Growth displays default to a dash placeholder and are overwritten only when a previous
        // total applies.
        salaryResult.set("growamountshow", "——");
        salaryResult.set("growrateshow", "——");
        salaryResult.set("modifier", userId);
        salaryResult.set("modifytime", now);
        // 获取上期的发放结果
        BigDecimal preTotalSalary = preTotalSalaryMap.get(calPerson.getLong("salaryfile.id"));
        boolean isHasPre = false;
        // 是否有上期的发放结果的标志
        if (preTotalSalary != null && totalSalary != null
                && "0".equals(task.getString("tasktype"))) {
            //保留两位小数
            BigDecimal growSalary = totalSalary.subtract(preTotalSalary).setScale(2, 4);
            // A previous total of 0 still sets ishaspre and the growth amount, but the rate
            // display keeps its placeholder and growthrate is left unset.
            isHasPre = true;
            // 除数不能为0
            if (preTotalSalary.compareTo(BigDecimal.ZERO) != 0) {
                // Example: total 5500 and previous 5000 give growth 500.00 and rate
                // 500.00*100/5000 = 10.00; rounding mode 4 is BigDecimal.ROUND_HALF_UP at two
                // decimals.
                BigDecimal growRate = growSalary.multiply(new BigDecimal("100")).divide(preTotalSalary, 2, 4);
                // 涨幅
                salaryResult.set("growrateshow", growRate.toPlainString());
                salaryResult.set("growthrate", growRate);
            }
            // 增量
            salaryResult.set("growthamount", growSalary);
            salaryResult.set("growamountshow", growSalary.toPlainString());
        }
        // 本期或上期总额为空时，不显示增量和涨幅
        salaryResult.set("ishaspre", isHasPre);
        results.add(salaryResult);
    }

    /**
     * Loads the cal persons with the org, position, job and labor relation fields that new results
     * copy; ids with no row are simply absent from the array.
     */
    private DynamicObject[] getCalPersonById(List<Long> calPersonIdList) {
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        String selectProperties = "id,org.id,adminorg.id,empposorgrelsndet.company.id,"
                + "empposorgrelsndet.position.id,empposorgrelsndet.job.id,empjobrelsndet.joblevel.id,"
                + "empjobrelsndet.jobgrade.id,empentrelsndet.laborrelstatus.id,empentrelsndet.enterprise.id,"
                + "empentrelsndet.laborreltype.id,employee.id,salaryfile.id";
        QFilter filter = new QFilter("id", "in", calPersonIdList);
        DynamicObject[] calPersons = calPersonHelper.query(selectProperties, new QFilter[]{filter});
        return calPersons;
    }

    /**
     * Loads the cal tables of those persons with only the item, both amount columns and the
     * proration index of each entry; prorated entries are included and filtered by the caller.
     */
    private DynamicObject[] getCalTableListWithoutProration(List<Long> calPersonIdList) {
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
        String selectProperties =
                "id,hsas_caltableentry.salaryitem,hsas_caltableentry.calamountvalue,hsas_caltableentry.oriamountvalue,calpersonid,hsas_caltableentry.slprorationindex";
        QFilter filter = new QFilter("calpersonid", "in", calPersonIdList);
        return calTableHelper.query(selectProperties, new QFilter[]{filter});
    }

    /**
     * 获取薪资起始日期小于此次薪资起始日期的最近的算薪期间ID
     */
    private long getPrePeriodPk(DynamicObject task) {
        Date salaryStartDate = task.getDate("startdate");
        SWCDataServiceHelper periodHelper = new SWCDataServiceHelper("hsbs_calperiod");

        // With no period type there is nothing to compare, so 0 is returned, which the caller
        // treats as no previous period.
        long periodtypeId = task.getLong("periodtype.id");
        if (0L == periodtypeId) {
            return 0;
        }
        // Takes the latest period of the same type that starts strictly before the task's start
        // date, ordered by startdate descending.
        DynamicObject period = periodHelper.queryOne("id", new QFilter[]{
                new QFilter("startdate", "<", salaryStartDate),
                new QFilter("periodtypeid", "=", periodtypeId)
        }, "startdate desc");
        if (period != null) {
            return period.getLong("id");
        }
        return 0;
    }

    /**
     * 获取上期发放的结果
     */
    private DynamicObject[] getPreResults(SWCDataServiceHelper resultHelper,
                                          DynamicObject task,
                                          List<Long> fileIds,
                                          long prePeriodPk) {
        // Previous results count only when they come from task type "0" and match this task's
        // payroll group, payroll scene and currency, in the previous period, for the given salary
        // files.
        QFilter tasktypeFilter = new QFilter("caltask.tasktype", "=", "0");
        QFilter fileQfileter = new QFilter("salaryfile.id", "in", fileIds);
        QFilter payrollgroupQfilter = new QFilter("payrollgroup.id", "=", task.getLong("payrollgroup.id"));
        QFilter payrollsceneQfilter = new QFilter("payrollscene.id", "=", task.getLong("payrollscene.id"));
        QFilter calperiodQfilter = new QFilter("calperiod", "=", prePeriodPk);
        QFilter calcurrencyFilter = new QFilter("currency.id", "=", task.getLong("payrollgroupv.currency.id"));
        return resultHelper.query("id,totalsalary,salaryfile.id", new QFilter[]{
                fileQfileter, payrollgroupQfilter, payrollsceneQfilter, calperiodQfilter, calcurrencyFilter, tasktypeFilter
        });
    }

    /**
     * Callback that may add or replace entries in the total and net maps, keyed by cal table id,
     * given the resolved item ids.
     */
    interface SalaryMapDecorator {
        void decorate(Map<Long, BigDecimal> totalSalaryMap, Map<Long, BigDecimal> netSalaryMap, Long totalSalaryItemId, Long netSalaryItemId);
    }
}
