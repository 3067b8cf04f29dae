/*
 * Turns rows of external attendance data into salary business-data records and writes the
 * integration logs that describe each outcome. init must return true before handleData runs. It
 * loads the matching rules, the integration schemes, their attendance-item to business-item pairs
 * and the usable business items. handleData groups rows by file, employment record and item, and
 * lets an extension pre-assign schemes or admin orgs. It then resolves one scheme per person,
 * validates every item, and buffers new records per file, passing them to the inherited
 * bizDataList only when the whole file passes. Results flow through the inherited state maps,
 * keyed by formatted id strings, which the log-building step reads afterwards.
 */
package kd.swc.hscs.business.attintegrate.handler;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.swc.hscs.business.extpoint.INewAttIntegrateExtPlugin;
import kd.sdk.swc.hscs.common.events.AfterCreateAttBizDataEventArgs;
import kd.sdk.swc.hscs.common.events.MatchAttIntegScmEventArgs;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.constants.WtcInteCfgConstants;
import kd.swc.hsbp.common.enums.AttDataTypeEnum;
import kd.swc.hsbp.common.enums.BizDataFailStatusEnum;
import kd.swc.hsbp.common.enums.IgnoredStateEnum;
import kd.swc.hsbp.common.enums.IntegrationProcessStateEnum;
import kd.swc.hsbp.common.enums.ProcessResultEnum;
import kd.swc.hsbp.common.enums.WriteBackStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hscs.business.attintegrate.DefaultNewAttIntegrateExtPlugin;
import kd.swc.hscs.business.attintegrate.IntegrateState;

/**
 * 外部考勤数据集成-生成薪酬福利业务数据的处理器
 */
public class AttBizDataIntegrateHandler extends AbstractIntegrateHandler {

    private static final Log LOGGER = LogFactory.getLog(AttBizDataIntegrateHandler.class);

    /**
     * Service over the integration scheme entity; both init and initAttIntegScmFromExt query it
     * with the same field list, loading summary and detail entries together.
     */
    private SWCDataServiceHelper integMapScmService = new SWCDataServiceHelper("hsbs_attintegmapscmnew");

    // 中间表：考勤集成方案-考勤项目-薪酬事由 <scheme.id, <attItemId, attBizItemId>>
    private Map<Long, Map<Long, Long>> scmToItemMap;

    // 薪酬事由中间表 <attBizItemId, attBizItemMap>
    private Map<Long, DynamicObject> attBizItemMap;

    /**
     * Attendance data type code taken from the summary log in init; it selects detail or summary
     * scheme entries and drives the itemscope conflict check in checkIntegrateData.
     */
    private String dataType;

    /**
     * Key for per-item state and new records: file id, employment record id, item id, e.g. 10, 20,
     * 30 gives "10_20_30"; every method that reads or writes item state must build it the same
     * way.
     */
    private static final String THIRD_LONG_TPL = "%d_%d_%d";
    /**
     * Key for per-person state: file id and employment record id, e.g. 10 and 20 give "10_20".
     */
    private static final String TWO_LONG_TPL = "%d_%d";

    // 按structlongnumber排序的管理组织和ID
    private List<Map.Entry<String, Long>> adminOrgEntryList;

    // 集成方案中管理组织对应的集成方案
    private Map<Long, DynamicObject> integrateSchemeMap;

    // key= empPosOrgRelID, Long=matchAdminOrgId
    Map<Long, Long> empPosOrgRelIdToAdminOrgIdMap = new HashMap<>(16);
    // key= empPosOrgRelID, Long=matchScmId
    Map<Long, Long> empPosOrgRelIdToAttIntegScmIdMap = new HashMap<>(16);
    // 通过扩展获取的考勤集成方案 <schemeId, scheme>
    Map<Long, DynamicObject> attIntegScmMapFromExt = new HashMap<>(0);

    /**
     * Service over employment records, used once per handleData call to fetch each person's admin
     * org and employee number.
     */
    private SWCDataServiceHelper empPosOrgRelService = new SWCDataServiceHelper("hrpi_empposorgrel");
    /**
     * Only stores the logs and operator via the superclass; nothing is loaded until init is
     * called.
     */
    public AttBizDataIntegrateHandler(DynamicObject summaryLog, DynamicObject batchLog, Long operator) {
        super(summaryLog, batchLog, operator);
    }

    /**
     * 初始化数据
     * @return
     */
    @Override
    public boolean init() {
        // Read first because the scheme entry set chosen below (detail or summary) depends on it.
        dataType = this.summaryLog.getString("attdatatype");
        final Map<String, Object> paramMap = SWCSalaryParameterServiceHelper.getSalaryParam("wtcinte");
        // The parameter map must hold enableWtcInte as a Boolean; the cast and unboxing need a
        // non-null value.
        boolean enableWtcInte = (Boolean) paramMap.get("enableWtcInte");
        // When no scheme is configured the value defaults to FIELD_SCHEME_THREE, so the branch
        // below runs only when the parameter explicitly equals FIELD_SCHEME_ONE.
        Integer attScheme = (Integer) paramMap.getOrDefault("scheme", WtcInteCfgConstants.FIELD_SCHEME_THREE);
        if(enableWtcInte && WtcInteCfgConstants.FIELD_SCHEME_ONE.equals(attScheme)) {
            final SWCDataServiceHelper matchRuleHelper = new SWCDataServiceHelper("hsbs_attmatchrule");
            // Loads one fixed match rule record; each of its entries pairs an admin org with a
            // scheme and a containssub flag, and these entries drive all scheme matching.
            DynamicObject attMatchRule = matchRuleHelper.queryOne("id,entryentity,adminorghr.id,containssub,attintegmapscm.id", 2087858574679172096L);
            DynamicObjectCollection attMatchRuleEntry = attMatchRule.getDynamicObjectCollection("entryentity");

            // 查询集成方案以及关联的项目
            DynamicObject[] schemes = integMapScmService.query("id,org.id," +
                    "sumentryentity.sumattitem,sumentryentity.sumattbizitem," +
                    "detailentryentity.detailattitem,detailentryentity.detailattbizitem," +
                    "itemscope,enable,status", new QFilter[] {
                            new QFilter("id", "in", attMatchRuleEntry.stream()
                                    .map(mapRule -> mapRule.get("attintegmapscm.id"))
                                    .collect(Collectors.toSet()))
            });
            // With no matching scheme records init fails, so handleData must not be run.
            if(schemes.length == 0) {
                LOGGER.warn("hsbs_attintegmapscmnew data is empty");
                return false;
            }

            // Scheme lookup by id for the rule entries below; scheme ids are unique, so toMap does
            // not meet a duplicate key here.
            Map<Long, DynamicObject> schemeMap = Arrays.stream(schemes)
                    .collect(Collectors.toMap(scheme -> scheme.getLong("id"), scheme -> scheme));

            // 初始化管理组织-集成方案Map,当下属组织不包含子组织的情况下，需要把非子组织单独查询作一个列表
            integrateSchemeMap = new HashMap<>(schemes.length);
            // Orgs whose rule excludes sub-orgs; they are kept out of the prefix list so they
            // match only a person whose admin org is exactly that org.
            Set<Long> unContainSubOrgIdSet = new HashSet<>(attMatchRuleEntry.size());
            for (DynamicObject mapRule : attMatchRuleEntry) {
                Long schemeId = mapRule.getLong("attintegmapscm.id");
                DynamicObject scheme = schemeMap.get(schemeId);
                // Rule entries whose scheme was not returned by the query are dropped without
                // error.
                if(scheme == null) {
                    continue;
                }

                // The id may arrive boxed as Integer or Long; it is widened to Long because an
                // Integer 5 key would never equal a Long 5 key in the HashMap lookups done later.
                Object adminOrgIdObject = mapRule.get("adminorghr.id");
                Long adminOrgId;
                if(adminOrgIdObject instanceof Integer) {
                    final int val = (int) adminOrgIdObject;
                    adminOrgId = (long) val;
                } else {
                    adminOrgId = (Long) adminOrgIdObject;
                }

                // If two entries name the same org, the later entry's scheme wins.
                integrateSchemeMap.put(adminOrgId, scheme);
                // Any containssub value other than the string "1", null included, counts as
                // excluding sub-orgs.
                if(!"1".equals(mapRule.get("containssub"))){
                    unContainSubOrgIdSet.add(adminOrgId);
                }
            }

            // 按structlongnumber排序的管理组织和ID
            final HRBaseServiceHelper adminOrgHelper = new HRBaseServiceHelper("haos_adminorghrf7");
            Set<Long> adminOrgIdSet = new HashSet<>(integrateSchemeMap.size());
            adminOrgIdSet.addAll(integrateSchemeMap.keySet());
            // Example: rules for org A (with subs) and org B (without subs) leave only A here, so
            // only A can be found through long-number prefixes.
            adminOrgIdSet.removeAll(unContainSubOrgIdSet);

            // Keyed by structlongnumber so the list can be sorted by it; ids are looked up by
            // number in findParentOrgSchemeByLongNumber.
            Map<String, Long> adminOrgLongNumberMap;
            if(CollectionUtils.isEmpty(adminOrgIdSet)){
                adminOrgLongNumberMap = new HashMap<>(0);
            } else {
                final DynamicObjectCollection adminOrgs = adminOrgHelper.queryOriginalCollection(
                        "id,structlongnumber",
                        new QFilter[]{new QFilter("id", "in", adminOrgIdSet)});
                adminOrgLongNumberMap = new HashMap<>(adminOrgs.size());
                for (DynamicObject adminOrg : adminOrgs) {
                    adminOrgLongNumberMap.put(adminOrg.getString("structlongnumber"), adminOrg.getLong("id"));
                }
            }

            // 按长编码排序，方便倒序查找
            if(adminOrgLongNumberMap.size() > 0){
                // Ascending string order puts parents before children, e.g. "1", "1.0", "1.0.1",
                // so a backward scan meets the deepest matching org first.
                adminOrgEntryList = adminOrgLongNumberMap.entrySet().stream()
                        .sorted(Map.Entry.comparingByKey()).collect(Collectors.toList());
            } else  {
                // 管理组织对应的薪酬事由无法确定，先清空为空集
                adminOrgEntryList = new ArrayList<>(0);
            }

            // 集成方案中考勤项目，和考勤业务数据项目关联关系 <考勤方案id, <考勤项目id, 考勤业务项目id>>
            Set<Long> attBizItemIdSet = new HashSet<>(16);
            // One attendance-item to business-item map per scheme id; several orgs sharing a
            // scheme reuse the same map through computeIfAbsent.
            this.scmToItemMap = new HashMap<>(integrateSchemeMap.size());
            for (DynamicObject scheme : integrateSchemeMap.values()) {
                // For a scheme reached from several orgs the same pairs are simply put again, so
                // the result is unchanged.
                final Map<Long, Long> itemMap = scmToItemMap.computeIfAbsent(scheme.getLong("id"), key -> new HashMap<>(16));
                if(AttDataTypeEnum.DETAIL.getCode().equals(dataType)) {
                    DynamicObjectCollection detailEntry = scheme.getDynamicObjectCollection("detailentryentity");
                    for (DynamicObject detailItem : detailEntry) {
                        // If one attendance item appears twice in the entries, the last business
                        // item listed is kept.
                        itemMap.put(detailItem.getLong("detailattitem.id"), detailItem.getLong("detailattbizitem.id"));
                    }
                } else {
                    DynamicObjectCollection sumEntry = scheme.getDynamicObjectCollection("sumentryentity");
                    for (DynamicObject sumItem : sumEntry) {
                        itemMap.put(sumItem.getLong("sumattitem.id"), sumItem.getLong("sumattbizitem.id"));
                    }
                }
                // Collects every target business item so they can all be loaded in a single query.
                attBizItemIdSet.addAll(itemMap.values());
            }

            // 根据考勤项目id处理成对应的集成明细信息 <薪酬业务项目id, 信息>
            final SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_attbizitem");
            // Only business items with status "C" and enable "1" are loaded; a mapped item missing
            // from the result later fails with FAILSTATUS_6002 in checkItemData.
            QFilter filter = new QFilter("id", "in", attBizItemIdSet);
            filter.and("status", "=", "C");
            filter.and("enable", "=", "1");
            // Loads the name, scale and min/max limits with their null flags that the value check
            // in checkItemData is given.
            DynamicObjectCollection attBizItems = helper.queryOriginalCollection("id,name,scalelimit,minvalue,isminvalnull,maxvalue,ismaxvalnull",
                new QFilter[] { filter });
            this.attBizItemMap = attBizItems.stream()
                    .collect(Collectors.toMap(attBizItem -> attBizItem.getLong("id"), attBizItem -> attBizItem));
            return true;
        }
        // Integration disabled or a different scheme configured: init returns false and no fields
        // above are set.
        LOGGER.warn("enableWtcInte is close or scheme is not one");
        return false;
    }

