/*
 * Matches caller parameter maps to salary files and offers two lookups on salary files by id.
 * matchSalaryFile marks bad maps in validateParam and keeps the rest through filterRightParams. It
 * then loads position-relation records for all kept maps in one query, groups their entries per
 * depEmpId in getFileMap, and loads the linked files in queryfileMap. Finally it filters each
 * map's candidates by status, file, payroll group and end date. Results are written into the
 * caller's maps, and the same list is returned. entryFileRlsMap ties each entry id to its salary
 * file id for these steps.
 */
package kd.swc.hscs.business.salaryfile;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 薪资档案ServiceHelper
 */
public class SalaryFileServiceHelper {
    private static final Log LOG = LogFactory.getLog(SalaryFileServiceHelper.class);

    /**
     * Key under which validateParam stores false for a rejected map; filterRightParams treats an
     * absent key as valid.
     */
    private static final String KEY_SUCCESS = "success";

    /**
     * Key for the localized reason a map was rejected.
     */
    private static final String KEY_MSG = "message";

    /**
     * 匹配薪资档案信息
     *
     * @param params 匹配薪资档案参数
     * @param collectFileMap 用于收集查询到的薪资档案，可为空
     * @return 填充薪资档案ID之后的参数
     */
    public List<Map<String, Object>> matchSalaryFile(List<Map<String, Object>> params,
        Map<Long, DynamicObject> collectFileMap) {
        // Timestamp used only to pair the start and end log lines of one call.
        long currTime = System.currentTimeMillis();
        LOG.info("SalaryFileServiceHelper matchSalaryFile {} params is: {}", currTime, params);
        // Rejected maps stay in the returned list with the success and message keys, but they get
        // none of the match keys.
        this.validateParam(params);
        // 过滤掉校验失败的参数
        List<Map<String, Object>> rightParams = this.filterRightParams(params);

        // 根据人员id获取所有任职经历
        DynamicObject[] fileEmps = this.queryfileEmps(rightParams);
        // Filled as a side effect of getFileMap: each key is a position-relation entry id and each
        // value is the id of the salary file that owns it.
        Map<Long, Long> entryFileRlsMap = new HashMap<>(16);
        // key为人员id， value为任职经历
        Map<String, List<DynamicObject>> empEntMap = this.getFileMap(fileEmps, entryFileRlsMap);
        // Must follow getFileMap, since it queries the files named in entryFileRlsMap.
        Map<Long, DynamicObject> fileMap = this.queryfileMap(entryFileRlsMap);
        List<DynamicObject> empEnts = null;
        LOG.info("SalaryFileServiceHelper matchSalaryFile start query!");
        for (Map<String, Object> param : rightParams) {
            // A String key lets a Long 1001 and a String "1001" both find the group that
            // getFileMap keyed by workrole.id.
            String key = String.valueOf(param.get("depEmpId"));
            empEnts = empEntMap.get(key);
            if (empEnts == null) {
                LOG.info("SalaryFileServiceHelper matchSalaryFile empEnts is null");
                // 说明未匹配到任何一个符合条件的薪资档案，则直接跳过
                param.put("queryRowCount", 0);
                continue;
            }
            // 薪资档案ID
            Long salaryFileId = (Long) param.get("salaryFileId");
            // 薪酬组ID
            Long payrollGrpId = (Long) param.get("payrollGrpId");
            // 结束日期
            Date endDate = (Date) param.get("endDate");
            // Together with the casts just before, this relies on validateParam having rejected
            // non-Long ids and a non-List status, and on it having replaced a string endDate with
            // its parsed value.
            List<String> status = (List) param.get("status");

            Long matchSalaryFileId = null;
            Set<Long> matchSalaryFileIds = new HashSet<>(10);
            List<DynamicObject> matchSalaryFileVers = new ArrayList<>(10);
            for (DynamicObject empEnt : empEnts) {
                Long salaryFileIdDB = entryFileRlsMap.get(empEnt.getLong("id"));
                DynamicObject fileDy = fileMap.get(salaryFileIdDB);
                // An entry whose salary file was not returned by queryfileMap is logged and
                // skipped.
                if (fileDy == null) {
                    LOG.error("SalaryFileServiceHelper.matchSalaryFile error.params..{}", params);
                    LOG.error("SalaryFileServiceHelper.matchSalaryFile error.entryFileRlsMap..{}", entryFileRlsMap);
                    LOG.error("SalaryFileServiceHelper.matchSalaryFile error.salaryFileIdDB..{}", salaryFileIdDB);
                    continue;
                }
                Long payrollGrpIdDB = fileDy.getLong("payrollgroup.id");
                // When an end date is given, this pay end date must be present and not earlier
                // than it. For example, an end date one day after payenddate rejects the entry,
                // while equal dates accept it.
                Date payEndDateDB = empEnt.getDate("payenddate");

                // A null status list allows only status "C"; an empty list puts no status condition
                // on this map here.
                if (status == null ? !"C".equals(fileDy.getString("status"))
                    : (!status.isEmpty() && !status.contains(fileDy.getString("status")))) {
                    LOG.info("SalaryFileServiceHelper matchSalaryFile status match fail");
                    LOG.info("SalaryFileServiceHelper matchSalaryFile status is: {}", status);
                    LOG.info("SalaryFileServiceHelper matchSalaryFile fileDy getStatus: {}", fileDy.getString("status"));
                    continue;
                }
                // Null or 0 means no salary file constraint; the same rule holds for the payroll
                // group below.
                if (salaryFileId != null && salaryFileId != 0 && !salaryFileIdDB.equals(salaryFileId)) {
                    LOG.info("SalaryFileServiceHelper matchSalaryFile salaryFileId is match null");
                    LOG.info("SalaryFileServiceHelper matchSalaryFile salaryFileId value is: {}", salaryFileId);
                    LOG.info("SalaryFileServiceHelper matchSalaryFile salaryFileIdDB value is: {}", salaryFileIdDB);
                    continue;
                }
                if (payrollGrpId != null && payrollGrpId != 0 && !payrollGrpIdDB.equals(payrollGrpId)) {
                    LOG.info("SalaryFileServiceHelper matchSalaryFile payrollGrpId not match success");
                    LOG.info("SalaryFileServiceHelper matchSalaryFile payrollGrpId value is: {}", payrollGrpId);
                    LOG.info("SalaryFileServiceHelper matchSalaryFile payrollGrpIdDB value is: {}", payrollGrpIdDB);
                    continue;
                }
                // 如果传了endDate，则需要到payEndDateDB范围内
                if (endDate != null && (payEndDateDB == null || endDate.after(payEndDateDB))) {
                    LOG.info("SalaryFileServiceHelper matchSalaryFile date match fail");
                    LOG.info("SalaryFileServiceHelper matchSalaryFile date endDate is: {}", endDate);
                    LOG.info("SalaryFileServiceHelper matchSalaryFile date payEndDateDB is: {}", payEndDateDB);
                    continue;
                }
                // The id set removes duplicates, but matchSalaryFileVers gets the file once per
                // matching entry, so it can hold the same file more than once.
                matchSalaryFileIds.add(salaryFileIdDB);
                matchSalaryFileVers.add(fileDy);
                // matchSalaryFileId is the first distinct file matched, in the paystartdate order
                // from getFileMap. Later entries of that same file set it to the same value.
                if (matchSalaryFileIds.size() == 1) {
                    matchSalaryFileId = salaryFileIdDB;
                }
                // When an end date is given, only the first matching entry is taken, so
                // queryRowCount is then at most 1.
                if (endDate != null) {
                    break;
                }
            }
            // 根据薪资档案集合计算出来的集合大小
            param.put("queryRowCount", matchSalaryFileIds.size());
            param.put("matchSalaryFileId", matchSalaryFileId);
            param.put("matchSalaryFileIds", new ArrayList<>(matchSalaryFileIds));
            param.put("matchSalaryFileVers", matchSalaryFileVers);
            // Every queried file is added, not only the matched ones, and this repeats for each
            // kept map.
            if (collectFileMap != null) {
                collectFileMap.putAll(fileMap);
            }
        }
        LOG.info("SalaryFileServiceHelper matchSalaryFile {} is end", currTime);
        return params;
    }

