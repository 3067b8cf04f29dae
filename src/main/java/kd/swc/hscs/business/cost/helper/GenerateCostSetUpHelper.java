/*
 * Collects the data a cost setup run needs for one payroll calculation task and cost adapter.
 * Grouping methods read cost configurations by SQL, keep rows in force on the task end date that
 * are either not disabled or whose BOID is enabled for the payroll group's organization, and merge
 * entry rows into one CostCfg per source type and source key. getSetUpCommonInfo chains the
 * lookups and packs their results into a SetUpCommonInfo. Further helpers save or update
 * allocation records and their status, delete a task's results, and fetch calc persons with
 * optional data-permission filtering. No state is shared beyond the logger.
 */
package kd.swc.hscs.business.cost.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.cost.CostHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cost.util.CostUtils;
import kd.swc.hscs.business.cost.vo.CostCfg;
import kd.swc.hscs.business.cost.vo.CostCfgEntry;
import kd.swc.hscs.business.cost.vo.SetUpCommonInfo;
import kd.swc.hscs.common.constants.CostCfgConstants;

public class GenerateCostSetUpHelper {

    private static final Log LOGGER = LogFactory.getLog(GenerateCostSetUpHelper.class);
    // 金额
    public static final long DATATYPE_ID = 1020L;

    /**
     * Builds, per source type, a map from source key to CostCfg for the salary file and salary
     * file item configurations of the adapter, limited to the given salary file ids. Disabled keys
     * are fetched first by getDisableCostCfg. Each joined header and entry row is then dropped
     * when the task end date lies outside its validity window or its key is disabled. Remaining
     * rows with the same key are merged so that one CostCfg collects all of its entry rows. The
     * result always holds an inner map, possibly empty, for every available source type.
     */
    public static Map<Long, Map<String, CostCfg>> querySalaryfileCostCfgMap(Long costAdapterId,
        Date calTaskEndDate, List<Long> salaryfileIdList) {

        List<Long> sourceTypeList =
            Arrays.asList(SWCCostConstants.COST_TYPE_SALARYFILE, SWCCostConstants.COST_TYPE_SALARYFILEITEM);
        Map<Long, Set<String>> disableMap = getDisableCostCfg(costAdapterId, sourceTypeList);

        String sql = getSalaryfileSql(salaryfileIdList);
        // getSalaryfileSql emits two ? placeholders, one per UNION ALL branch, so the adapter id
        // is passed twice in that order.
        DataSet dataSet =
            DB.queryDataSet("kd.swc.hscs.business.cost.helper.GenerateCostSetUpHelper.querySalaryfileCostCfgMap",
                DBRoute.of("swc"), sql, new Object[] {costAdapterId, costAdapterId});

        // Seeding an empty map for each available source type lets callers call get on those types
        // without a null check. It also means the null branch below runs only for source types
        // outside that list.
        Map<Long, Map<String, CostCfg>> sourceTypeIdRegCostCfgObjMap = new HashMap<>(16);
        Long[] availableSourceType = CostCfgConstants.getAvailableSourceType();
        for (Long sourceType : availableSourceType) {
            sourceTypeIdRegCostCfgObjMap.put(sourceType, new HashMap<>(16));
        }

        try {
            Iterator<Row> dataSetIterator = dataSet.iterator();
            while (dataSetIterator.hasNext()) {
                Row row = dataSetIterator.next();
                Date bsedDate = row.getDate("BSED");
                Date bsledDate = row.getDate("BSLED");
                // The window is inclusive at both ends: a row is kept when BSED <= end date <=
                // BSLED. Example: if BSED and BSLED both equal the end date, neither before nor
                // after is true, so the row stays.
                if (calTaskEndDate.before(bsedDate) || calTaskEndDate.after(bsledDate)) {
                    continue;
                }
                Long sourceType = row.getLong("SOURCETYPE");
                Long sourceId = row.getLong("SOURCE");
                Long cfgId = row.getLong("ID");
                Long entryId = row.getLong("ENTRYID");
                Long creatorObjId = row.getLong("CREATOROBJ");
                BigDecimal costPropotion = row.getBigDecimal("CFGPROPORTION");
                String costStruCfgValue = row.getString("STRUCFGVAL");
                Long costSegstoreId = row.getLong("SEGSTORE");
                // Salary file item configurations are keyed by source id and creator object id
                // joined with an underscore, so source 5 with creator 9 gives "5_9". All other
                // types use the bare source id. getDisableCostCfg builds its keys the same way,
                // which is what lets the contains check below match.
                String sourceIdKey = (SWCCostConstants.COST_TYPE_SALARYFILEITEM.equals(sourceType))
                    ? String.join("_", sourceId.toString(), creatorObjId.toString()) : sourceId.toString();
                Set<String> disableSet = disableMap.get(sourceType);
                if (!CollectionUtils.isEmpty(disableSet) && disableSet.contains(sourceIdKey)) {
                    // 停用的，
                    continue;
                }

                Map<String, CostCfg> sourceIdRefCfgObjInfoMap = sourceTypeIdRegCostCfgObjMap.get(sourceType);
                // 首次赋值，Map的key是来源Id，value是核算配置
                if (sourceIdRefCfgObjInfoMap == null) {
                    sourceIdRefCfgObjInfoMap = new HashMap<>(16);
                    CostCfg costCfg = new CostCfg(cfgId, creatorObjId);
                    List<CostCfgEntry> costCfgEntryList = new ArrayList<>(10);
                    costCfgEntryList.add(new CostCfgEntry(entryId, costPropotion, costSegstoreId, costStruCfgValue));
                    costCfg.setCostCfgEntryList(costCfgEntryList);
                    sourceIdRefCfgObjInfoMap.put(sourceIdKey, costCfg);
                    sourceTypeIdRegCostCfgObjMap.put(sourceType, sourceIdRefCfgObjInfoMap);
                } else {
                    // Later rows with a known key only append an entry, so the header id and
                    // creator object kept are those of the first row seen for that key.
                    CostCfg costCfg = sourceIdRefCfgObjInfoMap.get(sourceIdKey);
                    if (costCfg == null) {
                        costCfg = new CostCfg(cfgId, creatorObjId);
                        List<CostCfgEntry> costCfgEntryList = costCfg.getCostCfgEntryList();
                        if (costCfgEntryList == null) {
                            costCfgEntryList = new ArrayList<>(10);
                            costCfg.setCostCfgEntryList(costCfgEntryList);
                        }
                        costCfgEntryList.add(new CostCfgEntry(entryId, costPropotion, costSegstoreId, costStruCfgValue));
                        sourceIdRefCfgObjInfoMap.put(sourceIdKey, costCfg);
                        sourceTypeIdRegCostCfgObjMap.put(sourceType, sourceIdRefCfgObjInfoMap);
                    } else {
                        costCfg.getCostCfgEntryList()
                            .add(new CostCfgEntry(entryId, costPropotion, costSegstoreId, costStruCfgValue));
                    }
                }
            }
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.sQL,
                new Object[] {String.format(Locale.ROOT, "querySalaryfileCostCfgMap Error:%s", e.getMessage())});
        } finally {
            dataSet.close();
        }
        return sourceTypeIdRegCostCfgObjMap;
    }

    // 查询出人员组织过滤后的核算配置
    public static Map<Long, Map<String, CostCfg>> querySalaryfileCostCfgMapFilterBu(Long costAdapterId,
        Date calTaskEndDate, List<Long> salaryfileIdList, Long payrollGroupVOrgId) {
        List<Long> sourceTypeList =
            Arrays.asList(SWCCostConstants.COST_TYPE_SALARYFILE, SWCCostConstants.COST_TYPE_SALARYFILEITEM);
        // 启用的配置
        Map<Long, Set<String>> enableMap = getEnableCostCfg(costAdapterId, sourceTypeList, payrollGroupVOrgId);

        String sql = getSalaryfileSql(salaryfileIdList);
        DataSet dataSet =
            DB.queryDataSet("kd.swc.hscs.business.cost.helper.GenerateCostSetUpHelper.querySalaryfileCostCfgMapFilterBu",
                DBRoute.of("swc"), sql, new Object[] {costAdapterId, costAdapterId});

        Map<Long, Map<String, CostCfg>> sourceTypeIdRegCostCfgObjMap = new HashMap<>(16);
        Long[] availableSourceType = CostCfgConstants.getAvailableSourceType();
        for (Long sourceType : availableSourceType) {
            sourceTypeIdRegCostCfgObjMap.put(sourceType, new HashMap<>(16));
        }
        try {
            // Both org-control settings are read once per call, before the loop, and applied to
            // every row.
            boolean enableBuCtrl = CostHelper.isEnableCostOrgControl();
            Map<Long, Boolean> costCfgBuCtrlDetailMap = CostHelper.getCostOrgControlMap();
            Iterator<Row> dataSetIterator = dataSet.iterator();
            while (dataSetIterator.hasNext()) {
                Row row = dataSetIterator.next();
                Date bsedDate = row.getDate("BSED");
                Date bsledDate = row.getDate("BSLED");
                if (calTaskEndDate.before(bsedDate) || calTaskEndDate.after(bsledDate)) {
                    continue;
                }
                Long sourceType = row.getLong("SOURCETYPE");
                Long sourceId = row.getLong("SOURCE");
                Long cfgId = row.getLong("ID");
                Long entryId = row.getLong("ENTRYID");
                Long creatorObjId = row.getLong("CREATOROBJ");
                BigDecimal costPropotion = row.getBigDecimal("CFGPROPORTION");
                String costStruCfgValue = row.getString("STRUCFGVAL");
                Long costSegstoreId = row.getLong("SEGSTORE");
                Long boId = row.getLong("BOID");
                String sourceIdKey = (SWCCostConstants.COST_TYPE_SALARYFILEITEM.equals(sourceType))
                    ? String.join("_", sourceId.toString(), creatorObjId.toString()) : sourceId.toString();
                // 只处理启用配置中包含的业务数据
                Set<String> enableSet = enableMap.get(sourceType);
                // Taken together, the condition keeps a row only when the enabled set is non-empty
                // and contains the row's BOID as a string. Example: the enabled set {"77"} keeps a
                // row with BOID 77 and drops one with BOID 78.
                if (!CollectionUtils.isEmpty(enableSet)
                    && (CollectionUtils.isEmpty(enableSet) || enableSet.contains(String.valueOf(boId)))) {
                    // 按组织过滤核算配置
                    if (enableBuCtrl) {
                        Boolean costBuCtrlFlag = costCfgBuCtrlDetailMap.get(sourceType);
                        // costBuCtrlFlag为true表示启用了组织控制
                        if (costBuCtrlFlag) {
                            Long createOrgId = row.getLong("ORGID");
                            if (!payrollGroupVOrgId.equals(createOrgId)) {
                                continue;
                            }
                        }
                    }
                    Map<String, CostCfg> sourceIdRefCfgObjInfoMap = sourceTypeIdRegCostCfgObjMap.get(sourceType);
                    // 首次赋值，Map的key是来源Id，value是核算配置
                    if (sourceIdRefCfgObjInfoMap == null) {
                        // initSourceTypeIdRegCostCfgObjMap replaces the whole inner map for this
                        // source type with a new one holding just this key. It must therefore only
                        // be reached when no inner map exists yet.
                        initSourceTypeIdRegCostCfgObjMap(sourceTypeIdRegCostCfgObjMap, sourceType, sourceId, cfgId,
                            entryId, creatorObjId, costPropotion, costStruCfgValue, costSegstoreId, sourceIdKey);
                    } else {
                        CostCfg costCfg = sourceIdRefCfgObjInfoMap.get(sourceIdKey);
                        if (costCfg == null) {
                            costCfg = new CostCfg(cfgId, creatorObjId);
                            List<CostCfgEntry> costCfgEntryList = costCfg.getCostCfgEntryList();
                            if (costCfgEntryList == null) {
                                costCfgEntryList = new ArrayList<>(10);
                                costCfg.setCostCfgEntryList(costCfgEntryList);
                            }
                            costCfgEntryList.add(new CostCfgEntry(entryId, costPropotion, costSegstoreId, costStruCfgValue));
                            sourceIdRefCfgObjInfoMap.put(sourceIdKey, costCfg);
                            sourceTypeIdRegCostCfgObjMap.put(sourceType, sourceIdRefCfgObjInfoMap);
                        } else {
                            costCfg.getCostCfgEntryList()
                                .add(new CostCfgEntry(entryId, costPropotion, costSegstoreId, costStruCfgValue));
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.sQL,
                new Object[] {String.format(Locale.ROOT, "querySalaryfileCostCfgMap Error:%s", e.getMessage())});
        } finally {
            dataSet.close();
        }
        return sourceTypeIdRegCostCfgObjMap;
    }

    /**
     * Runs the caller-built SQL in sb with param, whose values must line up with its ?
     * placeholders in order. It then applies the same date-window, enabled-BOID and org-control
     * filtering as querySalaryfileCostCfgMapFilterBu. It also records the source id on every
     * CostCfg, setting it again whenever a later row for the same key adds an entry. The SQL must
     * select ORGID and BOID besides the columns read below.
     */
    private static Map<Long, Map<String, CostCfg>> getSourceTypeIdRegCostCfgObjMap(Object[] param, Date calTaskEndDate,
        Long payrollGroupVOrgId, Map<Long, Set<String>> enableMap, StringBuilder sb) {
        DataSet dataSet = DB.queryDataSet("kd.swc.hscs.business.cost.helper.GenerateCostSetUpHelper.queryBasicCostCfgMapFilterBu",
            DBRoute.of("swc"), sb.toString(), param);
        Map<Long, Map<String, CostCfg>> sourceTypeIdRegCostCfgObjMap = new HashMap<>(16);
        Long[] availableSourceType = CostCfgConstants.getAvailableSourceType();
        for (Long sourceType : availableSourceType) {
            sourceTypeIdRegCostCfgObjMap.put(sourceType, new HashMap<>(16));
        }
        try {
            boolean enableBuCtrl = CostHelper.isEnableCostOrgControl();
            Map<Long, Boolean> costCfgBuCtrlDetailMap = CostHelper.getCostOrgControlMap();
            Iterator<Row> dataSetIterator = dataSet.iterator();
            while (dataSetIterator.hasNext()) {
                Row row = dataSetIterator.next();
                Date bsedDate = row.getDate("BSED");
                Date bsledDate = row.getDate("BSLED");
                if (calTaskEndDate.before(bsedDate) || calTaskEndDate.after(bsledDate)) {
                    continue;
                }
                Long sourceType = row.getLong("SOURCETYPE");
                Long sourceId = row.getLong("SOURCE");
                Long cfgId = row.getLong("ID");
                Long entryId = row.getLong("ENTRYID");
                Long creatorObjId = row.getLong("CREATOROBJ");
                BigDecimal costPropotion = row.getBigDecimal("CFGPROPORTION");
                String costStruCfgValue = row.getString("STRUCFGVAL");
                Long costSegstoreId = row.getLong("SEGSTORE");
                Long boId = row.getLong("BOID");
                String sourceIdKey = (sourceType.equals(SWCCostConstants.COST_TYPE_SALARYFILEITEM))
                    ? String.join("_", sourceId.toString(), creatorObjId.toString()) : sourceId.toString();
                // 只处理启用配置中包含的业务数据
                Set<String> enableSet = enableMap.get(sourceType);
                // The BOID is compared as its decimal string because getEnableCostCfg stores
                // enabled BOIDs with String.valueOf.
                if (!CollectionUtils.isEmpty(enableSet)
                    && (CollectionUtils.isEmpty(enableSet) || enableSet.contains(String.valueOf(boId)))) {
                    // 按组织过滤核算配置
                    if (enableBuCtrl) {
                        Boolean costBuCtrlFlag = costCfgBuCtrlDetailMap.get(sourceType);
                        // costBuCtrlFlag为false表示没有启用了组织控制
                        if (costBuCtrlFlag) {
                            Long createOrgId = row.getLong("ORGID");
                            if (!payrollGroupVOrgId.equals(createOrgId)) {
                                continue;
                            }
                        }
                    }
                    Map<String, CostCfg> sourceIdRefCfgObjInfoMap = sourceTypeIdRegCostCfgObjMap.get(sourceType);
                    // 首次赋值，Map的key是来源Id，value是核算配置

                    if (sourceIdRefCfgObjInfoMap == null) {
                        initSourceTypeIdRegCostCfgObjMap(sourceTypeIdRegCostCfgObjMap, sourceType,
                            sourceId, cfgId, entryId, creatorObjId, costPropotion, costStruCfgValue, costSegstoreId,
                            sourceIdKey);
                    } else {
                        CostCfg costCfg = sourceIdRefCfgObjInfoMap.get(sourceIdKey);
                        if (costCfg == null) {
                            costCfg = new CostCfg(cfgId, creatorObjId);
                            costCfg.setSourceId(sourceId);
                            List<CostCfgEntry> costCfgEntryList = costCfg.getCostCfgEntryList();

                            if (costCfgEntryList == null) {
                                costCfgEntryList = new ArrayList<>(10);
                                costCfg.setCostCfgEntryList(costCfgEntryList);
                            }
                            costCfgEntryList.add(new CostCfgEntry(entryId, costPropotion, costSegstoreId, costStruCfgValue));
                            sourceIdRefCfgObjInfoMap.put(sourceIdKey, costCfg);
                            sourceTypeIdRegCostCfgObjMap.put(sourceType, sourceIdRefCfgObjInfoMap);
                        } else {
                            costCfg.getCostCfgEntryList()
                                .add(new CostCfgEntry(entryId, costPropotion, costSegstoreId, costStruCfgValue));
                            costCfg.setSourceId(sourceId);
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.sQL,
                new Object[] {String.format(Locale.ROOT, "queryBasicCostCfgMap Error:%s", e.getMessage())});
        } finally {
            dataSet.close();
        }
        return sourceTypeIdRegCostCfgObjMap;
    }

    /**
     * Creates a fresh inner map holding one CostCfg with a single entry and stores it under
     * sourceType. Any inner map already there is replaced, together with every key it held.
     * Callers reach this only after finding no inner map for the type.
     */
    public static void initSourceTypeIdRegCostCfgObjMap(
        Map<Long, Map<String, CostCfg>> sourceTypeIdRegCostCfgObjMap, Long sourceType, Long sourceId, Long cfgId,
        Long entryId, Long creatorObjId, BigDecimal costPropotion, String costStruCfgValue, Long costSegstoreId,
        String sourceIdKey) {
        Map<String, CostCfg> sourceIdRefCfgObjInfoMap = new HashMap<>(16);
        CostCfg costCfg = new CostCfg(cfgId, creatorObjId);
        costCfg.setSourceId(sourceId);
        List<CostCfgEntry> costCfgEntryList = new ArrayList<>(10);
        costCfgEntryList.add(new CostCfgEntry(entryId, costPropotion, costSegstoreId, costStruCfgValue));
        costCfg.setCostCfgEntryList(costCfgEntryList);
        sourceIdRefCfgObjInfoMap.put(sourceIdKey, costCfg);
        sourceTypeIdRegCostCfgObjMap.put(sourceType, sourceIdRefCfgObjInfoMap);
    }

    /**
     * Builds a UNION ALL of two queries over the header and entry tables. One branch is for one
     * source type id and matches the creator object against the salary file ids. The other is for
     * another source type id and matches the source id against them. Both take only rows with the
     * bound adapter, data status 0, 1 or 2, current version flag '0' and enabled '1'. The ids are
     * written into the SQL text by list2String rather than bound as parameters.
     */
    private static String getSalaryfileSql(List<Long> salaryfileIdList) {
        StringBuilder sb = new StringBuilder();
        sb.append(
            " SELECT CFG.FID ID,ENT.FENTRYID ENTRYID,CFG.FSOURCEID SOURCE,CFG.FCOSTADAPTERID ADAPTER,CFG.FCREATOROBJID CREATOROBJ,CFG.FCREATEORGID ORGID,CFG.FBOID BOID,");
        sb.append(
            " CFG.FSOURCETYPEID SOURCETYPE,ENT.FCOSTSTRUCFGVALUE STRUCFGVAL,ENT.FCOSTCFGPROPORTION CFGPROPORTION,ENT.FCOSTSEGSTOREID SEGSTORE,");
        sb.append(" CFG.FBSED BSED,CFG.FBSLED BSLED FROM T_PCS_COSTCFG CFG JOIN T_PCS_COSTCFGENT ENT ON CFG.FID = ENT.FID");
        sb.append(
            " WHERE CFG.FSOURCETYPEID=1080 AND CFG.FCOSTADAPTERID=? AND CFG.FDATASTATUS IN('0','1','2') AND CFG.FISCURRENTVERSION='0' AND CFG.FENABLE='1' AND FCREATOROBJID IN(");
        sb.append(list2String(salaryfileIdList)).append(')');
        sb.append(" UNION All");
        sb.append(
            " SELECT CFG.FID ID,ENT.FENTRYID ENTRYID,CFG.FSOURCEID SOURCE,CFG.FCOSTADAPTERID ADAPTER,CFG.FCREATOROBJID CREATOROBJ,CFG.FCREATEORGID ORGID,CFG.FBOID BOID,");
        sb.append(
            " CFG.FSOURCETYPEID SOURCETYPE,ENT.FCOSTSTRUCFGVALUE STRUCFGVAL,ENT.FCOSTCFGPROPORTION CFGPROPORTION,ENT.FCOSTSEGSTOREID SEGSTORE,");
        sb.append(" CFG.FBSED BSED,CFG.FBSLED BSLED FROM T_PCS_COSTCFG CFG JOIN T_PCS_COSTCFGENT ENT ON CFG.FID = ENT.FID");
        sb.append(
            " WHERE CFG.FSOURCETYPEID=1070 AND CFG.FCOSTADAPTERID=? AND CFG.FDATASTATUS IN('0','1','2') AND CFG.FISCURRENTVERSION='0' AND CFG.FENABLE='1' AND FSOURCEID IN(");
        sb.append(list2String(salaryfileIdList)).append(')');
        return sb.toString();
    }

    /**
     * Joins the ids with commas and trims the trailing one, so [3, 8, 12] becomes "3,8,12". Null
     * or empty input returns null.
     */
    private static String list2String(List<Long> salaryfileIdList) {
        if (salaryfileIdList == null || salaryfileIdList.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        salaryfileIdList.forEach(salaryfileId -> sb.append(salaryfileId).append(','));
        return sb.substring(0, sb.length() - 1);
    }

    /**
     * Groups the department, post and employee configurations of the adapter by source type and
     * source id. The SQL selects source types by literal ids, while the disabled lookup uses the
     * COST_TYPE_DEPT, COST_TYPE_POST and COST_TYPE_EMP constants. Rows outside the task end date
     * window, or whose key is disabled, are skipped, and each CostCfg records its source id. There
     * is no org or BOID filtering here.
     */
    public static Map<Long, Map<String, CostCfg>> queryBasicCostCfgMap(Long costAdapterId, Date calTaskEndDate) {
        List<Long> sourceTypeList =
            Arrays.asList(SWCCostConstants.COST_TYPE_DEPT, SWCCostConstants.COST_TYPE_POST, SWCCostConstants.COST_TYPE_EMP);
        Map<Long, Set<String>> disableMap = getDisableCostCfg(costAdapterId, sourceTypeList);

        StringBuilder sb = new StringBuilder();
        sb.append(
            " SELECT CFG.FID ID,ENT.FENTRYID ENTRYID,CFG.FSOURCEID SOURCE,CFG.FCOSTADAPTERID ADAPTER,CFG.FCREATOROBJID CREATOROBJ,");
        sb.append(
            " CFG.FSOURCETYPEID SOURCETYPE,ENT.FCOSTSTRUCFGVALUE STRUCFGVAL,ENT.FCOSTCFGPROPORTION CFGPROPORTION,ENT.FCOSTSEGSTOREID SEGSTORE,");
        sb.append(" CFG.FBSED BSED,CFG.FBSLED BSLED FROM T_PCS_COSTCFG CFG JOIN T_PCS_COSTCFGENT ENT ON CFG.FID = ENT.FID");
        sb.append(" WHERE CFG.FSOURCETYPEID  IN(1050, 1030, 1060)");
        sb.append(
            " AND CFG.FCOSTADAPTERID=? AND CFG.FDATASTATUS IN('0','1','2') AND CFG.FISCURRENTVERSION='0' AND CFG.FENABLE='1'");
        // Only the adapter id is bound, since the source types are literal in the SQL text.
        DataSet dataSet =
            DB.queryDataSet("kd.swc.hscs.business.cost.helper.GenerateCostSetUpHelper.queryBasicCostCfgMap",
                DBRoute.of("swc"), sb.toString(), new Object[] {costAdapterId});

        Map<Long, Map<String, CostCfg>> sourceTypeIdRegCostCfgObjMap = new HashMap<>(16);
        Long[] availableSourceType = CostCfgConstants.getAvailableSourceType();
        for (Long sourceType : availableSourceType) {
            sourceTypeIdRegCostCfgObjMap.put(sourceType, new HashMap<>(16));
        }
        try {
            Iterator<Row> dataSetIterator = dataSet.iterator();
            while (dataSetIterator.hasNext()) {
                Row row = dataSetIterator.next();
                Date bsedDate = row.getDate("BSED");
                Date bsledDate = row.getDate("BSLED");
                if (calTaskEndDate.before(bsedDate) || calTaskEndDate.after(bsledDate)) {
                    continue;
                }
                Long sourceType = row.getLong("SOURCETYPE");
                Long sourceId = row.getLong("SOURCE");
                Long cfgId = row.getLong("ID");
                Long entryId = row.getLong("ENTRYID");
                Long creatorObjId = row.getLong("CREATOROBJ");
                BigDecimal costPropotion = row.getBigDecimal("CFGPROPORTION");
                String costStruCfgValue = row.getString("STRUCFGVAL");
                Long costSegstoreId = row.getLong("SEGSTORE");
                String sourceIdKey = (sourceType.equals(SWCCostConstants.COST_TYPE_SALARYFILEITEM))
                    ? String.join("_", sourceId.toString(), creatorObjId.toString()) : sourceId.toString();
                Set<String> disableSet = disableMap.get(sourceType);
                if (!CollectionUtils.isEmpty(disableSet) && disableSet.contains(sourceIdKey)) {
                    // 停用的
                    continue;
                }
                Map<String, CostCfg> sourceIdRefCfgObjInfoMap = sourceTypeIdRegCostCfgObjMap.get(sourceType);
                // 首次赋值，Map的key是来源Id，value是核算配置
                if (sourceIdRefCfgObjInfoMap == null) {
                    sourceIdRefCfgObjInfoMap = new HashMap<>(16);
                    CostCfg costCfg = new CostCfg(cfgId, creatorObjId);
                    costCfg.setSourceId(sourceId);
                    List<CostCfgEntry> costCfgEntryList = new ArrayList<>(10);
                    costCfgEntryList.add(new CostCfgEntry(entryId, costPropotion, costSegstoreId, costStruCfgValue));
                    costCfg.setCostCfgEntryList(costCfgEntryList);
                    sourceIdRefCfgObjInfoMap.put(sourceIdKey, costCfg);
                    sourceTypeIdRegCostCfgObjMap.put(sourceType, sourceIdRefCfgObjInfoMap);
                } else {
                    CostCfg costCfg = sourceIdRefCfgObjInfoMap.get(sourceIdKey);
                    if (costCfg == null) {
                        costCfg = new CostCfg(cfgId, creatorObjId);
                        costCfg.setSourceId(sourceId);
                        List<CostCfgEntry> costCfgEntryList = costCfg.getCostCfgEntryList();
                        if (costCfgEntryList == null) {
                            costCfgEntryList = new ArrayList<>(10);
                            costCfg.setCostCfgEntryList(costCfgEntryList);
                        }
                        costCfgEntryList.add(new CostCfgEntry(entryId, costPropotion, costSegstoreId, costStruCfgValue));
                        sourceIdRefCfgObjInfoMap.put(sourceIdKey, costCfg);
                        sourceTypeIdRegCostCfgObjMap.put(sourceType, sourceIdRefCfgObjInfoMap);
                    } else {
                        costCfg.getCostCfgEntryList()
                            .add(new CostCfgEntry(entryId, costPropotion, costSegstoreId, costStruCfgValue));
                        costCfg.setSourceId(sourceId);
                    }
                }
            }
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.sQL,
                new Object[] {String.format(Locale.ROOT, "queryBasicCostCfgMap Error:%s", e.getMessage())});
        } finally {
            dataSet.close();
        }
        return sourceTypeIdRegCostCfgObjMap;
    }

    /**
     * Department and post variant of the org-filtered grouping. It fetches enabled BOIDs for the
     * two constant types and builds SQL that binds only the adapter id and also selects ORGID and
     * BOID. Both are then handed to getSourceTypeIdRegCostCfgObjMap.
     */
    public static Map<Long, Map<String, CostCfg>> queryBasicCostCfgMapFilterBu(Long costAdapterId,
        Date calTaskEndDate, Long payrollGroupVOrgId) {
        List<Long> sourceTypeList =
            Arrays.asList(SWCCostConstants.COST_TYPE_DEPT, SWCCostConstants.COST_TYPE_POST);
        Map<Long, Set<String>> enableMap = getEnableCostCfg(costAdapterId, sourceTypeList, payrollGroupVOrgId);

        StringBuilder sb = new StringBuilder();
        sb.append(
            " SELECT CFG.FID ID,ENT.FENTRYID ENTRYID,CFG.FSOURCEID SOURCE,CFG.FCOSTADAPTERID ADAPTER,CFG.FCREATOROBJID CREATOROBJ,CFG.FCREATEORGID ORGID,CFG.FBOID BOID,");
        sb.append(
            " CFG.FSOURCETYPEID SOURCETYPE,ENT.FCOSTSTRUCFGVALUE STRUCFGVAL,ENT.FCOSTCFGPROPORTION CFGPROPORTION,ENT.FCOSTSEGSTOREID SEGSTORE,");
        sb.append(" CFG.FBSED BSED,CFG.FBSLED BSLED FROM T_PCS_COSTCFG CFG JOIN T_PCS_COSTCFGENT ENT ON CFG.FID = ENT.FID");
        sb.append(" WHERE CFG.FSOURCETYPEID  IN(1050, 1030)");
        sb.append(
            " AND CFG.FCOSTADAPTERID=? AND CFG.FDATASTATUS IN('0','1','2') AND CFG.FISCURRENTVERSION='0' AND CFG.FENABLE='1'");
        return getSourceTypeIdRegCostCfgObjMap(new Object[] {costAdapterId}, calTaskEndDate, payrollGroupVOrgId, enableMap, sb);
    }

    /**
     * Employee variant, limited to the given employee ids as source ids. One ? is written per id,
     * and the parameter array holds the adapter id followed by the ids in list order, matching the
     * placeholders left to right. Example: ids [4, 6, 9] give IN(?,?,?) with parameters [adapter,
     * 4, 6, 9].
     */
    public static Map<Long, Map<String, CostCfg>> queryEmpCostCfgMapFilterBu(Long costAdapterId, Date calTaskEndDate,
        Long payrollGroupVOrgId, List<Long> empIdList) {
        List<Long> sourceTypeList = new ArrayList<>(1);
        sourceTypeList.add(SWCCostConstants.COST_TYPE_EMP);
        Map<Long, Set<String>> enableMap = getEnableCostCfg(costAdapterId, sourceTypeList, payrollGroupVOrgId);

        StringBuilder sb = new StringBuilder();
        sb.append(
            " SELECT CFG.FID ID,ENT.FENTRYID ENTRYID,CFG.FSOURCEID SOURCE,CFG.FCOSTADAPTERID ADAPTER,CFG.FCREATOROBJID CREATOROBJ,CFG.FCREATEORGID ORGID,CFG.FBOID BOID,");
        sb.append(
            " CFG.FSOURCETYPEID SOURCETYPE,ENT.FCOSTSTRUCFGVALUE STRUCFGVAL,ENT.FCOSTCFGPROPORTION CFGPROPORTION,ENT.FCOSTSEGSTOREID SEGSTORE,");
        sb.append(" CFG.FBSED BSED,CFG.FBSLED BSLED FROM T_PCS_COSTCFG CFG JOIN T_PCS_COSTCFGENT ENT ON CFG.FID = ENT.FID");
        sb.append(" WHERE CFG.FSOURCETYPEID  IN(1060)");
        sb.append(
            " AND CFG.FCOSTADAPTERID=? AND CFG.FDATASTATUS IN('0','1','2') AND CFG.FISCURRENTVERSION='0' AND CFG.FENABLE='1'");
        sb.append(" AND CFG.FSOURCEID  IN(");
        for (int i = 0; i < empIdList.size(); i++) {
            sb.append('?');
            if (i + 1 < empIdList.size()) {
                sb.append(',');
            }
        }
        sb.append(")");
        List<Long> paramList = new ArrayList<>(2);
        paramList.add(costAdapterId);
        paramList.addAll(empIdList);
        return getSourceTypeIdRegCostCfgObjMap(paramList.toArray(), calTaskEndDate, payrollGroupVOrgId, enableMap, sb);

    }

    /**
     * Returns, per source type, the set of source keys of the adapter's rows with
     * FISCURRENTVERSION '1' and FENABLE '0' for the given types. The grouping queries skip any row
     * whose key appears here. Keys use the same format as there, such as "5_9" for salary file
     * items. A type with no such rows has no entry in the map.
     */
    public static Map<Long, Set<String>> getDisableCostCfg(Long costAdapterId, List<Long> sourceTypeList) {
        Map<Long, Set<String>> disableCostCfgMap = new HashMap<>(16);
        List<Long> paramList = new ArrayList<>(sourceTypeList.size() + 1);
        paramList.add(costAdapterId);
        paramList.addAll(sourceTypeList);
        // Parameters must be ordered with the adapter id first and the source types after,
        // matching the placeholders getQuerySql emits.
        String sql = getQuerySql(sourceTypeList.size()).replace("CFG.FENABLE='1'", "CFG.FENABLE='0'");
        DataSet dataSet =
            DB.queryDataSet("kd.swc.hscs.business.cost.helper.GenerateCostSetUpHelper.getDisableCostCfg",
                DBRoute.of("swc"), sql, paramList.toArray());
        try {
            Iterator<Row> dataSetIterator = dataSet.iterator();
            while (dataSetIterator.hasNext()) {
                Row row = dataSetIterator.next();
                Long sourceType = row.getLong("SOURCETYPE");
                Long sourceId = row.getLong("SOURCE");
                Long creatorObjId = row.getLong("CREATOROBJ");
                // 如果是薪资档案项目，key为来源ID_创建对象ID
                String sourceIdKey = (sourceType.equals(SWCCostConstants.COST_TYPE_SALARYFILEITEM))
                    ? String.join("_", sourceId.toString(), creatorObjId.toString()) : sourceId.toString();

                // A missing set is created on first use; later rows store the same set object
                // again.
                Set<String> sourceIdSet = disableCostCfgMap.get(sourceType);
                if (CollectionUtils.isEmpty(sourceIdSet)) {
                    sourceIdSet = new HashSet<>();
                }
                sourceIdSet.add(sourceIdKey);
                disableCostCfgMap.put(sourceType, sourceIdSet);
            }
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.sQL,
                new Object[] {String.format(Locale.ROOT, "getDisableCostCfg Error:%s", e.getMessage())});
        } finally {
            dataSet.close();
        }
        return disableCostCfgMap;
    }

    /**
     * Reads the adapter's current-version enabled rows for the given types and collects BOID strings
     * rather than source keys. When org control is on and the type's flag is true, it skips rows
     * whose create org differs from payrollGroupVOrgId. The FilterBu grouping methods then keep
     * only the effective-version rows whose BOID appears in this set.
     */
    public static Map<Long, Set<String>> getEnableCostCfg(Long costAdapterId, List<Long> sourceTypeList,
        Long payrollGroupVOrgId) {
        Map<Long, Set<String>> enableCostCfgMap = new HashMap<>(16);
        List<Long> paramList = new ArrayList<>(sourceTypeList.size() + 1);
        paramList.add(costAdapterId);
        paramList.addAll(sourceTypeList);
        String sql = getQuerySql(sourceTypeList.size());
        DataSet dataSet =
            DB.queryDataSet("kd.swc.hscs.business.cost.helper.GenerateCostSetUpHelper.getEnableCostCfg",
                DBRoute.of("swc"), sql, paramList.toArray());
        try {
            Iterator<Row> dataSetIterator = dataSet.iterator();
            boolean enableBuCtrl = CostHelper.isEnableCostOrgControl();
            Map<Long, Boolean> costCfgBuCtrlDetailMap = CostHelper.getCostOrgControlMap();
            while (dataSetIterator.hasNext()) {
                Row row = dataSetIterator.next();
                Long sourceType = row.getLong("SOURCETYPE");
                Long sourceId = row.getLong("SOURCE");
                Long creatorObjId = row.getLong("CREATOROBJ");
                Long boId = row.getLong("BOID");
                if (enableBuCtrl) {
                    Boolean costBuCtrlFlag = costCfgBuCtrlDetailMap.get(sourceType);
                    // costBuCtrlFlag为true表示启用了组织控制
                    if (costBuCtrlFlag) {
                        Long orgId = row.getLong("ORGID");
                        if (!payrollGroupVOrgId.equals(orgId)) {
                            continue;
                        }
                    }
                }
                // 如果是薪资档案项目，key为来源ID_创建对象ID
                String sourceIdKey = (sourceType.equals(SWCCostConstants.COST_TYPE_SALARYFILEITEM))
                    ? String.join("_", sourceId.toString(), creatorObjId.toString()) : sourceId.toString();

                Set<String> sourceIdSet = enableCostCfgMap.get(sourceType);
                if (CollectionUtils.isEmpty(sourceIdSet)) {
                    sourceIdSet = new HashSet<>();
                }
                // BOIDs are stored as strings, so lookups must use String.valueOf of the long, as
                // the grouping methods do.
                sourceIdSet.add(String.valueOf(boId));
                enableCostCfgMap.put(sourceType, sourceIdSet);
            }
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.sQL,
                new Object[] {String.format(Locale.ROOT, "getEnableCostCfg Error:%s", e.getMessage())});
        } finally {
            dataSet.close();
        }
        return enableCostCfgMap;
    }

    /**
     * Writes the adapter placeholder and then one ? per source type, so size 3 gives FSOURCETYPEID
     * IN(?,?,?). Unlike the grouping queries, it selects the rows whose current version flag is
     * '1'.
     */
    private static String getQuerySql(int size) {
        StringBuilder sb = new StringBuilder();
        sb.append(
            " SELECT CFG.FID ID,CFG.FSOURCEID SOURCE,CFG.FCREATOROBJID CREATOROBJ,CFG.FSOURCETYPEID SOURCETYPE,CFG.FCREATEORGID ORGID,CFG.FBOID BOID");
        sb.append(" FROM T_PCS_COSTCFG CFG");
        sb.append(
            " WHERE CFG.FISCURRENTVERSION='1' AND CFG.FENABLE='1' AND CFG.FCOSTADAPTERID=? AND CFG.FSOURCETYPEID  IN(");
        for (int i = 0; i < size; i++) {
            sb.append('?');
            if (i + 1 < size) {
                sb.append(',');
            }
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * 根据薪资档案id获取薪资档案对象数组
     * 
     * @param salaryfileIdList
     *            薪资档案id
     * @return 薪资档案数组
     */
    public static DynamicObject[] querySalaryfileArr(List<Long> salaryfileIdList, String salaryfileField) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter numberFilter = new QFilter("id", "in", salaryfileIdList);
        // salaryfileField is appended straight after a comma, so it must be empty or a
        // comma-separated list of further property names, such as getSalaryfileField produces.
        String selectProperties =
                "number,name,paystatus,adminorg.name,empgroup,empposorgrel.company,empposorgrel.adminorg,empposorgrel.position.name,employee,"
                        + salaryfileField;
        DynamicObject[] salaryfileArr = serviceHelper.query(selectProperties,
            new QFilter[] {numberFilter});
        return salaryfileArr;
    }

    /**
     * 查询维度存储集使用的编号序列
     * 
     * @param costStruId
     *            核算模型id
     * @return 存储集使用的编号序列
     */
    public static int[] queryDimensionStoragesetArr(Long costStruId) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("lcs_coststru");
        // The structure id must exist, because the result is dereferenced without a null check.
        // The array has one slot per dimension entry, in collection order.
        DynamicObject costStruObj = serviceHelper.queryOne("dimensionentry.storageset", costStruId);
        DynamicObjectCollection dynamicObjectCollection = costStruObj.getDynamicObjectCollection("dimensionentry");
        int[] storageArr = new int[dynamicObjectCollection.size()];
        int index = 0;
        for (DynamicObject costStruEntry : dynamicObjectCollection) {
            storageArr[index++] = costStruEntry.getInt("storageset.number");
        }
        return storageArr;
    }

    /**
     * 获取核算模型中必填维度对应的存储集字段，例如2、4、5号必填，就拼接为segment2、segment4、segment5
     * 
     * @param costStruId
     *            核算模型id
     * @return 必填的存储集字段集合
     */
    public static List<String> queryisRequiredFieldList(Long costStruId) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("lcs_coststru");
        // 根据核算模型id获取存储集
        DynamicObject costStruObj =
            serviceHelper.queryOne("costdimension,isrequired,storageset", costStruId);
        // Each entry with isrequired set adds "segment" plus its storage set number, in entry
        // order. Example: numbers 3 and 7 marked required give [segment3, segment7]. These names
        // match the segment properties loaded from the cost segment store.
        DynamicObjectCollection entryEntity = costStruObj.getDynamicObjectCollection("dimensionentry");
        List<String> requiredFieldList = new ArrayList<>(entryEntity.size());
        entryEntity.forEach(entry -> {
            boolean isRequired = entry.getBoolean("isrequired");
            if (isRequired) {
                requiredFieldList.add("segment" + entry.getString("storageset.number"));
            }
        });
        return requiredFieldList;
    }

    /**
     * Loads segment1 to segment30 for each store id. The argument goes unchanged into an in
     * filter, so any collection of ids can be passed.
     */
    public static DynamicObject[] queryCostSegstoreArrByIds(Object costSegstoreIdList) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_costsegstore");
        QFilter idFilter = new QFilter("id", "in", costSegstoreIdList);
        return serviceHelper.queryOriginalArray(
            "id,segment1,segment2,segment3,segment4,segment5,segment6,segment7,segment8,segment9,segment10,segment11,segment12,segment13,segment14,segment15,segment16,segment17,segment18,segment19,segment20,"
                + "segment21,segment22,segment23,segment24,segment25,segment26,segment27,segment28,segment29,segment30",
            new QFilter[] {idFilter});

    }

    /**
     * Maps each setup constant's segmentidval string to its id for the given structure. If two
     * constants share a segmentidval, the later one in the array wins.
     */
    public static Map<String, Long> queryCostSetupConstMap(Long costStruId) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_costsetupconst");

        QFilter costStruFilter = new QFilter("coststru", "=", costStruId);
        DynamicObject[] costSetUpConstArr = serviceHelper.queryOriginalArray("id,coststru,segmentval,segmentidval",
            new QFilter[] {costStruFilter});

        Map<String, Long> setUpConstInfoMap = new HashMap<>(costSetUpConstArr.length);
        for (DynamicObject setUpConstObj : costSetUpConstArr) {
            String segmentIdVal = setUpConstObj.getString("segmentidval");
            setUpConstInfoMap.put(segmentIdVal, setUpConstObj.getLong("id"));
        }
        return setUpConstInfoMap;
    }

    /**
     * 查询出计算任务下人员中已经存在的定义化的列记录,返回对应的id
     * 
     * @param calTaskId
     *            计算任务
     * @param salaryfileIdList
     *            人员
     * @return 定义化的列记录
     */
    public static Map<String, Long> queryDefinedCostSetUp(Long calTaskId, List<Long> salaryfileIdList) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_costsetuprst");
        QFilter calTaskFilter = new QFilter("caltask.id", "=", calTaskId);
        calTaskFilter.and(new QFilter("isdefined", "=", "1"));
        calTaskFilter.and(new QFilter("salaryfile.id", "in", salaryfileIdList));
        DynamicObject[] costSetUpObjjArr = serviceHelper.query("id,salaryfile,salaryitem,isdefined",
            new QFilter[] {calTaskFilter});

        Map<String, Long> isDefinedCostSetUpMap = new HashMap<>(costSetUpObjjArr.length);
        for (DynamicObject costSetUp : costSetUpObjjArr) {
            // 薪资档案id，定义化需要以下面的标识唯一。
            String salaryfileId = costSetUp.getString("salaryfile.id");

            // 薪资项目id，定义化需要以下面的标识唯一。
            String salaryItemId = costSetUp.getString("salaryitem.id");
            long costSetUpId = costSetUp.getLong("id");
            // The key is the salary file id and salary item id joined by an underscore, so file 3
            // and item 8 give "3_8". A second record with the same pair overwrites the first.
            String key = String.join("_", salaryfileId, salaryItemId);
            isDefinedCostSetUpMap.put(key, costSetUpId);
        }
        return isDefinedCostSetUpMap;
    }

    /**
     * 根据核算适配器id查询出核算模型Id
     * 
     * @param costAdapterId
     *            核算适配器Id
     * @return 核算适配器下的核算模型
     */
    public static DynamicObject queryCostStruIdByCostAdapterDy(Long costAdapterId) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("lcs_costadaption");
        // Loads only coststru.id and createorg.id. getSetUpCommonInfo reads coststru.id from the
        // result without a null check, so the adapter must exist.
        return serviceHelper.queryOriginalOne("coststru.id,createorg.id", costAdapterId);
    }

    /**
     * 查询核算薪资项目配置动态对象
     * 
     * @param salaryItemIds
     *            薪资项目ID
     * @param costAdapterId
     *            核算适配器ID
     * @param calTaskEndDate
     *            薪酬计算任务结束时间
     * @return 核算薪资项目配置动态对象数组
     */
    public static DynamicObject[] queryCostItemCfg(Set<Long> salaryItemIds, Long costAdapterId,
        Date calTaskEndDate, List<Long> costSalaryItemEnableIdList) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_costitemcfg");

        QFilter costAdapterFilter = new QFilter("costadapter", "=", costAdapterId);
        costAdapterFilter.and(new QFilter("sourcetype", "=", SWCCostConstants.COST_TYPE_ITEM));
        costAdapterFilter.and(new QFilter("source", "in", salaryItemIds));
        addCostCfgCommonFilter(calTaskEndDate, costAdapterFilter);
        // The boid values are the ids of current-version enabled configurations collected by
        // getCostSalaryItemEnableIdList. Only effective versions tied to such a current version
        // are returned, and addCostCfgCommonFilter further keeps those in force on calTaskEndDate.
        costAdapterFilter.and(new QFilter("boid", "in", costSalaryItemEnableIdList));
        String properties =
            "source,sourcetype,createorg,costadapter,calcostproportion,coststrucfgvalue,costsegstore,costcfgtypeproportion,costtypesegstore,coststrutypecfgvalue,qualitydim,qualitynumber,groupvalue";
        DynamicObject[] costCfgArr = serviceHelper.query(properties, new QFilter[] {costAdapterFilter});
        return costCfgArr;
    }

    /**
     * Adds the same conditions the grouping SQL uses: data status 2, 1 or 0, bsed <= date <= bsled
     * inclusive, current version flag '0' and enabled '1'. The passed filter is mutated through
     * and, so the caller's own object carries the conditions afterward.
     */
    private static void addCostCfgCommonFilter(Date calTaskEndDate, QFilter costAdapterFilter) {
        costAdapterFilter.and(new QFilter("datastatus", "in", new String[] {"2", "1", "0"}));
        costAdapterFilter.and(new QFilter("bsed", "<=", calTaskEndDate));
        costAdapterFilter.and(new QFilter("bsled", ">=", calTaskEndDate));
        costAdapterFilter.and(new QFilter("iscurrentversion", "=", "0"));
        costAdapterFilter.and(new QFilter("enable", "=", "1"));
    }

    /**
     * Drops the time of day by formatting to yyyy-MM-dd and parsing back, so callers compare
     * against bsed and bsled without the task's time part. A parse failure is logged and rethrown
     * as a KDBizException.
     */
    public static Date convertDate(Date calTaskEndDate) {
        String format = SWCDateTimeUtils.format(calTaskEndDate, "yyyy-MM-dd");
        Date date = null;
        try {
            date = SWCDateTimeUtils.parseDate(format);
        } catch (ParseException e) {
            LOGGER.error("GenerateCostSetUpHelper convertDate error:", e.getMessage());
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
        return date;
    }

    public static DynamicObject[] queryDeptDefalutCostCfg(Collection<Long> deptIds,
        Long costAdapterId, Date calTaskEndDate) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_costdeptcfg");

        // Selects department configurations of the adapter in force on calTaskEndDate, reading
        // only the type-level entry fields.
        QFilter costAdapterFilter = new QFilter("costadapter", "=", costAdapterId);
        costAdapterFilter.and(new QFilter("sourcetype", "=", SWCCostConstants.COST_TYPE_DEPT));
        addCostCfgCommonFilter(calTaskEndDate, costAdapterFilter);

        String properties =
            "source,costcfgtypeproportion,costtypesegstore,coststrutypecfgvalue";
        DynamicObject[] costCfgArr = serviceHelper.query(properties, new QFilter[] {costAdapterFilter});
        return costCfgArr;
    }

    public static DynamicObject[] queryDeptDefalutCostCfgByBoId(Collection<Long> deptIds,
        Long costAdapterId, Date calTaskEndDate, List<Long> costDeptEnableIdList) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_costdeptcfg");

        // Same selection as queryDeptDefalutCostCfg plus a boid filter. The boid must be among the
        // ids of current-version enabled department configurations, such as
        // getEnableCostDeptCfgByAdapterId returns. It also returns sourcetype and createorg so the
        // caller can filter by org.
        QFilter costAdapterFilter = new QFilter("costadapter", "=", costAdapterId);
        costAdapterFilter.and(new QFilter("sourcetype", "=", SWCCostConstants.COST_TYPE_DEPT));
        addCostCfgCommonFilter(calTaskEndDate, costAdapterFilter);
        costAdapterFilter.and(new QFilter("boid", "in", costDeptEnableIdList));
        String properties = "source,sourcetype,createorg,costcfgtypeproportion,costtypesegstore,coststrutypecfgvalue";
        DynamicObject[] costCfgArr = serviceHelper.query(properties, new QFilter[] {costAdapterFilter});
        return costCfgArr;
    }

    public static DynamicObject queryCalPalRollTaskObj(Long calTaskId) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // Loads only calrulev.id, the salary rule version that getSalaryItemIdListByCalTaskId
        // follows.
        DynamicObject calTaskObj = serviceHelper.queryOne("calrulev.id", calTaskId);
        return calTaskObj;
    }

    /**
     * 根据计算任务Id查询计算任务表体的核算相关字段
     * 
     * @param calTaskId
     *            计算任务Id
     * @return DynamicObject 计算任务DynamicObject
     */
    public static DynamicObject queryCalPalRollTask(Long calTaskId) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // getSetUpCommonInfo reads ENDDATE, payrolldate and payrollgroupv from this object, and
        // getSalaryItemRefCostItemFromCalPayrollGrp reads payrollgroup. The task must exist.
        return serviceHelper.queryOne("org,payrollgroup,payrollgroupv,ENDDATE,payrolldate",
            calTaskId);
    }

    /**
     * 根据计算任务Id获取薪资规则所维护的薪资项目Id集合
     * 
     * @param calTaskId
     *            计算任务Id
     * @return key是薪资项目的ID，value是薪资项目DynamicObject
     */
    public static Map<Long, DynamicObject> getSalaryItemIdListByCalTaskId(Long calTaskId) {
        // Follows the task to its salary rule version and then to the rule's item entries, keeping
        // salary item ids whose iscostallot is "1". It then loads those items and keeps only the
        // ones whose datatype.id equals DATATYPE_ID. An item filtered out at either step is absent
        // from the result.
        DynamicObject calTaskObj = queryCalPalRollTaskObj(calTaskId);
        Long calRuleHisId = calTaskObj.getLong("calrulev.id");
        // 查询薪资规则
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_calrule");
        DynamicObject calRuleHisObj = serviceHelper.queryOne("salaryitem,iscostallot", calRuleHisId);
        // 获取计算规则中的薪资项设置列表
        DynamicObjectCollection calRuleItemEntryColl = calRuleHisObj
            .getDynamicObjectCollection("calruleitementry");
        Map<Long, DynamicObject> salaryItemIdRefSalaryItemMap = Maps
            .newHashMapWithExpectedSize(calRuleItemEntryColl.size());
        // 是计入成本的薪资项目ID集合
        List<Long> salaryFileItemIdList = new ArrayList<>(calRuleItemEntryColl.size());
        calRuleItemEntryColl.forEach(calRuleItemEntry -> {
            String isCostAllot = calRuleItemEntry.getString("iscostallot");
            if ("1".equals(isCostAllot)) {
                salaryFileItemIdList.add(calRuleItemEntry.getLong("salaryitem.id"));
            }
        });
        // The same helper is pointed at the salary item entity; this must happen before the next
        // query.
        serviceHelper.setEntityName("hsbs_salaryitem");
        DynamicObject[] salaryFileItemArr = serviceHelper.query("id,datatype,name,iscostallot,isfixedcost",
            new QFilter[] {new QFilter("id", "in", salaryFileItemIdList)});
        // 从薪资项目中筛选出类型为金额的薪资项目
        for (DynamicObject salaryFileItem : salaryFileItemArr) {
            long dataTypeId = salaryFileItem.getLong("datatype.id");
            if (dataTypeId == DATATYPE_ID) {
                salaryItemIdRefSalaryItemMap.put(salaryFileItem.getLong("id"), salaryFileItem);
            }
        }
        return salaryItemIdRefSalaryItemMap;
    }

    /**
     * 获取薪资项目与核算项目的关联map集合，key是薪资项目的id，value是核算项目的id
     * @param salaryItemColl
     * 薪资项目集合
     * @param calPalRollTask
     * 计算任务
     * @param createOrgId
     * 人事组织
     * @return
     * 薪资项目与核算项目的关联map集合
     */
    public static Map<Long, Long> getSalaryItemRefCostItemMap(Collection<DynamicObject> salaryItemColl,
        DynamicObject calPalRollTask, Long createOrgId) {
        // Both lookups write into one map. Organization mappings are written first and payroll
        // group mappings afterward, so a salary item mapped at both levels ends with the group's
        // cost item. Items mapped at neither level are absent. Each lookup resets the helper's
        // entity name before querying, which replaces the name given at construction.
        int salaryItemSize = salaryItemColl.size();
        // 一个薪资项目对应一个核算项目，这里的key表示薪资项目id，value表示核算项目。
        Map<Long, Long> salaryItemRefCostItemMap = new HashMap<>(salaryItemSize);
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_costpayrollgroupmap");
        List<Long> salaryItemIdList = new ArrayList<>(salaryItemSize);
        for (DynamicObject salaryItem : salaryItemColl) {
            salaryItemIdList.add(salaryItem.getLong("id"));
        }
        // 从人事组织的核算映射中取数据
        getSalaryItemRefCostItemFromOrg(serviceHelper, calPalRollTask, salaryItemIdList, salaryItemRefCostItemMap,
                createOrgId);
        // 从薪资核算组的核算映射中取数据，覆盖组织上的结果
        getSalaryItemRefCostItemFromCalPayrollGrp(serviceHelper, calPalRollTask, salaryItemIdList, salaryItemRefCostItemMap,
                createOrgId);
        return salaryItemRefCostItemMap;
    }

    /**
     * 从人事组织的核算映射中获取薪资项目关联的核算项目
     * @param serviceHelper
     * 服务工具类，传入实例，设置实体名称。
     * @param calPalRollTask
     * 计算任务查询后的动态实体。
     * @param salaryItemIdList
     * 薪酬项目的ID
     * @param salaryItemRefCostItemMap
     * map集合，key是薪酬项目的id，value是关联的核算项目的id，
     */
    private static void getSalaryItemRefCostItemFromOrg(SWCDataServiceHelper serviceHelper,
        DynamicObject calPalRollTask, List<Long> salaryItemIdList, Map<Long, Long> salaryItemRefCostItemMap,
        Long createOrgId) {
        // Works in two steps on the organization mapping entity. First it finds salary items with
        // a current enabled mapping for the org, then the effective mapping rows in force on the
        // task end date. Only rows whose item passed the first step are used. If either step finds
        // nothing, it returns early and leaves the map unchanged.
        serviceHelper.setEntityName("pcs_costpayrollcalmap");
        Date calTaskEndDate = calPalRollTask.getDate("ENDDATE");
        // 拿到计算任务里的日期去除了时分秒，用于后续判断
        calTaskEndDate = convertDate(calTaskEndDate);
        // 从核算启用用薪资项目取
        List<Long> enableIdList = getSalaryEnableIdsFromCostCal(createOrgId, serviceHelper, salaryItemIdList);
        if (CollectionUtils.isEmpty(enableIdList)) {
            return;
        }
        QFilter qFilter = new QFilter("mapobj.id", "=", SWCCostConstants.MAPOBJ_SALARYITEM);
        qFilter.and(new QFilter("hrorg", "=", createOrgId));
        qFilter.and(new QFilter("bsed", "<=", calTaskEndDate));
        qFilter.and(new QFilter("bsled", ">=", calTaskEndDate));
        qFilter.and(new QFilter("datastatus", "in", new String[] {"2", "1", "0"}));
        qFilter.and(new QFilter("enable", "=", "1"));
        // 添加历史版本过滤条件
        BaseDataHisHelper.addHisVerFilter(qFilter);
        // Rows come back ordered by bsed and put overwrites. So when several rows for one salary
        // item are in force, the last one in bsed order is kept.
        DynamicObject[] costPayrollCal = serviceHelper.query("costitem,salaryitem", new QFilter[] {qFilter}, "bsed");
        if (costPayrollCal == null || costPayrollCal.length == 0) {
            return;
        }
        for (DynamicObject costPayrollCalObj : costPayrollCal) {
            Long costItemId = costPayrollCalObj.getLong("costitem.id");
            Long salaryItemId = costPayrollCalObj.getLong("salaryitem.id");
            // 在使用才放入集合中，一个薪资项目有且仅对应一个核算项目。
            if (enableIdList.contains(salaryItemId)) {
                salaryItemRefCostItemMap.put(salaryItemId, costItemId);
            }
        }
    }

    /**
     * Queries whatever entity the helper points to; the caller has already switched it to the
     * organization mapping entity.
     */
    private static List<Long> getSalaryEnableIdsFromCostCal(Long createOrgId, SWCDataServiceHelper serviceHelper,
        List<Long> salaryItemIdList) {
        QFilter currentFilter = new QFilter("mapobj.id", "=", SWCCostConstants.MAPOBJ_SALARYITEM);
        addCurrentEnableCommonFilter(createOrgId, currentFilter, salaryItemIdList);
        List<Long> enableSalaryItemList = getEnableIdList(currentFilter, serviceHelper);
        return enableSalaryItemList;
    }

    /**
     * 获取这次计算出使用的薪资项目Id集合
     * @param createOrgId
     * 人事组织
     * @param calPayrollGrpId
     * 计算分组
     * @param serviceHelper
     * 服务工具类，传入实例，设置实体名称。
     * @param salaryItemIdList
     * 结算时使用的薪资项目
     * @return
     * 薪资项目Id集合，始终在使用的
     */
    private static List<Long> getSalaryEnableIdsFromCostGroup(Long createOrgId, long calPayrollGrpId,
        SWCDataServiceHelper serviceHelper, List<Long> salaryItemIdList) {
        QFilter currentFilter = new QFilter("mapobj.id", "=", SWCCostConstants.MAPOBJ_PAYROLLGROUP);
        // Narrows to mappings whose source is the task's payroll group before the shared
        // current-version conditions are added.
        currentFilter.and(new QFilter("source", "=", calPayrollGrpId));
        addCurrentEnableCommonFilter(createOrgId, currentFilter, salaryItemIdList);
        List<Long> enableSalaryItemList = getEnableIdList(currentFilter, serviceHelper);
        return enableSalaryItemList;
    }

    /**
     * 设置当前在使用的通用过滤条件，采用的是最新的数据
     * @param createOrgId
     * 人事组织
     * @param currentFilter
     * 查询过滤条件
     * @param salaryItemIdList
     * 薪资项目，结算计算时使用的薪资项
     */
    private static void addCurrentEnableCommonFilter(Long createOrgId, QFilter currentFilter,
        List<Long> salaryItemIdList) {
        // Together with the mapobj condition set by the caller, these pick the current versions.
        // Their salary items then serve as a whitelist for the effective-dated mapping query.
        currentFilter.and(new QFilter("hrorg", "=", createOrgId));
        currentFilter.and(new QFilter("enable", "=", "1"));
        currentFilter.and(new QFilter("iscurrentversion", "=", Boolean.TRUE));
        currentFilter.and(new QFilter("salaryitem", "in", salaryItemIdList));
    }

    /**
     * Collects salaryitem.id from every matching row. Duplicates are kept, and callers use the
     * list only for contains checks.
     */
    private static List<Long> getEnableIdList(QFilter currentFilter,
        SWCDataServiceHelper serviceHelper) {
        // 查询当前启用的薪资项目
        List<Long> enableSalaryItemList = new ArrayList<>(10);
        DynamicObject[] enableCostItemArray = serviceHelper.query("salaryitem", new QFilter[] {currentFilter});
        for (DynamicObject enableCostItemDy : enableCostItemArray) {
            long salaryItemId = enableCostItemDy.getLong("salaryitem.id");
            enableSalaryItemList.add(salaryItemId);
        }
        return enableSalaryItemList;
    }

    /**
     * 从薪资核算组的核算映射中获取关联的核算项目
     * @param serviceHelper
     * 服务工具类，传入实例，设置实体名称。
     * @param calPalRollTask
     * 计算任务查询后的动态实体。
     * @param salaryItemIdList
     * 薪酬项目的ID
     * @param salaryItemRefCostItemMap
     * map集合，key是薪酬项目的id，value是关联的核算项目的id，
     * @param createOrgId
     * 人事组织
     */
    private static void getSalaryItemRefCostItemFromCalPayrollGrp(SWCDataServiceHelper serviceHelper,
        DynamicObject calPalRollTask, List<Long> salaryItemIdList, Map<Long, Long> salaryItemRefCostItemMap,
        Long createOrgId) {
        // Switches the shared helper to the payroll group mapping entity before any query in this
        // method.
        serviceHelper.setEntityName("pcs_costpayrollgroupmap");
        long calPayrollGrpId = calPalRollTask.getLong("payrollgroup.id");
        Date calTaskEndDate = calPalRollTask.getDate("ENDDATE");
        // 拿到计算任务里的日期去除了时分秒，用于后续判断
        calTaskEndDate = convertDate(calTaskEndDate);
        List<Long> enableIdList = getSalaryEnableIdsFromCostGroup(createOrgId, calPayrollGrpId, serviceHelper, salaryItemIdList);
        if (CollectionUtils.isEmpty(enableIdList)) {
            return;
        }
        QFilter qFilter = new QFilter("mapobj.id", "=", SWCCostConstants.MAPOBJ_PAYROLLGROUP);
        qFilter.and(new QFilter("source", "=", calPayrollGrpId));
        qFilter.and(new QFilter("hrorg", "=", createOrgId));
        qFilter.and(new QFilter("bsed", "<=", calTaskEndDate));
        qFilter.and(new QFilter("bsled", ">=", calTaskEndDate));
        qFilter.and(new QFilter("datastatus", "in", new String[] {"2", "1", "0"}));
        qFilter.and(new QFilter("enable", "=", "1"));
        // 添加历史版本过滤条件
        BaseDataHisHelper.addHisVerFilter(qFilter);
        // Unlike the organization lookup, this query sets no order. When several rows for one item
        // are in force, which one is kept depends on the returned order.
        DynamicObject[] costCalPayrollGrpArray = serviceHelper.query("costitem,salaryitem", new QFilter[] {qFilter});
        if (costCalPayrollGrpArray.length == 0) {
            return;
        }
        for (DynamicObject costCalPayrollGrp : costCalPayrollGrpArray) {
            long costItemId = costCalPayrollGrp.getLong("costitem.id");
            long salaryItemId = costCalPayrollGrp.getLong("salaryitem.id");
            // 在使用才放入集合中
            if (enableIdList.contains(salaryItemId)) {
                salaryItemRefCostItemMap.put(salaryItemId, costItemId);
            }
        }
    }

    /**
     * Loads the allocation, stamps the current user and time as modifier, sets the status and
     * saves. An unknown id is ignored silently.
     */
    public static void updateCostAllocationStatus(Long costAllocationId, String costTaskStatus) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_costallocation");
        DynamicObject costAllocationObj = serviceHelper.queryOne("modifytime,costtaskstatus,modifier",
            costAllocationId);
        if (costAllocationObj == null) {
            return;
        }
        costAllocationObj.set("modifytime", new Date());
        long userId = RequestContext.get().getCurrUserId();
        costAllocationObj.set("modifier", userId);
        costAllocationObj.set("costtaskstatus", costTaskStatus);
        serviceHelper.saveOne(costAllocationObj);
    }

    /**
     * Sets the status, the failure count, the current user and a finish time of now on the record,
     * then saves. An unknown record is ignored.
     */
    public static void updateCostAllocationRecordInfo(Long costAllocationRecordId, String costTaskStatus,
        int failCount) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_costrecord");
        DynamicObject costRecordObj = serviceHelper.queryOne(
            "costtaskstatus,downloadurl,createtime,finishtime,usetime,failcount,modifier", costAllocationRecordId);
        if (costRecordObj == null) {
            return;
        }
        Date currentTime = new Date();
        costRecordObj.set("costtaskstatus", costTaskStatus);
        costRecordObj.set("finishtime", currentTime);
        long userId = RequestContext.get().getCurrUserId();
        costRecordObj.set("modifier", userId);
        costRecordObj.set("failcount", failCount);
        serviceHelper.saveOne(costRecordObj);
    }

    /**
     * 获取核算项目分组下按薪资项目分组的map
     * @param costItemCfgArr
     * 核算项目配置集合
     * @param costCfgQualityMap
     * 存储了核算配置ID与质量维度核算配置列的集合的map
     * @param costStruId
     * 核算模型的ID
     * @return
     * key是薪资项目的ID-质量维度ID-质量维度值 value是key为核算类型，value为核算配置map的map
     */
    public static Map<String, Map<String, List<Map<String, Object>>>> getCostSalaryItemAndQualityCfgMap(
        DynamicObject[] costItemCfgArr, Map<Long, List<DynamicObject>> costCfgQualityMap, Long costStruId) {
        // Segment stores referenced by both entry lists of every configuration are loaded in one
        // query before the loop. packageEntityInfo can then resolve them from the map instead of
        // querying per entry.
        List<Long> costSegstoreIds = getCostSegstoreIds(costItemCfgArr);
        // 创建核算常量的map
        Map<Long, DynamicObject> costSegstroeIdRefObjeMap = queryCostSegstoreIdRefObjeMap(costSegstoreIds);
        Map<String, Map<String, List<Map<String, Object>>>> costItemCfgInfoMap = new HashMap<>(costItemCfgArr.length);
        // 根据核算模型获取存储集使用的编号序列,例如2，4，5
        int[] segmentArray = queryDimensionStoragesetArr(costStruId);
        for (DynamicObject costItemCfg : costItemCfgArr) {
            String salaryItemId = costItemCfg.getString("source.id");

            
            // The configuration's own id selects the quality rows grouped for it by
            // queryCostCfgQualityMap.
            List<DynamicObject> costCfgQualityList = costCfgQualityMap.get(costItemCfg.getLong("id"));
            String qualityNumber = costItemCfg.getString("qualitynumber");
            // 不为空说明是质量维度的配置，使用薪资项目id_质量维度，质量维度值作为key
            if (SWCStringUtils.isNotEmpty(qualityNumber) && !SWCListUtils.isEmpty(costCfgQualityList)) {
                // 质量维度的字段
                salaryItemId = String.join("||", salaryItemId, costCfgQualityList.get(0).getString("qualitydim.salaryfilefield"));
                StringBuilder stringBuilder = new StringBuilder();
                costCfgQualityList.forEach(costCfgQuality -> stringBuilder.append(costCfgQuality.getString("groupvalue")).append(';'));
                // 质量维度组的值
                salaryItemId = String.join("||", salaryItemId, stringBuilder.substring(0, stringBuilder.length() - 1));
            }
            // 这个map的key是核算类型，value是核算配置集合
            Map<String, List<Map<String, Object>>> costSourceTypeRefObjMap = new HashMap<>(16);
            // 处理核算项目
            packageEntityInfo(costSourceTypeRefObjMap, costSegstroeIdRefObjeMap, costItemCfg, "COST", segmentArray);
            // 处理核算项目类型
            packageEntityInfo(costSourceTypeRefObjMap, costSegstroeIdRefObjeMap, costItemCfg, "PRIORITY", segmentArray);
            costItemCfgInfoMap.put(salaryItemId, costSourceTypeRefObjMap);
        }
        return costItemCfgInfoMap;
    }

    /**
     * Keeps only configurations that have a quality number and groups them by their own id. As a
     * side effect it fills costCfgQualityFieldMap with salary item id to the quality dimension's
     * salary file field; a later configuration for the same item overwrites that field. The
     * per-file lookup later reads the salary file through this field.
     */
    public static Map<Long, List<DynamicObject>> queryCostCfgQualityMap(DynamicObject[] costItemCfgArr,
        Map<Long, String> costCfgQualityFieldMap) {
        Map<Long, List<DynamicObject>> costCfgQualityMap = new HashMap<>(16);
        for (DynamicObject costCfgQualityObj : costItemCfgArr) {
            String qualityNumber = costCfgQualityObj.getString("qualitynumber");
            if (!SWCStringUtils.isEmpty(qualityNumber)) {
                // 是薪资项目id
                Long salaryItemId = costCfgQualityObj.getLong("source.id");
                // 是核算配置Id
                Long costCfgHisId = costCfgQualityObj.getLong("id");
                costCfgQualityFieldMap.put(salaryItemId, costCfgQualityObj.getString("qualitydim.salaryfilefield"));
                List<DynamicObject> costCfgQualityList = costCfgQualityMap.get(costCfgHisId);
                if (costCfgQualityList == null) {
                    costCfgQualityList = new ArrayList<>(10);
                    costCfgQualityMap.put(costCfgHisId, costCfgQualityList);
                }
                costCfgQualityList.add(costCfgQualityObj);
            }
        }
        return costCfgQualityMap;
    }

    /**
     * 获取核算项目配置引用的记录的质量维度对应的薪资档案核算的字段，使用“，”拼接
     * @param costCfgQualityMap
     * 核算项目配置Id为key，value是核算项目配置列的动态实体
     * @return
     * 核算项目配置引用的记录的质量维度对应的薪资档案核算的字段
     */
    public static String getSalaryfileField(Map<Long, List<DynamicObject>> costCfgQualityMap) {
        StringBuilder stringBuilder = new StringBuilder();
        for (List<DynamicObject> costCfgQualityList: costCfgQualityMap.values()) {
            costCfgQualityList.forEach(costCfgQualityObj -> {
                String qualityDim = costCfgQualityObj.getString("qualitydim.salaryfilefield");
                // Every field is followed by a comma, so fields a and b give "a,b,", and an empty
                // map gives "". Duplicate fields are not removed.
                stringBuilder.append(qualityDim).append(',');
            });
        }
        return stringBuilder.toString();
    }

    /**
     * 设置map的key是核算类型的编号，value是核算类型下记录的集合。
     * @param costSourceTypeRefObjMap
     * map的key是核算类型的编号，value是核算类型下记录的集合 
     * @param costSegstroeIdRefObjeMap
     * key是核算常量的id，value核算常量对应的实体 
     * @param costItemCfg
     * 核算配置对象
     * @param costType
     * 核算类型
     * @param segmentArray
     * 核算模型查询出来的维度存储集的编号数组
     * @return
     * map的key是核算类型的编号，value是核算类型下记录的集合  
     */
    private static Map<String, List<Map<String, Object>>> packageEntityInfo(
        Map<String, List<Map<String, Object>>> costSourceTypeRefObjMap,
        Map<Long, DynamicObject> costSegstroeIdRefObjeMap, DynamicObject costItemCfg, String costType, int[] segmentArray) {
        // 根据核算类型决定获取核算项目的分录还是获取核算项目类型的分录
        String entityName = "COST".equals(costType) ? "costcfgentryentity" : "costcfgtypeentryentity";
        // 获取分录
        DynamicObjectCollection costCfgEntryColl = costItemCfg.getDynamicObjectCollection(entityName);
        // The proportions of all entries are summed so that a filler row can bring the list total
        // up to HUNDRED.
        BigDecimal totalCostPercent = BigDecimal.ZERO;
        List<Map<String, Object>> costSegstoreList = costSourceTypeRefObjMap.get(costType);
        if (costSegstoreList == null) {
            costSegstoreList = new ArrayList<>(10);
            costSourceTypeRefObjMap.put(costType, costSegstoreList);
        }
        for (DynamicObject costCfgEntry : costCfgEntryColl) {
            // 核算常量id属性的key
            String costSegstoreKey = "COST".equals(costType) ? "costsegstore.id" : "costtypesegstore.id";
            // 核算成本比例属性的key
            String calCostProportionKey = "COST".equals(costType) ? "calcostproportion" : "costcfgtypeproportion";
            // 核算维度值属性的key
            String costStrucfgValueKey = "COST".equals(costType) ? "coststrucfgvalue" : "coststrutypecfgvalue";
            // 获取核算常量id
            Long costSegstoreId = costCfgEntry.getLong(costSegstoreKey);
            // 分录上对应的比例
            BigDecimal costProportion = costCfgEntry.getBigDecimal(calCostProportionKey);
            // 计算总核算比例
            totalCostPercent = totalCostPercent.add(costProportion);
            // 获取核算常量
            DynamicObject costSegstoreObj = costSegstroeIdRefObjeMap.get(costSegstoreId);
            // If the store id has no loaded store, the map yields null and getSegmentIdValue
            // returns an empty id string.
            String costSetUpConstSegmentIdVal = getSegmentIdValue(segmentArray, costSegstoreObj);
            Map<String, Object> salaryItemcfgMap = new HashMap<>(16);
            salaryItemcfgMap.put("costProportion", costProportion);
            // 获取维度值
            salaryItemcfgMap.put("costStruCfgValue", costCfgEntry.getString(costStrucfgValueKey));
            salaryItemcfgMap.put("costStruCfgIdValue", costSetUpConstSegmentIdVal);
            // 放入核算常量上各存储集的值
            CostUtils.setSegmentVal(costSegstoreObj, salaryItemcfgMap);
            costSegstoreList.add(salaryItemcfgMap);
        }
        // Example: entries of 30 and 45 total 75, which is below HUNDRED, so a filler row with
        // HUNDRED minus 75 is appended. That row carries no segment values. An empty list, or a
        // total already at HUNDRED or above, gets no filler.
        if (!costSegstoreList.isEmpty() && totalCostPercent.compareTo(CostCfgConstants.HUNDRED) < 0) {
            Map<String, Object> costCfgValMap = new HashMap<>(2);
            // 核算比例总和小于100时，补充一条比例为100减去总和、维度值和维度值id为空的默认配置
            costCfgValMap.put("costProportion", CostCfgConstants.HUNDRED.subtract(totalCostPercent));
            costCfgValMap.put("costStruCfgValue", "");
            costCfgValMap.put("costStruCfgIdValue", "");
            costSegstoreList.add(costCfgValMap);
        }
        return costSourceTypeRefObjMap;
    }

    /**
     * Walks the storage set numbers in order and takes each segment's id through
     * CostUtils.getIdVal. An empty or "0" id is written as a space. The parts are joined with dots
     * and the final dot is dropped. Example: numbers {2, 4, 5} with ids 11, none and 33 give "11.
     * .33". A null store, a null array or an empty array gives "".
     */
    public static String getSegmentIdValue(int[] segmentArray, DynamicObject costSegStoreObj) {
        String idValue = "";
        if (costSegStoreObj != null && segmentArray != null) {
            StringBuilder idSb = new StringBuilder();
            for (int segmentNumber : segmentArray) {
                String segmentVal = costSegStoreObj.getString("segment" + segmentNumber);
                String idStr = CostUtils.getIdVal(segmentVal);
                if (SWCStringUtils.isEmpty(idStr) || "0".equals(idStr)) {
                    idSb.append(' ').append('.');
                } else {
                    idSb.append(idStr).append('.');
                }
            }
            idValue = idSb.length() > 0 ? idSb.substring(0, idSb.lastIndexOf(".")) : "";
        }
        return idValue;
    }

    /**
     * 获取核算常量的Id集合
     * @param costCfgArr
     * 核算配置列表
     * @return
     * 核算常量Id集合
     */
    public static List<Long> getCostSegstoreIds(DynamicObject[] costCfgArr) {
        // Checks the entity type for each entry collection before reading it, so configurations
        // loaded without one of the two collections still work. Ids from both collections are
        // appended without removing duplicates.
        List<Long> costSegstoreIdList = new ArrayList<>(10);
        for (DynamicObject costCfg : costCfgArr) {
            if (costCfg.getDataEntityType().getProperties().containsKey("costcfgentryentity")) {
                DynamicObjectCollection costCfgEntryColl = costCfg.getDynamicObjectCollection("costcfgentryentity");
                // 获取到核算常量Id
                for (DynamicObject costCfgEntry : costCfgEntryColl) {
                    Long costSegstoreId = costCfgEntry.getLong("costsegstore.id");
                    costSegstoreIdList.add(costSegstoreId);
                }
            }
            if (costCfg.getDataEntityType().getProperties().containsKey("costcfgtypeentryentity")) {
                DynamicObjectCollection costCfgProrityEntryColl = costCfg.getDynamicObjectCollection("costcfgtypeentryentity");
                for (DynamicObject costCfgEntry : costCfgProrityEntryColl) {
                    Long costSegstoreId = costCfgEntry.getLong("costtypesegstore.id");
                    costSegstoreIdList.add(costSegstoreId);
                }
            }
        }
        return costSegstoreIdList;
    }

    /**
     * Indexes the loaded stores by id; an id that matches no store is simply absent from the map.
     */
    public static Map<Long, DynamicObject> queryCostSegstoreIdRefObjeMap(Object costSegStoreIds) {
        DynamicObject[] costSegstoreArr = queryCostSegstoreArrByIds(costSegStoreIds);
        // 创建核算常量的map，key是核算常量的id，value核算常量对应的实体
        Map<Long, DynamicObject> costSegstoreIdRefObjeMap = new HashMap<>(costSegstoreArr.length);
        for (DynamicObject costSegstore : costSegstoreArr) {
            Long costSetstoreId = costSegstore.getLong("id");
            costSegstoreIdRefObjeMap.put(costSetstoreId, costSegstore);
        }
        return costSegstoreIdRefObjeMap;
    }

    /**
     * 处理终止状态
     * @param calTaskId
     * 计算任务的id
     */
    public static void dealTermination(Long calTaskId) {
        SWCDataServiceHelper costAllocationHelper = new SWCDataServiceHelper("pcs_costallocation");
        // Removes every allocation record of the task first, then every setup result of the task.
        costAllocationHelper.deleteByFilter(new QFilter[] {new QFilter("caltask.id", "=", calTaskId)});
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_costsetuprst");
        serviceHelper.deleteByFilter(new QFilter[] {new QFilter("caltask.id", "=", calTaskId)});
    }

    /**
     * 根据薪资档案上的质量维度值获取薪资项目对应的核算配置
     * @param costSalaryItemAndQualityCfgMap
     * 核算项目分组下按薪资项目分组的map key是薪资项目的ID-质量维度ID-质量维度值 value是key为核算类型，value为核算配置map的map
     * @param costCfgQualityFieldMap
     * 质量维度的Map，key是薪资项目ID，value是质量维度
     * @param salaryFile
     * 薪资档案
     * @param salaryItemId
     * 结算时的薪资项目
     * @return
     * 核算项目和核算项目类型明细
     */
    public static Map<String, List<Map<String, Object>>> getCostSalaryItemAndQualityCfgMap(
        Map<String, Map<String, List<Map<String, Object>>>> costSalaryItemAndQualityCfgMap,
        Map<Long, String> costCfgQualityFieldMap, DynamicObject salaryFile, Long salaryItemId) {
        // An item without a quality field, or whose salary file has no value for that field, uses
        // the plain item id key built by the grouping method.
        String costCfgQualityField = costCfgQualityFieldMap.get(salaryItemId);
        if (SWCStringUtils.isEmpty(costCfgQualityField)) {
            return costSalaryItemAndQualityCfgMap.get(salaryItemId.toString());
        }
        Object costCfgQualityValue = salaryFile.get(costCfgQualityField);
        // 薪资档案上没有质量维度值时，直接根据薪资项目获取核算配置
        if (SWCObjectUtils.isEmpty(costCfgQualityValue)) {
            return costSalaryItemAndQualityCfgMap.get(salaryItemId.toString());
        }
        // 如果有配置，截取薪资项目ID_质量维度
        String qualityKey = String.join("||", salaryItemId.toString(), costCfgQualityField);
        Set<String> costSalaryItemAndQualityCfgKeySet = costSalaryItemAndQualityCfgMap.keySet();
        String costQualityKey = null;
        // 循环核算配置是否有符合的质量维度
        for (String costSalaryItemAndQualityCfgKey : costSalaryItemAndQualityCfgKeySet) {
            if (costCfgQualityValue instanceof Boolean) {
                Boolean booleanVal = (Boolean)costCfgQualityValue;
                String result = booleanVal.booleanValue() ? "1" : "0";
                result = qualityKey + "||" + result;
                if (costSalaryItemAndQualityCfgKey.startsWith(qualityKey)
                    && costSalaryItemAndQualityCfgKey.equals(result)) {
                    costQualityKey = costSalaryItemAndQualityCfgKey;
                } else {
                    continue;
                }
            } else if (costCfgQualityValue instanceof Long) {
                Long longVal = (Long)costCfgQualityValue;
                if (costSalaryItemAndQualityCfgKey.startsWith(qualityKey + "||")
                    && Arrays.asList(costSalaryItemAndQualityCfgKey.substring(qualityKey.length() + 2).split(";"))
                        .contains(longVal.toString())) {
                    costQualityKey = costSalaryItemAndQualityCfgKey;
                } else {
                    continue;
                }
            } else {
                continue;
            }
            break;
        }
        // 找到符合的就使用符合的配置，否则使用不用质量维度的配置。
        Map<String, List<Map<String, Object>>> costSalaryItemAndQualityMap = null;
        // When no quality key matched, the plain item key is used instead; that key may also be
        // absent, giving null.
        if (SWCStringUtils.isNotEmpty(costQualityKey)) {
            costSalaryItemAndQualityMap = costSalaryItemAndQualityCfgMap.get(costQualityKey);
        } else {
            costSalaryItemAndQualityMap = costSalaryItemAndQualityCfgMap.get(salaryItemId.toString());
        }
        return costSalaryItemAndQualityMap;
    }

    /**
     * Prepares the shared lookups for one allocation run. It loads the task and adapter, drops the
     * time from the task end date, and builds default rules per cost type, existing setup
     * constants and storage numbers. It then builds cost-allotted salary items, org-filtered item
     * configurations, salary-to-cost item mappings, quality lookups, required segments,
     * segment-to-dimension entries, and department and post configurations with their
     * structure-number keys. Every date comparison uses the trimmed end date.
     */
    public static SetUpCommonInfo getSetUpCommonInfo(Long costAllocationId, Long costAllocationRecordId,
        Long costAdapterId, Long calTaskId, String generateStrategy) {
        LOGGER.info("GenerateCostSetUpHelper getSetUpCommonInfo begin");
        DynamicObject calPalRollTask = queryCalPalRollTask(calTaskId);
        Date calTaskEndDate = calPalRollTask.getDate("ENDDATE");
        calTaskEndDate = convertDate(calTaskEndDate);
        Date payRollDate = calPalRollTask.getDate("payrolldate");
        long payrollGroupVid = calPalRollTask.getLong("payrollgroupv.id");
        DynamicObject costAdaptDy = queryCostStruIdByCostAdapterDy(costAdapterId);
        Long costStruId = costAdaptDy.getLong("coststru.id");
        LOGGER.info("GenerateCostSetUpHelper getSetUpCommonInfo createOrgId:{}", costStruId);
        // createOrgId and payrollGroupVOrgId below are both computed from the task's
        // payrollgroupv.id through the same CostHelper call.
        Long createOrgId = CostHelper.getOrgIdByPayrollGroupVId(calPalRollTask.getLong("payrollgroupv.id"));
        LOGGER.info("GenerateCostSetUpHelper getSetUpCommonInfo createOrgId:{}", createOrgId);
        // 获取核算模型
        DynamicObject costStru = getCostStruObj(costStruId);
        // 初始化默认值规则和维度映射
        Map<Long, Map<Long, JSONArray>> costBizObjIdAndDefaultValueMap = new HashMap<>(16);
        // Default rules are built for six cost types, each from the structure's defsubentryentity
        // rows whose defcostbizobj matches that type id.
        List<Long> costTypesIdList = Arrays.asList(SWCCostConstants.COST_TYPE_SALARYFILEITEM, SWCCostConstants.COST_TYPE_SALARYFILE,
            SWCCostConstants.COST_TYPE_EMP, SWCCostConstants.COST_TYPE_POST, SWCCostConstants.COST_TYPE_DEPT, SWCCostConstants.COST_TYPE_ITEM);
        for (Long costTypesId : costTypesIdList) {
            Map<Long, JSONArray> costDimensionEntIdIdRefDefRuleMaps = getDimensionEntIdIdRefDefRuleMap(costTypesId, costStru);
            costBizObjIdAndDefaultValueMap.put(costTypesId, costDimensionEntIdIdRefDefRuleMaps);
        }
        // 初始化核算模型常量信息，key是维度值id组合，值是核算常量的ID。
        Map<String, Long> existedCostSetupConstInfoMap = queryCostSetupConstMap(costStruId);
        // 根据核算模型获取存储集使用的编号序列,例如2，4，5
        int[] storageArr = queryDimensionStoragesetArr(costStruId);
        // 查询薪资项目，初始化map
        Map<Long, DynamicObject> salaryItemInfoMap = getSalaryItemIdListByCalTaskId(calTaskId);
        List<Long> salaryItemList = new ArrayList<>(salaryItemInfoMap.keySet());
        // 获取启用的核算配置
        DynamicObject[] costSalaryItemEnableArray = getEnableCostItemCfgByAdapterId(costAdapterId, salaryItemList);
        // 根据人员组织对启用的配置进行过滤
        long payrollGroupVOrgId = CostHelper.getOrgIdByPayrollGroupVId(payrollGroupVid);
        DynamicObject[] filterCostSalaryItemEnableArray = CostHelper.filterCostCfgByBuCtrlByOrgId(payrollGroupVOrgId,
            costSalaryItemEnableArray);
        List<Long> costSalaryItemEnableIdList = getCostSalaryItemEnableIdList(filterCostSalaryItemEnableArray);
        // 获取薪资项目Map，key为薪资项目id，value为核算项目id,找到当前任务启用的薪资项目
        Map<Long, Long> salaryItemRefCostItemMap = getSalaryItemRefCostItemMap(salaryItemInfoMap.values(),
            calPalRollTask, createOrgId);
        // 查询核算适配器下薪资项目的核算配置
        DynamicObject[] costItemCfgArr = queryCostItemCfg(salaryItemInfoMap.keySet(),
            costAdapterId, calTaskEndDate, costSalaryItemEnableIdList);
        //查询出在使用的核算配置,过滤人员组织
        DynamicObject[] filterCostItemCfgArr = CostHelper.filterCostCfgByBuCtrlByOrgId(payrollGroupVOrgId, costItemCfgArr);
        // 质量维度和质量维度组的值
        Map<Long, String> costCfgQualityFieldMap = new HashMap<>(16);
        Map<Long, List<DynamicObject>> costCfgQualityMap = queryCostCfgQualityMap(filterCostItemCfgArr, costCfgQualityFieldMap);
        // 根据核算类型归类核算配置，key是薪资项目id，value表示核算类型，key是核算类型，value表示核算明细
        Map<String, Map<String, List<Map<String, Object>>>> costSalaryItemAndQualityCfgMap =
            getCostSalaryItemAndQualityCfgMap(filterCostItemCfgArr, costCfgQualityMap, costStruId);
        // 质量维度对应的薪资档案字段
        String salaryFileField = getSalaryfileField(costCfgQualityMap);
        // 查询设置了必填的维度，用做后续判断
        List<String> isRequiredFieldList = queryisRequiredFieldList(costStruId);
        DynamicObjectCollection costStruDimColl = costStru.getDynamicObjectCollection("dimensionentry");
        Map<String, DynamicObject> columnKeyAndDimensionDyMap = getColumnKeyAndDimensionDyMap(costStruDimColl);
        //查询核算维度配置的基础数据
        Map<Long, Map<String, CostCfg>> costBasicCfgInfoMap = queryBasicCostCfgMapFilterBu(costAdapterId, calTaskEndDate, payrollGroupVOrgId);
        // 按行政组织结构编码补充部门的核算配置
        Map<String, CostCfg> adminOrgStructNumberMap = getAdminOrgStructNumberMap(costBasicCfgInfoMap);
        // The builder takes the allocation and record ids up front and every other value through
        // chained setters. builder() creates the result.
        SetUpCommonInfo setUpCommonInfo = new SetUpCommonInfo.Builder(costAllocationId, costAllocationRecordId)
            .costAdaterId(costAdapterId).calTaskId(calTaskId).createOrgId(createOrgId).generateStrategy(generateStrategy)
            .calTaskEndDate(calTaskEndDate).payRollDate(payRollDate).costStruId(costStruId).payrollGroupVOrgId(payrollGroupVOrgId)
            .costCfgQualityFieldMap(costCfgQualityFieldMap).salaryFileField(salaryFileField).salaryItemInfoMap(salaryItemInfoMap)
            .costSalaryItemAndQualityCfgMap(costSalaryItemAndQualityCfgMap).storageArr(storageArr).isRequiredFieldList(isRequiredFieldList)
            .salaryItemRefCostItemMap(salaryItemRefCostItemMap).existedCostSetupConstInfoMap(existedCostSetupConstInfoMap)
            .adminOrgStructNumberMap(adminOrgStructNumberMap).costBizObjIdAndDefaultValueMap(costBizObjIdAndDefaultValueMap)
            .segmentNumberAndDimensionMap(columnKeyAndDimensionDyMap).builder();
        LOGGER.info("GenerateCostSetUpHelper getSetUpCommonInfo end");
        return setUpCommonInfo;
    }

    private static DynamicObject getCostStruObj(Long costStruId) {
        // Selects the dimension entries with their storage sets and dimension settings, plus the
        // default-rule subentries that getDimensionEntIdIdRefDefRuleMap reads.
        String properties =
            "id,dimensionentry,costdimension,isrequired,storageset,costdimension.valuetype,costdimension.assistant," +
                "costdimension.valuesource,costdimension.valuesource.number,costdimension.displayproperty," +
                "costdimension.importproperty,dimensionentry.seq,subentryentity.costbizobj,defsubentryentity.defcostbizobj,defsubentryentity.defaultrule";
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("lcs_coststru");
        QFilter idFilter = new QFilter("id", "=", costStruId);
        return serviceHelper.queryOne(properties, new QFilter[] {idFilter});
    }

    /**
     *
     * @param costStruDimColl 核算模型的维度列表
     * @return Map<String, DynamicObject>:(Key:存储集字段Key；value是DynamicObject):
     */
    public static Map<String, DynamicObject> getColumnKeyAndDimensionDyMap(DynamicObjectCollection costStruDimColl) {
        // Keys are "segment" plus the storage set number, the same names queryisRequiredFieldList
        // returns. Two entries on one storage set would leave only the last.
        Map<String, DynamicObject> columnKeyAndDimensionDy = new HashMap<>(16);
        for (DynamicObject dimensionDy: costStruDimColl) {
            String storageSetNumber = dimensionDy.getString("storageset.number");
            columnKeyAndDimensionDy.put("segment" + storageSetNumber, dimensionDy);
        }
        return columnKeyAndDimensionDy;
    }

    /**
     * For each dimension entry, the first default subentry for costBizObjId with a non-empty rule
     * is parsed as a JSON array and stored under the entry's costdimension.id. The break leaves
     * only the inner loop. Dimensions without such a subentry are absent, and a null costBizObjId
     * yields an empty map.
     */
    private static Map<Long, JSONArray> getDimensionEntIdIdRefDefRuleMap(Long costBizObjId, DynamicObject costStru) {
        DynamicObjectCollection costStruEnt = costStru.getDynamicObjectCollection("dimensionentry");
        Map<Long, JSONArray> costDimensionEntIdIdRefDefRuleMap = new HashMap<>(16);
        costStruEnt.forEach(costStruEntObj -> {
            Long costStruEntObjId = costStruEntObj.getLong("costdimension.id");
            DynamicObjectCollection subEntryEntity = costStruEntObj.getDynamicObjectCollection("defsubentryentity");
            for (DynamicObject subEntryEntityObj : subEntryEntity) {
                long subCostBizObjId = subEntryEntityObj.getLong("defcostbizobj.id");
                String defaultRule = subEntryEntityObj.getString("defaultrule");
                if (costBizObjId != null && costBizObjId == subCostBizObjId && SWCStringUtils.isNotEmpty(defaultRule)) {
                    JSONArray defaultRuleArr = JSONObject.parseArray(defaultRule);
                    costDimensionEntIdIdRefDefRuleMap.put(costStruEntObjId, defaultRuleArr);
                    break;
                }
            }
        });
        return costDimensionEntIdIdRefDefRuleMap;
    }

    /**
     * Collects configuration ids, not source ids; these are the boid values that queryCostItemCfg
     * filters on.
     */
    public static List<Long> getCostSalaryItemEnableIdList(DynamicObject[] costSalaryItemEnableArray) {
        List<Long> costSalaryItemEnableIdList = new ArrayList<>(10);
        for (DynamicObject costSalaryItemEnableDy : costSalaryItemEnableArray) {
            long costCfgId = costSalaryItemEnableDy.getLong("id");
            costSalaryItemEnableIdList.add(costCfgId);
        }
        return costSalaryItemEnableIdList;
    }

    /**
     * Selects current-version enabled salary item configurations of the adapter for the given
     * items. createorg is selected so that CostHelper can filter them by org.
     */
    public static DynamicObject[] getEnableCostItemCfgByAdapterId(Long costAdapterId, List<Long> salaryItemList) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_costitemcfg");
        QFilter filter = new QFilter("costadapter", "=", costAdapterId);
        filter.and(new QFilter("sourcetype", "=", SWCCostConstants.COST_TYPE_ITEM));
        filter.and(new QFilter("iscurrentversion", "=", "1"));
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("source", "in", salaryItemList));
        return serviceHelper.query("id,source.id,sourcetype,createorg", new QFilter[] {filter});
    }

    /**
     * Department counterpart that supplies ids for the boid filter of
     * queryDeptDefalutCostCfgByBoId; it is not narrowed to particular departments.
     */
    public static DynamicObject[] getEnableCostDeptCfgByAdapterId(Long costAdapterId) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_costdeptcfg");
        QFilter filter = new QFilter("costadapter", "=", costAdapterId);
        filter.and(new QFilter("sourcetype", "=", SWCCostConstants.COST_TYPE_DEPT));
        filter.and(new QFilter("iscurrentversion", "=", "1"));
        filter.and(new QFilter("enable", "=", "1"));
        return serviceHelper.query("id,source.id", new QFilter[] {filter});
    }

    /**
     * 获取部门的核算配置，key为行政组织结构编码或部门id
     */
    public static Map<String,CostCfg> getAdminOrgStructNumberMap(Map<Long, Map<String, CostCfg>> costBasicCfgInfoMap) {
        // Makes each department configuration reachable both by its structure number from the
        // organization service and by its department id string, both pointing to the same CostCfg.
        // Department-id keys are added last, so on a clash with a structure number the
        // department-id entry wins. Example: key "10" with structure number S gives entries S and
        // "10".
        Map<String, CostCfg> adminOrgStructNumberMap = new HashMap<>(16);
        Map<String, CostCfg> deptCostCfgMap = costBasicCfgInfoMap.get(SWCCostConstants.COST_TYPE_DEPT);
        if(deptCostCfgMap == null || deptCostCfgMap.isEmpty()) {
            return adminOrgStructNumberMap;
        }
        Set<String> adminOrgSet = deptCostCfgMap.keySet();
        List<Long> adminOrgIdList = new ArrayList<>(adminOrgSet.size());
        for(String adminOrgStr:adminOrgSet) {
            // The department map's keys are source ids written as strings, so Long.valueOf parses
            // them back; a non-numeric key would throw NumberFormatException.
            adminOrgIdList.add(Long.valueOf(adminOrgStr));
        }
        Map<String, Map<String, Object>> costCfgAdminOrgMap = getAdminOrgInfo(adminOrgIdList);
        Iterator<Map.Entry<String, Map<String, Object>>> iterator = costCfgAdminOrgMap.entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry<String, Map<String, Object>> next = iterator.next();
            String key = next.getKey();
            Map<String, Object> value = next.getValue();
            Object structNumber = value.get("structnumber");
            CostCfg costCfg = deptCostCfgMap.get(key);
            if(costCfg != null) {
                adminOrgStructNumberMap.put(String.valueOf(structNumber),costCfg);
            }
        }
        adminOrgStructNumberMap.putAll(deptCostCfgMap);
        return adminOrgStructNumberMap;
    }

    /**
     * 查询行政组织信息
     * 
     * @param orgIdList
     *            行政组织Id集合
     * @return 行政组织信息Map，key为行政组织Id
     */
    public static Map<String, Map<String, Object>> getAdminOrgInfo(List<Long> orgIdList) {
        Map<String, Map<String, Object>> adminOrgInfoMap = new HashMap<>(16);
        if (!CollectionUtils.isEmpty(orgIdList)) {
            // 按每批1000个分批调用行政组织服务
            List<List<Long>> partitionList = SWCListUtils.split(orgIdList, 1000);
            for (List<Long> subOrgIdList : partitionList) {
                Map<String, Map<String, Object>> subAdminOrgInfoMap =
                    (Map<String, Map<String, Object>>)SWCMServiceUtils.invokeHRMPService("haos",
                        "IHAOSBatchAdminOrgInfoQueryService", "queryOrgStructToMap",
                        new Object[] {subOrgIdList, new Date(), Boolean.TRUE});
                adminOrgInfoMap.putAll(subAdminOrgInfoMap);
            }

        }
        return adminOrgInfoMap;
    }


    /**
     * Reuses the task's existing allocation record, or creates one with a creation time. It then
     * sets the status fields, the current user as creator and modifier, the file count in both
     * count fields and the period's yyyy-MM string when the period date is present. It also sets
     * the org from the task's payroll group version, the adapter and the period, then saves and
     * returns the id. calTaskId must parse as a Long and the task must exist.
     */
    public static long saveCostAllocationInfo(String calTaskId, String costAdapterId, int fileNumber) {
        SWCDataServiceHelper costAllocationHelper = new SWCDataServiceHelper("pcs_costallocation");
        // 查询是否有核算分配记录
        DynamicObject costAllocationDy = queryCostAllocationByCalTaskId(Long.valueOf(calTaskId));
        if (costAllocationDy == null) {
            costAllocationDy = costAllocationHelper.generateEmptyDynamicObject();
            costAllocationDy.set("createtime", new Date());
        }
        costAllocationDy.set("caltask", calTaskId);
        // 核算任务的状态
        costAllocationDy.set("costtaskstatus", "2");
        long userId = RequestContext.get().getCurrUserId();
        costAllocationDy.set("status", "A");
        costAllocationDy.set("enable", "1");
        costAllocationDy.set("viewdetail", "0");
        costAllocationDy.set("creator", userId);
        costAllocationDy.set("modifier", userId);
        costAllocationDy.set("modifytime", new Date());
        costAllocationDy.set("costfilenum", fileNumber);
        costAllocationDy.set("caltaskpersonnum", fileNumber);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter qFilter = new QFilter("id", "=", Long.valueOf(calTaskId));
        DynamicObject calTaskDy = helper.queryOne("id,period,payrollgroupv.id", new QFilter[] {qFilter});
        long periodId = calTaskDy.getLong("period.id");
        Date date = calTaskDy.getDate("period.perioddate");
        if (date != null) {
            String format = SWCDateTimeUtils.format(date, "yyyy-MM");
            costAllocationDy.set("payrolldatestr", format);
        }
        long adaptionOrgId = CostHelper.getOrgIdByPayrollGroupVId(calTaskDy.getLong("payrollgroupv.id"));
        costAllocationDy.set("hrorg", adaptionOrgId);
        costAllocationDy.set("costadapter", costAdapterId);
        costAllocationDy.set("period", periodId);
        // 保存核算分配记录
        costAllocationHelper.saveOne(costAllocationDy);
        return costAllocationDy.getLong("id");
    }

    /**
     * 获取核算适配器对应的组织
     * @param adaptionId
     * 核算适配器id
     * @return
     * 核算适配器对应的组织
     */
    public static long getAdaptionOrgId(Long adaptionId) {
        SWCDataServiceHelper costCfgHelper = new SWCDataServiceHelper("lcs_costadaption");
        QFilter qFilter = new QFilter("id", "=", adaptionId);
        DynamicObject adaptionDy = costCfgHelper.queryOne("id,createorg", new QFilter[] {qFilter});
        // Returns 0 when no adapter has this id.
        return adaptionDy == null ? 0 : adaptionDy.getLong("createorg.id");
    }
    /**
     * 根据计算任务id，查询核算分配表
     * @param calTaskId
     * 计算任务id
     * @return
     * 核算分配表记录
     */
    public static DynamicObject queryCostAllocationByCalTaskId(Long calTaskId) {
        // saveCostAllocationInfo uses this lookup to update the task's existing record instead of
        // adding another.
        SWCDataServiceHelper costAllocationHelper = new SWCDataServiceHelper("pcs_costallocation");
        return costAllocationHelper.queryOne(
            "costtaskstatus,id,costfilenum,caltaskpersonnum,caltask,status,enable,viewdetail,creator,modifier,createtime,modifytime,costfilenum,caltaskpersonnum,payrolldatestr,hrorg,costadapter,period",
            new QFilter[] {new QFilter("caltask.id", "=", calTaskId)});
    }

    /**
     * 根据计算任务id，查询核算人员
     * 
     * @param calTaskId
     *            计算任务id
     * @param salaryFileList
     *            薪资档案id
     * @param checkPerm
     *            是否校验人员权限
     * @return 核算人员数组
     */
    public static DynamicObject[] queryCalPersonIdsByCalTaskId(Long calTaskId, List<Long> salaryFileList,
        String checkPerm) {
        // 执行计算任务id
        QFilter calPersonFilter = new QFilter("caltask", "=", calTaskId);
        // A null or empty id list leaves only the task condition, so every calc person of the task
        // is returned.
        if (!CollectionUtils.isEmpty(salaryFileList)) {
            // 核算任务关联的档案
            calPersonFilter.and(new QFilter("salaryfile.id", "in", salaryFileList));
        }

        // Only the string "1" turns on the permission filter; any other value, including null,
        // skips it.
        if ("1".equals(checkPerm)) {
            // 补充人员档案权限过滤条件
            addCostAllocationSalaryFileFilter(calPersonFilter);
        }

        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        return calPersonHelper.query("id,salaryfile", new QFilter[] {calPersonFilter});
    }

    /**
     * A null rule from the permission service adds no restriction. Otherwise the visible salary
     * file ids are loaded, up to 500000 rows, and the person filter is limited to them. When none
     * are visible, the always-false 1 = 2 condition makes the query return nothing.
     */
    private static void addCostAllocationSalaryFileFilter(QFilter calPersonFilter) {
        // 使用人员档案过滤条件，筛选当前用户的可看人员
        long currUserId = RequestContext.get().getCurrUserId();
        QFilter salaryFileFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(currUserId,
            "1ANC8T4UC434", "pcs_costsetuprst", "salaryfile", "47150e89000000ac");
        if (salaryFileFilter != null) {
            LOGGER.info("addCostAllocationSalaryFileFilter...{0}", salaryFileFilter.toString());
            SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hsas_salaryfile");
            QFilter hisCurrFilter = BaseDataHisHelper.getHisCurrFilter();
            hisCurrFilter.and("status", "=", "C");
            DynamicObject[] fileDyArr = fileHelper.query("id", new QFilter[] {salaryFileFilter, hisCurrFilter}, null, 500000);
            if (ArrayUtils.isEmpty(fileDyArr)) {
                calPersonFilter.and(QFilter.of("1 = 2"));
            } else {
                List<Long> fileIds =
                    Arrays.stream(fileDyArr).map(fileDy -> fileDy.getLong("id")).collect(Collectors.toList());
                calPersonFilter.and("salaryfile", "in", fileIds);
            }
        }
    }
}