    /**
     * 集成方式1:处理每一条外部考勤数据集成至薪酬福利业务数据
     * 校验数据是否能够集成，并且生成薪酬福利业务数据
     */
    @Override
    public void handleData() {
        // Timing values are only written to the log and do not affect processing.
        long startTime = System.currentTimeMillis();
        LOGGER.info("start handleData");
        Set<Long> empPosOrgRelIdSet = new HashSet<>(this.rows.size());
        Set<String> tagNumberSet = new HashSet<>(this.rows.size());
        // Each row is a field map; tagnumber must be a String and empposorgrelid a Long for these
        // casts to hold.
        for (Map<String, Object> row : this.rows) {
            tagNumberSet.add((String) row.get("tagnumber"));
            empPosOrgRelIdSet.add((Long) row.get("empposorgrelid"));
        }

        // Nested grouping file id -> employment record id -> item id -> row, built by the
        // inherited grouping method and shared by the check and log steps.
        Map<Long, Map<Long, Map<Long, Map<String, Object>>>> dataMap = groupByFileIdEmpPosOrgRelIdAndSumItemId(this.rows);
        // File logs indexed by attendance file id; createIntegrateLog needs an entry for every
        // file that gets a state.
        Map<Long, DynamicObject> fileLogMap = Arrays.stream(this.fileLogs).collect(Collectors.toMap(fileLog -> fileLog.getLong("attfileid"), Function.identity()));

        // 扩展干预集成方案匹配
        this.getInterferenceForMatchScheme(empPosOrgRelIdSet, dataMap);
        // Must follow the extension call above, which fills the forced scheme ids this method
        // loads.
        this.initAttIntegScmFromExt();

        // 查询人员任职经历
        DynamicObjectCollection empPosOrgRels = empPosOrgRelService.queryOriginalCollection("id,adminorg.id,employee.empnumber", new QFilter[] {new QFilter("id", "in", empPosOrgRelIdSet)});

        // 人员管理组织
        Set<Long> adminOrgIdSet = new HashSet<>(empPosOrgRelIdSet.size());
        // A person whose scheme was forced by the extension never uses admin org matching, so only
        // the others contribute their own admin org.
        for (DynamicObject empPosOrgRel : empPosOrgRels) {
            if(this.empPosOrgRelIdToAttIntegScmIdMap.get(empPosOrgRel.getLong("id")) == null) {
                adminOrgIdSet.add(empPosOrgRel.getLong("adminorg.id"));
            }
        }
        // Admin orgs chosen by the extension also need long numbers for the prefix fallback.
        for (Long adminOrgId : this.empPosOrgRelIdToAdminOrgIdMap.values()) {
            if(adminOrgId != null) {
                adminOrgIdSet.add(adminOrgId);
            }
        }

        // 通过管理组织id查询管理组织Number
        final HRBaseServiceHelper adminOrgHelper = new HRBaseServiceHelper("haos_adminorghrf7");
        DynamicObjectCollection adminOrgs = adminOrgHelper.queryOriginalCollection("id,structlongnumber", new QFilter[] {new QFilter("id", "in", adminOrgIdSet)});
        // Orgs not found have no entry, so their lookup gives null and
        // findParentOrgSchemeByLongNumber returns null.
        Map<Long, String> adminorgToLongNumberMap = adminOrgs.stream().collect(Collectors.toMap(adminOrg -> adminOrg.getLong("id"), adminOrg -> adminOrg.getString("structlongnumber")));
        Map<Long, DynamicObject> empPosOrgRelMap = empPosOrgRels.stream().collect(Collectors.toMap(empPosOrgRel -> empPosOrgRel.getLong("id"), empPosOrgRel -> empPosOrgRel));

        // 重复判断使用
        DynamicObjectCollection oldAttBizDatas = this.getOldAttBizDatas(tagNumberSet);
        // Existing records indexed by identifynumber; a row whose tag number is found here fails
        // with FAILSTATUS_1010. toMap throws if two existing records share an identifynumber.
        Map<String, DynamicObject> oldAttBizDataMap = oldAttBizDatas.stream().collect(Collectors.toMap(oldAttBizData -> oldAttBizData.getString("identifynumber"), oldAttBizData -> oldAttBizData));
        long costTime = System.currentTimeMillis() - startTime;
        startTime = System.currentTimeMillis();
        LOGGER.info("collectData use time {} ms", costTime);

        // newAttBizDataMap is keyed by the three-id key; uniqueCodeToBizDataKeyMap maps each
        // record's bizuniquecode to that key.
        Map<String, DynamicObject> newAttBizDataMap = new HashMap<>(this.rows.size());
        Map<String, String> uniqueCodeToBizDataKeyMap = new HashMap<>(this.rows.size());

        // 创建新的集成业务数据后的扩展
        HRPluginProxy<INewAttIntegrateExtPlugin> afterCreateAttBizDataExtProxy = HRPlugInProxyFactory.create(
            new DefaultNewAttIntegrateExtPlugin(), INewAttIntegrateExtPlugin.class,
            "kd.sdk.swc.hscs.business.extpoint.INewAttIntegrateExtPlugin", null);
        // Files with no grouped rows are logged and skipped; they get no file state, so
        // batchCreateIntegrateLog skips them as well.
        for (Long attFileId : this.attFileIds) {
            Map<Long, Map<Long, Map<String, Object>>> empPosOrgRelIdAndSumItemIdToDataMap = dataMap.get(attFileId);
            if(empPosOrgRelIdAndSumItemIdToDataMap == null || empPosOrgRelIdAndSumItemIdToDataMap.size() == 0) {
                LOGGER.warn(MessageFormat.format("attitem data error,attFileId={0}", attFileId));
                continue;
            }
            // Fills the file, person and item state maps and, for files that pass, appends their
            // new records to bizDataList.
            this.checkIntegrateData(attFileId,
                    empPosOrgRelIdAndSumItemIdToDataMap,
                    this.fileStateMap,
                    this.fileEmpPosOrgRelItemStateMap,
                    empPosOrgRelMap,
                    adminorgToLongNumberMap,
                    oldAttBizDataMap,
                    uniqueCodeToBizDataKeyMap,
                    newAttBizDataMap,
                    afterCreateAttBizDataExtProxy);
        }

        costTime = System.currentTimeMillis() - startTime;
        startTime = System.currentTimeMillis();
        LOGGER.info("checkAllData use time {} ms", costTime);

        // Must run after all checks because the logs copy the final states and the ignored flags.
        this.batchCreateIntegrateLog(this.attFileIds, fileLogMap, dataMap, empPosOrgRelMap, adminorgToLongNumberMap, this.detailLogCollection, this.itemDetailLogCollection);
        costTime = System.currentTimeMillis() - startTime;
        LOGGER.info("createAllIntegrateLog use time {} ms", costTime);

        LOGGER.info("fileStateMap: {}", this.fileStateMap);
        LOGGER.info("fileEmpPosOrgRelStateMap: {}", this.fileEmpPosOrgRelStateMap);
        LOGGER.info("fileEmpPosOrgRelItemStateMap: {}", this.fileEmpPosOrgRelItemStateMap);
    }