    /**
     * 参数校验
     *
     * @param params 参数
     */
    private void validateParam(List<Map<String, Object>> params) {
        // 组织人员id
        String depEmpIdMsg = ResManager.loadKDString("组织人员ID“depEmpId”为必填项。", "SalaryFileServiceHelper_0", "swc-hsas-business", new Object[0]);
        // 薪资档案id
        String salaryFileIdMsg = ResManager.loadKDString("薪资档案ID（salaryFileId）类型应为Long。", "SalaryFileServiceHelper_1", "swc-hsas-business", new Object[0]);
        // 核算组id
        String payrollGrpIdMsg = ResManager.loadKDString("薪资核算组ID（payrollGrpId）类型应为Long。", "SalaryFileServiceHelper_2", "swc-hsas-business", new Object[0]);
        // 日期
        String endDateMsg = ResManager.loadKDString("结束日期需为日期类型。", "SalaryFileServiceHelper_3", "swc-hsas-business", new Object[0]);

        String statusMsg = ResManager.loadKDString("状态“status”类型应为“List”。", "SalaryFileServiceHelper_4", "swc-hsas-business", new Object[0]);
        // Checks run in the order depEmpId, salaryFileId, payrollGrpId, endDate, status, and the
        // first failure sets the message and skips the rest. A map that passes gets no success
        // key.
        for (Map<String, Object> param : params) {
            // 组织人员id
            Object depEmpId = param.get("depEmpId");
            if (depEmpId == null) {
                param.put(KEY_SUCCESS, Boolean.FALSE);
                param.put(KEY_MSG, depEmpIdMsg);
                continue;
            }
            // 薪资档案id
            Object salaryFileId = param.get("salaryFileId");
            if (salaryFileId != null && !(salaryFileId instanceof Long)) {
                param.put(KEY_SUCCESS, Boolean.FALSE);
                param.put(KEY_MSG, salaryFileIdMsg);
                continue;
            }
            // 核算组id
            Object payrollGrpId = param.get("payrollGrpId");
            if (payrollGrpId != null && !(payrollGrpId instanceof Long)) {
                param.put(KEY_SUCCESS, Boolean.FALSE);
                param.put(KEY_MSG, payrollGrpIdMsg);
                continue;
            }
            // 结束日期
            Object endDate = param.get("endDate");
            if (endDate != null && !(endDate instanceof Date)) {
                try {
                    // A non-Date endDate is parsed from its string form, and the parsed value
                    // replaces it in the map so the match loop can cast it. A ParseException
                    // rejects the map.
                    Object endDateNew = SWCDateTimeUtils.parseDate(String.valueOf(endDate));
                    param.put("endDate", endDateNew);
                } catch (ParseException ex) {
                    LOG.error(ex);
                    param.put(KEY_SUCCESS, Boolean.FALSE);
                    param.put(KEY_MSG, endDateMsg);
                    continue;
                }

            }
            // 获取状态，可以传入多选
            Object status = param.get("status");
            // This is the last check, so no continue is needed.
            if(status != null && !(status instanceof List)) {
                param.put(KEY_SUCCESS, Boolean.FALSE);
                param.put(KEY_MSG, statusMsg);
            }
        }
    }