    private DynamicObjectCollection getOldAttBizDatas(Set<String> tagNumberSet){
        // Chooses the detail or summary table, matching the entity chosen by getBizDataEntityKey.
        String tableName = AttDataTypeEnum.DETAIL.getCode().equals(this.summaryLog.getString("attdatatype")) ? "t_hsas_attbsdetail" : "t_hsas_attbizdata";
        // 查询历史重复数据
        List<String> tagNumberList = new ArrayList<>(tagNumberSet);
        // 重复判断使用
        DynamicObjectCollection oldAttBizDatas = new DynamicObjectCollection();
        // Queries in chunks of at most 1000 tag numbers, e.g. 2500 tags give three queries of
        // 1000, 1000 and 500.
        for (int i = 0; i < tagNumberList.size(); i += 1000) {
            List<String> partTagNumberList = tagNumberList.subList(i, Math.min(i + 1000, tagNumberList.size()));
            // The sharding hint on fidentifynumber applies only inside try-with-resources, so it
            // is cleared before the next chunk's query.
            try (ShardingHintContext ctx = ShardingHintContext.createAndSet(tableName, new HintCondition[]{new HintCondition("fidentifynumber", FilterType.eq, partTagNumberList)})) {
                DynamicObjectCollection attBizDatas = this.bizDataService.queryOriginalCollection("id,batchnumber,identifynumber",
                        new QFilter[]{new QFilter("identifynumber", "in", partTagNumberList)});
                // Chunks with no match add nothing; the combined collection is empty when no tag
                // number exists yet.
                if (!CollectionUtils.isEmpty(attBizDatas)) {
                    oldAttBizDatas.addAll(attBizDatas);
                }
            }
        }
        return oldAttBizDatas;
    }

    /**
     * 特殊处理人员范围识别
     * @param empPosOrgRelIdSet
     * @param dataMap
     */
    private void getInterferenceForMatchScheme(Set<Long> empPosOrgRelIdSet, Map<Long, Map<Long, Map<Long, Map<String, Object>>>> dataMap) {
        // The extension gets copies so that changes it makes cannot alter the caller's id set.
        Set<Long> empPosOrgRelIdSetCopy = new HashSet<>(empPosOrgRelIdSet.size());
        empPosOrgRelIdSetCopy.addAll(empPosOrgRelIdSet);
        // The rows are regrouped into a separate map so the extension cannot alter the dataMap
        // used by the checks.
        Map<Long, Map<Long, Map<Long, Map<String, Object>>>> dataMapCopy = groupByFileIdEmpPosOrgRelIdAndSumItemId(this.rows);

        MatchAttIntegScmEventArgs matchAttIntegScmEvent = new MatchAttIntegScmEventArgs(this);
        matchAttIntegScmEvent.setEmpPosOrgRelIdSet(empPosOrgRelIdSetCopy);
        matchAttIntegScmEvent.setDataMap(dataMapCopy);
        // Fresh empty maps are handed in; the extension fills them with forced admin orgs or
        // forced scheme ids per employment record.
        matchAttIntegScmEvent.setEmpPosOrgRelIdToAdminOrgIdMap(new HashMap<>(empPosOrgRelIdSet.size()));
        matchAttIntegScmEvent.setEmpPosOrgRelIdToAttIntegScmIdMap(new HashMap<>(empPosOrgRelIdSet.size()));

        HRPluginProxy<INewAttIntegrateExtPlugin> afterCreateAttBizDataExtProxy = HRPlugInProxyFactory.create(
                new DefaultNewAttIntegrateExtPlugin(), INewAttIntegrateExtPlugin.class,
                "kd.sdk.swc.hscs.business.extpoint.INewAttIntegrateExtPlugin", null);
        // The extension runs through the proxy with the event; nothing is returned from the
        // lambda.
        afterCreateAttBizDataExtProxy.callAfter(given -> {
            INewAttIntegrateExtPlugin proxy = (INewAttIntegrateExtPlugin) given;
            proxy.beforeMatchAttIntegScheme(matchAttIntegScmEvent);
            return null;
        });
        // The extension may replace the maps with null, so each is merged into the fields only
        // when present; a forced scheme id later overrides any admin org choice.
        if (matchAttIntegScmEvent.getEmpPosOrgRelIdToAdminOrgIdMap() != null) {
            this.empPosOrgRelIdToAdminOrgIdMap.putAll(matchAttIntegScmEvent.getEmpPosOrgRelIdToAdminOrgIdMap());
        }
        if (matchAttIntegScmEvent.getEmpPosOrgRelIdToAttIntegScmIdMap() != null) {
            this.empPosOrgRelIdToAttIntegScmIdMap.putAll(matchAttIntegScmEvent.getEmpPosOrgRelIdToAttIntegScmIdMap());
        }
    }

    /**
     * 初始化扩展指定的考勤集成方案及其关联的考勤业务项目
     */
    private void initAttIntegScmFromExt() {
        // Runs only when the extension forced at least one scheme; otherwise attIntegScmMapFromExt
        // stays empty.
        if(this.empPosOrgRelIdToAttIntegScmIdMap.size() > 0) {
            LOGGER.info("initAttIntegScmFromExt");
            // Unlike init, no status or enable filter is applied; a disabled scheme is rejected
            // later with FAILSTATUS_6006.
            DynamicObject[] schemes = integMapScmService.query("id,org.id," +
                    "sumentryentity.sumattitem,sumentryentity.sumattbizitem," +
                    "detailentryentity.detailattitem,detailentryentity.detailattbizitem," +
                    "itemscope,enable,status", new QFilter[] { new QFilter("id", "in", empPosOrgRelIdToAttIntegScmIdMap.values()) });

            this.attIntegScmMapFromExt = new HashMap<>(schemes.length);
            // 集成方案中考勤项目和考勤业务数据项目关联关系 <考勤方案id, <考勤项目id, 考勤业务项目id>>
            Set<Long> attBizItemIdSet = new HashSet<>(16);
            // Each forced scheme is added to the same scmToItemMap that init filled, so
            // checkItemData finds its item pairs by scheme id either way.
            for (DynamicObject scheme : schemes) {
                this.attIntegScmMapFromExt.put(scheme.getLong("id"), scheme);
                // A forced scheme that init already loaded gets its pairs put again into its
                // existing map.
                final Map<Long, Long> itemMap = scmToItemMap.computeIfAbsent(scheme.getLong("id"), key -> new HashMap<>(16));
                if (AttDataTypeEnum.DETAIL.getCode().equals(this.dataType)) {
                    DynamicObjectCollection detailEntry = scheme.getDynamicObjectCollection("detailentryentity");
                    for (DynamicObject detailItem : detailEntry) {
                        itemMap.put(detailItem.getLong("detailattitem.id"), detailItem.getLong("detailattbizitem.id"));
                    }
                } else {
                    DynamicObjectCollection sumEntry = scheme.getDynamicObjectCollection("sumentryentity");
                    for (DynamicObject sumItem : sumEntry) {
                        itemMap.put(sumItem.getLong("sumattitem.id"), sumItem.getLong("sumattbizitem.id"));
                    }
                }
                attBizItemIdSet.addAll(itemMap.values());
            }

            // 根据考勤项目id处理成对应的集成明细信息 <薪酬业务项目id, 信息>
            final SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_attbizitem");
            QFilter filter = new QFilter("id", "in", attBizItemIdSet);
            filter.and("status", "=", "C");
            filter.and("enable", "=", "1");
            DynamicObjectCollection attBizItems = helper.queryOriginalCollection("id,name,scalelimit,minvalue,isminvalnull,maxvalue,ismaxvalnull",
                    new QFilter[]{filter});
            // Merges into the map built by init, so init must have run and set attBizItemMap
            // before handleData.
            this.attBizItemMap.putAll(attBizItems.stream()
                    .collect(Collectors.toMap(attBizItem -> attBizItem.getLong("id"), attBizItem -> attBizItem)));
        }
    }

    /**
     * 集成方式1:获取薪酬福利业务数据单据标识
     * @return
     */
    @Override
    public String getBizDataEntityKey() {
        // Detail data writes to the detail entity and anything else to the summary entity;
        // getExistAttBizDataInfo queries the same entity.
        return AttDataTypeEnum.DETAIL.getCode().equals(this.summaryLog.getString("attdatatype")) ?
                "hsas_attbizdatadetail" : "hsas_attbizdatasummary";
    }

    /**
     * 中间表：创建考勤外部数据集成日志
     * @param attFileIdOfProcessing
     * @param fileLogMap
     * @param dataMap
     * @param empPosOrgRelMap
     * @param adminorgToLongNumberMap
     * @param detailLogCollection
     * @param itemDetailLogCollection
     */
    private void batchCreateIntegrateLog(List<Long> attFileIdOfProcessing, Map<Long, DynamicObject> fileLogMap, Map<Long, Map<Long, Map<Long, Map<String, Object>>>> dataMap, Map<Long, DynamicObject> empPosOrgRelMap, Map<Long, String> adminorgToLongNumberMap, List<DynamicObject> detailLogCollection, List<DynamicObject> itemDetailLogCollection) {
        // Files that never received a state in handleData get no log records.
        for (Long attFileId : attFileIdOfProcessing) {
            IntegrateState attFileState = this.fileStateMap.get(attFileId);
            if(attFileState == null) {
                continue;
            }
            this.createIntegrateLog(attFileId, attFileState, fileLogMap, dataMap, empPosOrgRelMap, adminorgToLongNumberMap, detailLogCollection, itemDetailLogCollection);
        }
    }

    /**
     * 创建考勤外部数据集成日志
     * 对于检验失败考勤档案下的人员,统一生成对应日志且日志状态为失败
     */
    private void createIntegrateLog(Long attFileId, IntegrateState attFileState, Map<Long, DynamicObject> fileLogMap, Map<Long, Map<Long, Map<Long, Map<String, Object>>>> dataMap, Map<Long, DynamicObject> empPosOrgRelMap, Map<Long, String> adminorgToLongNumberMap, List<DynamicObject> detailLogCollection, List<DynamicObject> itemDetailLogCollection) {
        // fileLogMap must contain every file that has a state; the file log is updated in place
        // with its ignored and result flags.
        DynamicObject fileLogObj = fileLogMap.get(attFileId);
        // 附加上考勤文件处理状态
        fileLogObj.set("ignoredstate", attFileState.isIgnored() ? IgnoredStateEnum.YES.getCode() : IgnoredStateEnum.NO.getCode());
        fileLogObj.set("processresult", attFileState.isCheckPass() ? ProcessResultEnum.SUCCESS.getCode() : ProcessResultEnum.FAILURE.getCode());

        Map<Long, Map<Long, Map<String, Object>>> empPosOrgRelIdAndItemIdToDataMap = dataMap.get(attFileId);
        // 创建集成明细日志数据
        long detailLogIds[] = DBServiceHelper.genLongIds("hsas_attintegdetaillog", empPosOrgRelIdAndItemIdToDataMap.size());
        // One detail log id was generated per employment record in a single batch call; the index
        // advances once per person so every id is used once.
        int detailLogIdIndex = 0;

        for (Map.Entry<Long, Map<Long, Map<String, Object>>> empPosOrgRelEntry : empPosOrgRelIdAndItemIdToDataMap.entrySet()) {
            Long empPosOrgRelId = empPosOrgRelEntry.getKey();
            Map<Long, Map<String, Object>> itemDataMap = empPosOrgRelEntry.getValue();

            DynamicObject empPosOrgRel = empPosOrgRelMap.get(empPosOrgRelId);
            // 查找对应的集成方案
            DynamicObject scheme;
            // Scheme resolution mirrors checkIntegrateData so the scheme written to the log is the
            // one the checks used.
            Long matchScmId = this.empPosOrgRelIdToAttIntegScmIdMap.get(empPosOrgRelId);
            if(matchScmId == null) {
                Long matchAdminOrgId = this.empPosOrgRelIdToAdminOrgIdMap.get(empPosOrgRelId);
                // 任职经历不存在时无法确定管理组织
                if(matchAdminOrgId == null && empPosOrgRel != null) {
                    // Here the record may be missing, so its own admin org is used only when the
                    // record exists; otherwise the lookups below work with a null org.
                    matchAdminOrgId = empPosOrgRel.getLong("adminorg.id");
                }

                scheme = this.integrateSchemeMap.get(matchAdminOrgId);
                if(scheme == null) {
                    scheme = findParentOrgSchemeByLongNumber(adminorgToLongNumberMap.get(matchAdminOrgId));
                }
            } else {
                scheme = this.attIntegScmMapFromExt.get(matchScmId);
            }

            // checkIntegrateData created this state for every person of a file with rows, so the
            // lookup is non-null for every file reaching this point.
            IntegrateState empPosOrgRelState = this.fileEmpPosOrgRelStateMap.get(String.format(TWO_LONG_TPL, attFileId, empPosOrgRelId));
            // 人员任职经历校验未通过
            if(!empPosOrgRelState.isCheckPass()) {
                // 为校验通过的项目设置失败原因
                this.setReasonToItemOfCheckPass(this.fileEmpPosOrgRelItemStateMap, attFileId, empPosOrgRelId, itemDataMap, BizDataFailStatusEnum.FAILSTATUS_3060.getCode());
            }

            // A person with no scheme is logged with scheme id 0L.
            Long schemeId;
            if(scheme == null) {
                schemeId = 0L;
                LOGGER.info("current file empPosOrgRel has no scm,empPosOrgRelId={}", empPosOrgRelId);
            } else {
                schemeId = scheme.getLong("id");
            }

            // 生成一条明细日志信息
            long detailLogId = detailLogIds[detailLogIdIndex++];
            // Assignment id comes from the person's first item row; the item map is never empty
            // because it is built from at least one row.
            Long assignmentId = (Long) itemDataMap.values().iterator().next().get("assignmentid");
            DynamicObject detailLog = this.createDetailLog(detailLogId, this.summaryLog.getLong("id"), attFileId, empPosOrgRelId, schemeId, IntegrationProcessStateEnum.COMPLETE.getCode(), WriteBackStateEnum.INCOMPLETE.getCode(), empPosOrgRelState, assignmentId);
            detailLogCollection.add(detailLog);

            // 生成当前明细日志对应的项目明细日志
            for (Map.Entry<Long, Map<String, Object>> itemEntry : itemDataMap.entrySet()) {
                // Item state key uses the same three-id format as checkItemData.
                Long sumAttItemId = itemEntry.getKey();
                Map<String, Object> itemData = itemEntry.getValue();

                String empPosOrgRelItemStateKey = String.format(THIRD_LONG_TPL, attFileId, empPosOrgRelId, sumAttItemId);
                IntegrateState itemState = this.fileEmpPosOrgRelItemStateMap.get(empPosOrgRelItemStateKey);
                // 如果文件的状态为校验通过的话，只生成被忽略项目的明细日志
                if(!attFileState.isCheckPass() || itemState.isIgnored()) {
                    // Example: file passed and item ignored gives an item log; file passed and
                    // item not ignored gives none; file failed gives an item log for every item.
                    DynamicObject itemDetailLog = this.createItemDetailLog(detailLogId, itemData, itemState, this.summaryLog.getLong("id"));
                    itemDetailLogCollection.add(itemDetailLog);
                }
            }
        }
    }