    /**
     * 返回正确的参数信息
     *
     * @param params 全部参数信息
     * @return 正确的参数信息
     */
    private List<Map<String, Object>> filterRightParams(List<Map<String, Object>> params) {
        return params.stream().filter(param -> {
            Object success = param.get(KEY_SUCCESS);
            // A map is kept when validateParam set no flag, which is how it marks a pass.
            return success == null || (Boolean) success;
        }).collect(Collectors.toList());
    }

    /**
     * 匹配薪资档案信息
     *
     * @param params 匹配薪资档案参数
     * @return 填充薪资档案ID之后的参数
     */
    public List<Map<String, Object>> matchSalaryFile(List<Map<String, Object>> params) {
        // Works like the two-argument form but does not collect the queried files.
        return this.matchSalaryFile(params, null);
    }

    /**
     * 根据任职经历中的薪资档案ID查询薪资档案信息
     *
     * @param entryFileRlsMap 任职经历和薪资档案关联关系
     * @return 根据任职经历中的薪资档案ID查询薪资档案信息
     */
    private Map<Long, DynamicObject> queryfileMap(Map<Long, Long> entryFileRlsMap) {
        // One query loads all linked files. entryFileRlsMap values can repeat when a file has
        // several entries, and the toMap merge keeps the first object for a repeated id.
        QFilter fileIdFilter = new QFilter("id", "in", entryFileRlsMap.values());
        SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        DynamicObject[] fileDys = fileHelper.query(
            SWCEntityServiceHelper.getSelectProperties("hsas_salaryfile"), new QFilter[] {fileIdFilter});
        return Arrays.stream(fileDys).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (k1, k2) -> k1));
    }

    /**
     * 查询任职经历
     *
     * @param params 查询参数
     * @return 任职经历
     */
    private DynamicObject[] queryfileEmps(List<Map<String, Object>> params) {
        // One query serves all maps. The statuses are the union over all maps, with "C" added for
        // each map that gives none, and each map's own status list is applied later in the match
        // loop. depEmpId is converted with Long.parseLong, so a value that is not a whole number
        // throws NumberFormatException; validateParam only checks that it is non-null.
        Set<String> status = new HashSet<>(16);
        List<Long> depempList = new ArrayList<>(10);
        for (Map<String, Object> param : params) {
            // depEmpId 可能不是Long类型，统一转换
            depempList.add(Long.parseLong(String.valueOf(param.get("depEmpId"))));
            List<String> statusTmp = (List<String>) param.get("status");
            if (statusTmp != null) {
                status.addAll(statusTmp);
            } else {
                status.add("C");
            }
        }
        // 按薪资档案状态和组织人员过滤
        QFilter filterStatus = new QFilter("salaryfile.status", "in", status);
        QFilter filterDepemp = new QFilter("entryentity.workrole", "in", depempList);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_empposorgrel");
        return helper.query(SWCEntityServiceHelper.getSelectProperties("hsas_empposorgrel"),
            new QFilter[] {filterStatus, filterDepemp});
    }

    /**
     * @param files 任职经历
     * @param entryFileRlsMap 任职经历和薪资档案的关联关系
     * @return 按组织人员ID分组并按发放开始日期排序的任职经历分录
     */
    private Map<String, List<DynamicObject>> getFileMap(DynamicObject[] files, Map<Long, Long> entryFileRlsMap) {
        // Groups the entries of the queried records, not the records themselves, by workrole.id,
        // and sorts each group by paystartdate ascending. Entries with a missing date sort last.
        Map<String, List<DynamicObject>> fileMap = new HashMap<>(10);
        List<DynamicObject> filesTemp = null;
        for (DynamicObject file : files) {
            DynamicObjectCollection entryentity = file.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryentity) {
                String key = entry.getString("workrole.id");
                filesTemp = fileMap.get(key);
                if (filesTemp == null) {
                    filesTemp = new ArrayList<>(10);
                    fileMap.put(key, filesTemp);
                }
                filesTemp.add(entry);
                // Links the entry to the salary file of its parent record, for use by queryfileMap
                // and the match loop.
                entryFileRlsMap.put(entry.getLong("id"), file.getLong("salaryfile.id"));
            }
        }
        for (List<DynamicObject> vals : fileMap.values()) {
            vals.sort((o1, o2) -> {
                Date d1 = o1 == null ? null : o1.getDate("paystartdate");
                Date d2 = o2 == null ? null : o2.getDate("paystartdate");
                if (d1 != null && d2 != null) {
                    return d1.compareTo(d2);
                }
                if (d1 == null && d2 == null) {
                    return 0;
                }
                return d1 == null ? 1 : -1;
            });
        }
        return fileMap;
    }

    /**
     * 匹配薪资档案
     * @param params 匹配薪资档案参数
     * @return 填充薪资档案ID之后的参数
     */
    public List<Map<String, Object>> matchSalaryFileAndValidate(List<Map<String, Object>> params){
        // Only delegates to matchSalaryFile; no further check is done here.
        List<Map<String, Object>> matchSalaryFile = matchSalaryFile(params);
        return matchSalaryFile;
    }

    /**
     * 通过薪资档案ID集合，过滤出符合条件的薪资档案ID集合
     * 过滤条件：生效 并且 状态为审核通过
     * @param idSet 薪资档案ID集合
     * @return 符合条件的薪资档案ID集合
     */
    public Set<Long> filterSalaryFileById(Set<Long> idSet) {
        // Ids with no enabled file of status "C" are dropped, and the result is empty when none
        // qualify.
        Set<Long> salaryFileIdSet = new HashSet<>(idSet.size());
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and("status", "=", "C");
        filter.and("id", "in", idSet);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        DynamicObjectCollection coll = helper.queryOriginalCollection("id", new QFilter[] {filter});
        if(coll == null || coll.size() == 0) {
            return salaryFileIdSet;
        }
        // 薪资档案id
        salaryFileIdSet = coll.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());
        return salaryFileIdSet;
    }

    /**
     * 通过薪资档案ID集合，获取薪资档案ID与组织ID的关系映射
     * @param idSet 薪资档案ID集合
     * @return map 映射
     */
    public Map<Long, Long> getSalaryFileIdAndOrgIdRelation(Set<Long> idSet){
        // Ids with no file row are absent from the map. Each found id maps to the value of its org
        // field, read as a long.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter filter = new QFilter("id", "in", idSet);
        DynamicObjectCollection coll = helper.queryOriginalCollection("id,org",
            new QFilter[] {filter});
        Map<Long, Long> retMap = new HashMap<>(idSet.size());
        if(coll == null || coll.size() == 0) {
            return retMap;
        }
        for (DynamicObject dataObj : coll) {
            retMap.put(dataObj.getLong("id"), dataObj.getLong("org"));
        }
        return retMap;
    }
}