    /**
     * 校验集成数据
     * @param attFileId
     * @param empPosOrgRelIdAndSumItemIdToDataMap
     * @param fileStateMap
     * @param fileEmpPosOrgRelItemStateMap
     * @param empPosOrgRelMap
     * @param adminorgToLongNumberMap
     * @param oldAttBizDataMap
     * @param uniqueCodeToBizDataKeyMap
     * @param newAttBizDataMap
     * @param afterCreateAttBizDataExtProxy
     */
    private void checkIntegrateData(Long attFileId, Map<Long, Map<Long, Map<String, Object>>> empPosOrgRelIdAndSumItemIdToDataMap,
                                         Map<Long, IntegrateState> fileStateMap, Map<String, IntegrateState> fileEmpPosOrgRelItemStateMap, Map<Long, DynamicObject> empPosOrgRelMap, Map<Long, String> adminorgToLongNumberMap, Map<String, DynamicObject> oldAttBizDataMap, Map<String, String> uniqueCodeToBizDataKeyMap, Map<String, DynamicObject> newAttBizDataMap, HRPluginProxy<INewAttIntegrateExtPlugin> afterCreateAttBizDataExtProxy) {
        // <attitemId, attBizItemId> 用来判断有效的考勤项目-考勤业务项目信息
        Set<Long> effectiveEmpPosOrgRelIdSet = new HashSet<>(empPosOrgRelIdAndSumItemIdToDataMap.size());
        // Attendance item to business item pairs for items that produced a record; checkOverlap
        // uses them to rebuild record keys.
        Map<Long, Long> effectiveAttItemToAttBizItemMap = new HashMap<>(empPosOrgRelIdAndSumItemIdToDataMap.size());
        // Start and end dates of produced records; getExistAttBizDataInfo takes their extremes as
        // query bounds.
        Set<Date> effectiveAttStartDateSet = new HashSet<>(empPosOrgRelIdAndSumItemIdToDataMap.size());
        Set<Date> effectiveAttEndDateSet = new HashSet<>(empPosOrgRelIdAndSumItemIdToDataMap.size());

        // One state per file; any failing person or item sets checkPass false on it, which later
        // fails the whole file.
        IntegrateState attFileState = fileStateMap.computeIfAbsent(attFileId, val -> new IntegrateState());
        // Counts persons whose items were all ignored, to decide whether the file is ignored.
        int curFileEmpPosOrgRelIgnoredSize = 0;

        // New records are buffered per file and reach bizDataList only if the whole file passes.
        List<DynamicObject> newAttBizDataList = new ArrayList<>(10);
        // Iterates the persons of one file.
        for (Map.Entry<Long, Map<Long, Map<String, Object>>> entry : empPosOrgRelIdAndSumItemIdToDataMap.entrySet()) {
            long startTime = System.currentTimeMillis();
            Long empPosOrgRelId = entry.getKey();

            LOGGER.info("checkData for {}", empPosOrgRelId);
            // 初始化人员状态
            String fileEmpPosOrgRelItemStateKey = String.format(TWO_LONG_TPL, attFileId, empPosOrgRelId);
            // Created once per file and person; createIntegrateLog and checkOverlap read it back
            // with the same key.
            IntegrateState fileEmpPosOrgRelState = this.fileEmpPosOrgRelStateMap.computeIfAbsent(fileEmpPosOrgRelItemStateKey, val -> new IntegrateState());

            Map<Long, Map<String, Object>> sumItemIdToDataMap = entry.getValue();
            // 初始化人员任职经历的所有明细数据的状态
            this.setItemState(fileEmpPosOrgRelItemStateMap, attFileId, empPosOrgRelId, sumItemIdToDataMap, null, true);

            // Every item of the person starts as passing; later checks overwrite the states that
            // fail.
            DynamicObject empPosOrgRel = empPosOrgRelMap.get(empPosOrgRelId);
            // The record id was not returned by the query: all items fail with FAILSTATUS_6001 and
            // the file fails.
            if(empPosOrgRel == null) {
                // 人员任职经历无效的话直接设置所有明细数据状态,无效数据
                this.setItemState(fileEmpPosOrgRelItemStateMap, attFileId, empPosOrgRelId, sumItemIdToDataMap, BizDataFailStatusEnum.FAILSTATUS_6001, false);
                attFileState.setCheckPass(false);
                continue;
            }

            // Order of resolution: extension-forced scheme id; otherwise extension admin org or
            // the record's own admin org, then an exact match in integrateSchemeMap, then the
            // deepest long-number prefix.
            DynamicObject scheme;
            Long matchScmId = this.empPosOrgRelIdToAttIntegScmIdMap.get(empPosOrgRelId);
            if(matchScmId == null) {
                Long matchAdminOrgId = this.empPosOrgRelIdToAdminOrgIdMap.get(empPosOrgRelId);
                if(matchAdminOrgId == null) {
                    matchAdminOrgId = empPosOrgRel.getLong("adminorg.id");
                }
                scheme = this.integrateSchemeMap.get(matchAdminOrgId);
                if(scheme == null) {
                    scheme = findParentOrgSchemeByLongNumber(adminorgToLongNumberMap.get(matchAdminOrgId));
                }
            } else {
                // 特殊处理人员范围识别
                scheme = this.attIntegScmMapFromExt.get(matchScmId);
            }

            // 当前人员任职经历找不到任何方案
            if(scheme == null) {
                // 人员任职经历无效的话直接设置所有明细数据状态,找不到集成方案
                this.setItemState(fileEmpPosOrgRelItemStateMap, attFileId, empPosOrgRelId, sumItemIdToDataMap, BizDataFailStatusEnum.FAILSTATUS_6012, false);
                attFileState.setCheckPass(false);
                continue;
            }

            // 根据考勤集成方案的明细数据范围和当前数据的数据类型是否相符进行检查
            if(AttDataTypeEnum.SUM.getCode().equals(this.dataType)){
                // 当前考勤数据类型为累计数据，且考勤方案的明细范围为单条明细数据，且范围冲突
                if(scheme.getString("itemscope").equals("1")) {
                    // 自定义报错码6004：非明细类型的考勤数据无法下发到明细类型的薪酬业务数据。
                    this.setItemState(fileEmpPosOrgRelItemStateMap, attFileId, empPosOrgRelId, sumItemIdToDataMap, BizDataFailStatusEnum.FAILSTATUS_6004, false);
                    // Summary data against a scheme whose itemscope is "1" fails every item of the
                    // person with FAILSTATUS_6004.
                    attFileState.setCheckPass(false);
                    continue;
                }
            } else {
                // 当前考勤数据类型为明细数据，且考勤方案的明细范围为无明细数据，且范围冲突
                if(scheme.getString("itemscope").equals("0")){
                    // 自定义报错码6005：明细类型的考勤数据无法下发到非明细类型的薪酬业务数据。
                    this.setItemState(fileEmpPosOrgRelItemStateMap, attFileId, empPosOrgRelId, sumItemIdToDataMap, BizDataFailStatusEnum.FAILSTATUS_6005, false);
                    // Detail data against a scheme whose itemscope is "0" fails with
                    // FAILSTATUS_6005; other itemscope values pass either check.
                    attFileState.setCheckPass(false);
                    continue;
                }
            }

            // 查询中间缓存中考勤集成方案,如果方案状态不为有效状态C、或者方案被禁用，则考勤数据集成日志-考勤集成明细日志-考勤集成业务数据日志中保存错误编码
            if(!"C".equals(scheme.getString("status")) || !"1".equals(scheme.getString("enable"))) {
                // 人员任职经历无效的话直接设置所有明细数据状态,考勤集成方案不可用
                this.setItemState(fileEmpPosOrgRelItemStateMap, attFileId, empPosOrgRelId, sumItemIdToDataMap, BizDataFailStatusEnum.FAILSTATUS_6006, false);
                // A scheme must have status "C" and enable "1"; this matters mostly for extension
                // schemes, which were loaded without that filter.
                attFileState.setCheckPass(false);
                continue;
            }

            // 校验数据
            int curEmpPosOrgRelIgnoredItemSize = checkItemData(newAttBizDataList, sumItemIdToDataMap, attFileId, empPosOrgRelId, fileEmpPosOrgRelItemStateMap, oldAttBizDataMap, uniqueCodeToBizDataKeyMap, newAttBizDataMap, scheme, attFileState, fileEmpPosOrgRelState, empPosOrgRel, effectiveAttItemToAttBizItemMap, effectiveAttStartDateSet, effectiveAttEndDateSet, afterCreateAttBizDataExtProxy);
            // 到此处，当前人员无论如何都有效
            effectiveEmpPosOrgRelIdSet.add(empPosOrgRelId);

            // Example: a person with 3 items, all 3 counted as ignored, is marked ignored and
            // counted toward the file.
            if(curEmpPosOrgRelIgnoredItemSize == sumItemIdToDataMap.size()) {
                fileEmpPosOrgRelState.setIgnored(true);
                curFileEmpPosOrgRelIgnoredSize++;
            }
            long costTime = System.currentTimeMillis() - startTime;
            LOGGER.info("checkData for {} use time {} ms", empPosOrgRelId, costTime);
        }

        // 最后同一个文件需要检查重复项
        if(CollectionUtils.isNotEmpty(effectiveEmpPosOrgRelIdSet) && effectiveAttItemToAttBizItemMap.size() > 0) {
            // Overlap is checked only when at least one record was produced, since it compares
            // produced records against history and each other.
            this.checkOverlap(empPosOrgRelIdAndSumItemIdToDataMap, effectiveEmpPosOrgRelIdSet, effectiveAttItemToAttBizItemMap, effectiveAttStartDateSet, effectiveAttEndDateSet, attFileId, attFileState, fileEmpPosOrgRelItemStateMap);
        }

        // 全部人员都可以忽略，文件也会被忽略
        if(curFileEmpPosOrgRelIgnoredSize == empPosOrgRelIdAndSumItemIdToDataMap.size()) {
            // Persons who failed earlier via continue are never counted, so a single failing
            // person keeps the file from being ignored.
            attFileState.setIgnored(true);
        }

        // 校验不通过,整个文件的所有人员对应的集成日志设置为失败
        if(!attFileState.isCheckPass()) {
            // All-or-nothing: one failure marks every person of the file failed and the buffered
            // records are dropped.
            this.setEmpPosOrgRelState(attFileId, empPosOrgRelIdAndSumItemIdToDataMap.keySet(), false);
        } else {
            // 收集待保存的集成业务数据
            if(CollectionUtils.isNotEmpty(newAttBizDataList)){
                // Only records of fully passing files are handed on for saving.
                this.bizDataList.addAll(newAttBizDataList);
            }
        }
    }

    /**
     * 将有效人员任职经历对应的考勤项目id,开始时间,结束时间收集,目的是为检查因为考勤集成而生成的薪酬业务数据是否重复
     *
     * @param newAttBizDataList
     * @param sumItemIdToDataMap
     * @param attFileId
     * @param empPosOrgRelId
     * @param fileEmpPosOrgRelItemStateMap
     * @param oldAttBizDataMap
     * @param uniqueCodeToBizDataKeyMap
     * @param newAttBizDataMap
     * @param scheme
     * @param attFileState
     * @param fileEmpPosOrgRelState
     * @param empPosOrgRel
     * @param effectiveAttItemToAttBizItemMap
     * @param effectiveAttStartDateSet
     * @param effectiveAttEndDateSet
     * @param afterCreateAttBizDataExtProxy
     */
    private int checkItemData(List<DynamicObject> newAttBizDataList, Map<Long, Map<String, Object>> sumItemIdToDataMap, Long attFileId, Long empPosOrgRelId, Map<String, IntegrateState> fileEmpPosOrgRelItemStateMap, Map<String, DynamicObject> oldAttBizDataMap, Map<String, String> uniqueCodeToBizDataKeyMap, Map<String, DynamicObject> newAttBizDataMap, DynamicObject scheme, IntegrateState attFileState, IntegrateState fileEmpPosOrgRelState, DynamicObject empPosOrgRel, Map<Long, Long> effectiveAttItemToAttBizItemMap, Set<Date> effectiveAttStartDateSet, Set<Date> effectiveAttEndDateSet, HRPluginProxy<INewAttIntegrateExtPlugin> afterCreateAttBizDataExtProxy) {
        // Counts items counted as ignored for this person; the caller compares it with the
        // person's item total.
        int curEmpPosOrgRelIgnoredItemSize = 0;
        for (Map.Entry<Long, Map<String, Object>> itemEntry : sumItemIdToDataMap.entrySet()) {
            Long sumItemId = itemEntry.getKey();
            Map<String, Object> itemData = itemEntry.getValue();

            // 历史重复项直接判断
            String tagNumber = (String) itemData.get("tagnumber");
            // The tag number identifies the source row; a match among existing records fails the
            // item with FAILSTATUS_1010 and fails the file.
            Long attItemId = (Long) itemData.get("attitemid");
            DynamicObject oldAttBizData = oldAttBizDataMap.get(tagNumber);
            IntegrateState itemState = fileEmpPosOrgRelItemStateMap.computeIfAbsent(
                    String.format(THIRD_LONG_TPL, attFileId, empPosOrgRelId, sumItemId),
                    val -> new IntegrateState());
            if(oldAttBizData != null) {
                itemState.setCheckPass(false);
                itemState.setReasonCode(BizDataFailStatusEnum.FAILSTATUS_1010.getCode());
                attFileState.setCheckPass(false);
                continue;
            }

            // 从中间表中找到考勤项目id对应的薪酬事由id
            Map<Long, Long> itemMap = scmToItemMap.get(scheme.getLong("id"));
            // The scheme came from integrateSchemeMap or the extension map, both of which have
            // entries in scmToItemMap, so the map is present.
            Long attBizItemId = itemMap.get(attItemId);
            // An attendance item not mapped by the scheme is ignored rather than failed, with
            // reason FAILSTATUS_3050.
            if(attBizItemId == null) {
                itemState.setIgnored(true);
                itemState.setReasonCode(BizDataFailStatusEnum.FAILSTATUS_3050.getCode());
                curEmpPosOrgRelIgnoredItemSize++;
                continue;
            }

            // 找出对应的薪酬事由,如果不存在，表明考勤项目和薪酬事由对应关系已经失效
            DynamicObject attBizItem = attBizItemMap.get(attBizItemId);
            // Mapped but not loaded (not status "C" or not enabled): the item, person and file
            // fail with FAILSTATUS_6002; this item also counts in the ignored tally.
            if(attBizItem == null) {
                itemState.setCheckPass(false);
                fileEmpPosOrgRelState.setCheckPass(false);
                attFileState.setCheckPass(false);
                itemState.setReasonCode(BizDataFailStatusEnum.FAILSTATUS_6002.getCode());
                curEmpPosOrgRelIgnoredItemSize++;
                continue;
            }

            // 重新校验一下当前考勤业务数据项目上的值，是否合理
            if(!this.checkBigDecimalValue(itemState, attBizItem, (BigDecimal) itemData.get("value"))) {
                // A value rejected by checkBigDecimalValue fails the person and the file; the item
                // state is passed in to that check.
                fileEmpPosOrgRelState.setCheckPass(false);
                attFileState.setCheckPass(false);
                continue;
            }

            // Same three-id format as the item state key, so records and states pair up
            // one-to-one.
            String bizDataKey = String.format(THIRD_LONG_TPL, attFileId, empPosOrgRelId, sumItemId);
            // 创建新的薪酬福利业务数据
            DynamicObject newAttBizData = this.createAttBizData(empPosOrgRel, attBizItemId, itemData, attFileId);

            // 创建新的集成业务数据后的扩展
            AfterCreateAttBizDataEventArgs event = new AfterCreateAttBizDataEventArgs(this);
            // The extension gets the file id, raw row, detail flag and the new record, and may
            // modify or replace the record.
            event.setAttFileId(attFileId);
            event.setItemData(itemData);
            event.setDetailData(AttDataTypeEnum.DETAIL.getCode().equals(this.summaryLog.getString("attdatatype")));
            event.setAttBizData(newAttBizData);
            afterCreateAttBizDataExtProxy.callAfter(given -> {
                INewAttIntegrateExtPlugin proxy = (INewAttIntegrateExtPlugin) given;
                proxy.afterCreateAttBizData(event);
                return null;
            });

            // A null returned by the extension keeps the original record.
            if(event.getAttBizData() != null) {
                newAttBizData = event.getAttBizData();
            }

            // 如果存在多个考勤项目对应同一个薪酬事由的情况，生成的唯一码肯定重复，根据唯一码转换一下bizDataKey
            uniqueCodeToBizDataKeyMap.put(newAttBizData.getString("bizuniquecode"), bizDataKey);

            // putIfAbsent keeps the first record for a key; a second one is logged and not
            // buffered.
            DynamicObject duplicateObj = newAttBizDataMap.putIfAbsent(bizDataKey, newAttBizData);
            // 理论上bizDataKey都不一样，因为这儿都是新数据，不可能被重复生成
            if(duplicateObj != null){
                LOGGER.error(MessageFormat.format("attbizdata is error , key is {0}", bizDataKey));
                continue;
            }

            newAttBizDataList.add(newAttBizData);
            // 暂时放上疑似冲突的考勤项目
            effectiveAttItemToAttBizItemMap.put(attItemId, attBizItemId);
            // Row dates arrive as epoch milliseconds in Long values.
            effectiveAttStartDateSet.add(new Date((Long) itemData.get("datastartdate")));
            effectiveAttEndDateSet.add(new Date((Long) itemData.get("dataenddate")));
        }
        return curEmpPosOrgRelIgnoredItemSize;
    }

    /**
     * 检查重复数据
     * @param empPosOrgRelIdAndSumItemIdToDataMap
     * @param effectiveEmpPosOrgRelIdSet
     * @param effectiveAttItemToAttBizItemMap
     * @param effectiveAttStartDateSet
     * @param effectiveAttEndDateSet
     * @param attFileId
     * @param attFileState
     * @param fileEmpPosOrgRelItemStateMap
     */
    private void checkOverlap(Map<Long, Map<Long, Map<String, Object>>> empPosOrgRelIdAndSumItemIdToDataMap,
                              Set<Long> effectiveEmpPosOrgRelIdSet,
                              Map<Long, Long> effectiveAttItemToAttBizItemMap,
                              Set<Date> effectiveAttStartDateSet,
                              Set<Date> effectiveAttEndDateSet,
                              Long attFileId,
                              IntegrateState attFileState,
                              Map<String, IntegrateState> fileEmpPosOrgRelItemStateMap) {
        //  再进行一波校验，这是为了防止现有的数据和当前的文件中，有重复的数据，如此批量判断，效率有效提升

        Set<Long> effectiveAttItemIdSet = new HashSet<>(effectiveAttItemToAttBizItemMap.size());
        // Holds the business item ids (the map values), which is what the history query filters
        // on.
        effectiveAttItemIdSet.addAll(effectiveAttItemToAttBizItemMap.values());

        // 判断和历史数据之间是否有重复，防止已经考勤集成过的数据又重复集成了
        Map<String, String> existAttBizDataInfoMap = this.getExistAttBizDataInfo(effectiveEmpPosOrgRelIdSet, effectiveAttItemIdSet, effectiveAttStartDateSet, effectiveAttEndDateSet);

        // 当前文件中已出现的数据key，用于检查文件内部的重复
        Set<String> currentAttBizDataInfoSet = new HashSet<>(empPosOrgRelIdAndSumItemIdToDataMap.size());
        // Only persons that passed the scheme checks are compared; the others already failed.
        for (Long empPosOrgRelId : effectiveEmpPosOrgRelIdSet) {
            Map<Long, Map<String, Object>> dataMap = empPosOrgRelIdAndSumItemIdToDataMap.get(empPosOrgRelId);
            if(dataMap == null || dataMap.size() == 0) {
                continue;
            }

            for (Map.Entry<Long, Map<String, Object>> itemDataEntry : dataMap.entrySet()) {
                Map<String, Object> itemData = itemDataEntry.getValue();
                Long attItemId = (Long) itemData.get("attitemid");
                // 当前项目不存在于 有效项目集合，不必经过后续处理
                if(!effectiveAttItemToAttBizItemMap.containsKey(attItemId)) {
                    // Items whose attendance item produced no record anywhere in this file are
                    // skipped.
                    continue;
                }

                // Row dates are epoch milliseconds; getAttBizDataKey reduces them to days.
                Date attStartDate = new Date((Long) itemData.get("datastartdate"));
                Date attEndDate = new Date((Long) itemData.get("dataenddate"));
                // Key built from dates, person and business item in the same format
                // getExistAttBizDataInfo uses for existing records.
                String attBizDataKey = getAttBizDataKey(attStartDate, attEndDate, empPosOrgRelId, effectiveAttItemToAttBizItemMap.get(attItemId));
                // The first occurrence within the file is kept; a later one with the same key, or
                // any key already in history, fails the item with FAILSTATUS_6014 and fails the
                // person and file.
                if(existAttBizDataInfoMap.containsKey(attBizDataKey) || currentAttBizDataInfoSet.contains(attBizDataKey)){
                    attFileState.setCheckPass(false);
                    IntegrateState fileEmpPosOrgRelState = this.fileEmpPosOrgRelStateMap.get(String.format(TWO_LONG_TPL, attFileId, empPosOrgRelId));
                    fileEmpPosOrgRelState.setCheckPass(false);

                    String empPosOrgRelItemStateKey = String.format(THIRD_LONG_TPL, attFileId, empPosOrgRelId, itemDataEntry.getKey());
                    IntegrateState itemState = fileEmpPosOrgRelItemStateMap.get(empPosOrgRelItemStateKey);
                    itemState.setCheckPass(false);
                    itemState.setReasonCode(BizDataFailStatusEnum.FAILSTATUS_6014.getCode());
                } else {
                    currentAttBizDataInfoSet.add(attBizDataKey);
                }
            }
        }
    }

    /**
     * 根据长编码由下往上查找匹配的集成方案
     *
     * 根据长编码查找集成方案
     * integrateSchemeMap
     * 1.0.1.1
     * 1.0.1
     * 1.0.2
     * 1.0
     * 1
     * 2
     * 此处实际上根据前缀匹配是不准确的，比如：1与10匹配的话则10也能匹配到组织1上
     * 那么，按长编码排序的，再倒序，就能够找到第一个组织
     *
     * @param longNumber
     * @return
     */
    private DynamicObject findParentOrgSchemeByLongNumber(String longNumber) {
        // A person whose admin org had no long number cannot be matched by prefix.
        if(longNumber == null) {
            return null;
        }

        for (int index = adminOrgEntryList.size() - 1; index >= 0 ; index--) {
            Map.Entry<String, Long> entry = adminOrgEntryList.get(index);
            // Prefix test that must end at a level boundary, so the first hit in the backward scan
            // is the longest key that is an ancestor or the org itself.
            if(isSameOrSubLongNumber(longNumber, entry.getKey())) {
                return integrateSchemeMap.get(entry.getValue());
            }
        }
        return null;
    }

    private static boolean isSameOrSubLongNumber(String longNumber, String parentLongNumber) {
        if(!longNumber.startsWith(parentLongNumber)) {
            return false;
        }
        return longNumber.length() == parentLongNumber.length()
                || !Character.isLetterOrDigit(longNumber.charAt(parentLongNumber.length()));
    }

    /**
     * 生成薪酬业务数据
     * @param empPosOrgRel
     * @param attBizItemId
     * @param itemData
     * @param attFileId
     * @return
     */
    private DynamicObject createAttBizData(DynamicObject empPosOrgRel, Long attBizItemId, Map<String, Object> itemData, Long attFileId) {
        // Empty record of the detail or summary entity held by bizDataService.
        DynamicObject newAttBizData = this.bizDataService.generateEmptyDynamicObject();
        newAttBizData.set("batchnumber", this.batchVersionId);
        // Tag number plus hexadecimal business item id, e.g. tag "T" and id 255 give "Tff"; items
        // of one row mapped to different business items get different codes.
        newAttBizData.set("bizuniquecode", (String) itemData.get("tagnumber") + Long.toHexString(attBizItemId));
        newAttBizData.set("identifynumber", itemData.get("tagnumber"));
        newAttBizData.set("employee", itemData.get("employeeid"));
        newAttBizData.set("empposorgrel", itemData.get("empposorgrelid"));
        newAttBizData.set("assignment", itemData.get("assignmentid"));
        // The admin org comes from the employment record, even when the extension forced another
        // org for scheme matching.
        newAttBizData.set("adminorg", empPosOrgRel.getLong("adminorg.id"));
        newAttBizData.set("attbizitem", attBizItemId);
        newAttBizData.set("decimalvalue", itemData.get("value"));
        // Amount is always zero; the numeric value goes to decimalvalue and a plain string form to
        // textvalue, e.g. 1.50 becomes "1.50" with no exponent.
        newAttBizData.set("amountvalue", 0L);
        newAttBizData.set("textvalue", ((BigDecimal) itemData.get("value")).toPlainString());
        Date attStartDate = new Date((Long) itemData.get("datastartdate"));
        Date attEndDate = new Date((Long) itemData.get("dataenddate"));
        newAttBizData.set("attstartdate", attStartDate);
        newAttBizData.set("attenddate", attEndDate);
        newAttBizData.set("empnumber", empPosOrgRel.getString("employee.empnumber"));
        // Widens the inherited earliest and latest start and end dates across every record created
        // by this handler.
        if(this.earliestAttStartDate == null || this.earliestAttStartDate.after(attStartDate)) {
            this.earliestAttStartDate = attStartDate;
        }
        if(this.lastAttStartDate == null || this.lastAttStartDate.before(attStartDate)) {
            this.lastAttStartDate =  attStartDate;
        }
        if(this.earliestAttEndDate == null || this.earliestAttEndDate.after(attEndDate)) {
            this.earliestAttEndDate = attEndDate;
        }
        if(this.lastAttEndDate == null || this.lastAttEndDate.before(attEndDate)) {
            this.lastAttEndDate =  attEndDate;
        }

        // Fixed source codes for every record created here.
        newAttBizData.set("datasource", "0");
        newAttBizData.set("srcsystem", "0");
        // Records are grouped by their attendance file id as a string.
        newAttBizData.set("groupid", String.valueOf(attFileId));
        newAttBizData.set("creator", this.operator);
        newAttBizData.set("modifier", this.operator);
        newAttBizData.set("createtime", new Date());
        newAttBizData.set("modifytime", new Date());
        // Records are created with bill and audit status "C" directly.
        newAttBizData.set("billstatus", "C");
        newAttBizData.set("auditstatus", "C");
        return newAttBizData;
    }

    /**
     * 批量设置考勤文件下人员任职经历的校验状态
     * @param attFileId
     * @param empPosOrgRelIdSet
     * @param isCheckPass
     */
    private void setEmpPosOrgRelState(Long attFileId, Set<Long> empPosOrgRelIdSet, boolean isCheckPass) {
        // Sets the same pass flag on every listed person of one file, using the two-id state key.
        for (Long empPosOrgRelId : empPosOrgRelIdSet) {
            String fileEmpPosOrgRelStateKey = String.format(TWO_LONG_TPL, attFileId, empPosOrgRelId);
            IntegrateState empPosOrgRelState = this.fileEmpPosOrgRelStateMap.get(fileEmpPosOrgRelStateKey);
            if(empPosOrgRelState == null){
                LOGGER.warn("empPosOrgRelStateMap data error");
                return;
            }
            empPosOrgRelState.setCheckPass(isCheckPass);
        }
    }

    /**
     * 创建集成明细日志
     * @param detailLogId
     * @param summaryLogId
     * @param attFileId
     * @param empPosOrgRelId
     * @param schemeId
     * @param processState
     * @param writeBackState
     * @param empPosOrgRelState
     * @param assignmentId
     * @return
     */
    private DynamicObject createDetailLog(long detailLogId, Long summaryLogId, Long attFileId, Long empPosOrgRelId, Long schemeId, String processState, String writeBackState, IntegrateState empPosOrgRelState, Long assignmentId) {
        // Empty record of the detail log entity held by the inherited detailLogService.
        DynamicObject dynamicObject = this.detailLogService.generateEmptyDynamicObject();
        dynamicObject.set("id", detailLogId);
        dynamicObject.set("attintegsumlog", summaryLogId);
        dynamicObject.set("attfile", attFileId);
        dynamicObject.set("empposorgrel", empPosOrgRelId);
        dynamicObject.set("assignment", assignmentId);
        dynamicObject.set("attintegmapscmnew", schemeId);
        dynamicObject.set("processstate", processState);
        dynamicObject.set("writebackstate", writeBackState);
        // Ignored and result codes copied from the person state after all checks and overlap
        // marks.
        dynamicObject.set("ignoredstate", empPosOrgRelState.isIgnored() ? IgnoredStateEnum.YES.getCode() : IgnoredStateEnum.NO.getCode());
        dynamicObject.set("processresult", empPosOrgRelState.isCheckPass() ? ProcessResultEnum.SUCCESS.getCode() : ProcessResultEnum.FAILURE.getCode());
        return dynamicObject;
    }

    /**
     * 判断是否已经存在薪酬福利业务数据
     * 按任职经历、考勤业务项目和考勤起止日期范围查询已存在的薪酬福利业务数据，返回 <数据key, 识别号>
     * @param empPosOrgRelIdSet
     * @param attBizItemIdSet
     * @param attStartDateSet
     * @param attEndDateSet
     * @return
     */
    protected Map<String, String> getExistAttBizDataInfo(Set<Long> empPosOrgRelIdSet, Set<Long> attBizItemIdSet, Set<Date> attStartDateSet, Set<Date> attEndDateSet){
        // Finds the extremes of the start and end dates so one range query covers every candidate
        // record.
        Date earliestStartDate = null;
        Date lastStartDate = null;
        Date earliestEndDate = null;
        Date lastEndDate = null;
        for (Date attStartDate : attStartDateSet) {
            if(earliestStartDate == null || earliestStartDate.after(attStartDate)) {
                earliestStartDate = attStartDate;
            }
            if(lastStartDate == null || lastStartDate.before(attStartDate)) {
                lastStartDate = attStartDate;
            }
        }
        for (Date attEndDate : attEndDateSet) {
            if(earliestEndDate == null || earliestEndDate.after(attEndDate)) {
                earliestEndDate = attEndDate;
            }
            if(lastEndDate == null || lastEndDate.before(attEndDate)) {
                lastEndDate = attEndDate;
            }
        }

        // 查询考勤集成对应的薪酬业务数据,如果存在则记录集成日志状态为失败,错误原因为对应任职经历存在过已审核的业务数据
        final SWCDataServiceHelper helper = new SWCDataServiceHelper(this.getBizDataEntityKey());
        // Range filters on person, business item and dates give candidates; exact duplicates are
        // decided by comparing keys, not by this filter.
        QFilter filter = new QFilter("empposorgrel", "in", empPosOrgRelIdSet);
        filter.and(new QFilter("attbizitem", "in", attBizItemIdSet));
        filter.and(new QFilter("attstartdate", ">=", earliestStartDate));
        filter.and(new QFilter("attstartdate", "<=", lastStartDate));
        filter.and(new QFilter("attenddate", ">=", earliestStartDate));
        filter.and(new QFilter("attenddate", "<=", lastEndDate));

        // Records with audit status "F" never count as existing.
        filter.and(new QFilter("auditstatus", "!=", "F"));
        DynamicObjectCollection attBizDatas = helper.queryOriginalCollection("empposorgrel.id,attbizitem.id,attstartdate,attenddate,identifynumber", new QFilter[]{filter});

        // No candidates gives an empty map, so every key in checkOverlap is new.
        if(CollectionUtils.isEmpty(attBizDatas)){
            return new HashMap<>(16);
        }

        // Maps each existing record's key to its identifynumber; records sharing a key keep the
        // last identifynumber.
        Map<String, String> attBizDataKeyMap = new HashMap<>(attBizDatas.size() * 2);
        for (DynamicObject attBizData : attBizDatas) {
            // The key must be built exactly as in checkOverlap, or no overlap would ever be found.
            String attBizDataKey = getAttBizDataKey(attBizData.getDate("attstartdate"), attBizData.getDate("attenddate"), attBizData.getLong("empposorgrel.id"), attBizData.getLong("attbizitem.id"));
            attBizDataKeyMap.put(attBizDataKey, attBizData.getString("identifynumber"));
        }
        return attBizDataKeyMap;
    }

    /**
     * 获取薪酬业务数据的唯一key
     * @param attStartDate
     * @param attEndDate
     * @param empPosOrgRelId
     * @param attBizItemId
     * @return
     */
    protected String getAttBizDataKey(Date attStartDate, Date attEndDate, Long empPosOrgRelId, Long attBizItemId){
        // Any null part gives the same empty key, so no date or id text is built.
        if(attStartDate == null || attEndDate == null || empPosOrgRelId == null || attBizItemId == null) {
            return "";
        }
        StringBuilder keyBuilder = new StringBuilder();
        // Dates are truncated to whole days so differing times of day still produce equal keys; on
        // a formatting error the dates are used as they came in.
        try {
            attStartDate = SWCDateTimeUtils.formatDateToDate(attStartDate, "yyyy-MM-dd");
            attEndDate = SWCDateTimeUtils.formatDateToDate(attEndDate, "yyyy-MM-dd");
        } catch (Exception exception) {
            LOGGER.error("format date error", exception);
        }

        // Key format start_end_person_item, e.g. "yyyy-MM-dd_yyyy-MM-dd_20_30" for employment
        // record 20 and business item 30.
        keyBuilder.append(SWCDateTimeUtils.format(attStartDate, "yyyy-MM-dd"));
        keyBuilder.append('_');
        keyBuilder.append(SWCDateTimeUtils.format(attEndDate, "yyyy-MM-dd"));
        keyBuilder.append('_');
        keyBuilder.append(empPosOrgRelId);
        keyBuilder.append('_');
        keyBuilder.append(attBizItemId);
        return keyBuilder.toString();
    }

    /**
     * Extension events receive this handler, so these accessors let plugin code read or replace
     * the maps loaded by init.
     */
    public Map<Long, Map<Long, Long>> getScmToItemMap() {
        return scmToItemMap;
    }

    /**
     * Replaces the whole map; checkItemData then reads the item pairs from the new map.
     */
    public void setScmToItemMap(Map<Long, Map<Long, Long>> scmToItemMap) {
        this.scmToItemMap = scmToItemMap;
    }

    public Map<Long, DynamicObject> getAttBizItemMap() {
        return attBizItemMap;
    }

    public void setAttBizItemMap(Map<Long, DynamicObject> attBizItemMap) {
        this.attBizItemMap = attBizItemMap;
    }

    public Map<Long, DynamicObject> getIntegrateSchemeMap() {
        return integrateSchemeMap;
    }

    public void setIntegrateSchemeMap(Map<Long, DynamicObject> integrateSchemeMap) {
        this.integrateSchemeMap = integrateSchemeMap;
    }
}
