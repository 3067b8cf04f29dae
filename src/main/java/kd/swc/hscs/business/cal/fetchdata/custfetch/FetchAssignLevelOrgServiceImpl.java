/*
 * Resolves each calculation person's source organization number to the organization at a requested
 * level on an effective date, through a remote HR organization service, returning its name and
 * number per person. Parameters are grouped by level and date, so one service call serves all
 * persons sharing them. Each group's answer, keyed by source organization number, is spread back
 * to the persons of that group. Only the per-person entry point does work; the task-level one
 * returns null.
 */
package kd.swc.hscs.business.cal.fetchdata.custfetch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.swc.hscs.common.api.ICustomFetchDataService;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;

/**
 * @Description 根据指定层级取组织
 */
public class FetchAssignLevelOrgServiceImpl implements ICustomFetchDataService {

    private static final Log logger = LogFactory.getLog(FetchAssignLevelOrgServiceImpl.class);

    /**
     * Input keys read from each person's parameter map.
     */
    private static final String SOURCEORGNUMBER = "sourceOrgNumber";
    private static final String BSED = "bsed";
    private static final String LEVEL = "level";

    /**
     * Added into each person's parameter map so grouped entries can be traced back to their
     * person.
     */
    private static final String CALPERSONID = "calPersonId";

    /**
     * Output keys; FIEEDCHAR only prefixes the grouping key.
     */
    private static final String TARGETORGNUMBER = "targetOrgNumber";
    private static final String TARGETORGNAME = "targetOrgName";
    private static final String FIEEDCHAR = "org";

    @Override
    public Map<String, Object> fetchDataCalTask(Long calTaskId, Map<String, Object> paramsMap,
        Map<String, Object> extParamMap) {
        // No task-level lookup; always null.
        return null;
    }

    /**
     * 入参map的key： 组织编号：sourceOrgNumber 生效日期：bsed 层级：level 输出map的key： 组织名称：targetOrgName 组织编号：targetOrgNumber
     *
     * @param calPersonIdList 薪资核算人员ID列表
     * @param paramsMap 按核算人员ID存放的取值条件集合
     * @param extParamMap 额外参数
     * @return 取值结果集合
     */
    @Override
    public Map<Long, Map<String, Object>> fetchDataCalPerson(List<Long> calPersonIdList, Map<Long, Map<String, Object>> paramsMap,
        Map<String, Object> extParamMap) {
        logger.info("fetchDataCalPerson start,paramsMap = {}", paramsMap.toString());

        Map<String, List<Map<String, Object>>> orgInfoMap = getOrgInfoMap(paramsMap);

        // Sized from calPersonIdList but filled from paramsMap, so persons without parameters get
        // no entry.
        Map<Long, Map<String, Object>> result = new HashMap<>(calPersonIdList.size());
        for (Map.Entry<String, List<Map<String, Object>>> entry : orgInfoMap.entrySet()) {
            handleOrgLevel(entry.getValue(), result);
        }

        logger.info("fetchDataCalPerson end");
        return result;
    }

    /**
     * Takes level and effective date from the first entry only, which holds for the whole list
     * because getOrgInfoMap grouped entries by exactly those two values.
     */
    private void handleOrgLevel(List<Map<String, Object>> paramsList, Map<Long, Map<String, Object>> result) {
        Map<String, Object> paramMap = paramsList.get(0);
        List<String> orgNumberList = paramsList.stream().map(obj -> (String) obj.get(SOURCEORGNUMBER)).collect(Collectors.toList());
        // A missing level counts as zero; intValue drops any fraction, so 2.7 becomes 2, the same
        // truncation used in the grouping key.
        BigDecimal level = paramMap.get(LEVEL) == null ? BigDecimal.ZERO : (BigDecimal) paramMap.get(LEVEL);
        Date bsed = (Date) paramMap.get(BSED);
        Map<String, Map<String, Object>> responese = null;
        logger.info("querySubOrgByIdAndStrProIdToMap start");
        try {
            responese = (Map<String, Map<String, Object>>) SWCMServiceUtils.invokeHRMPService("haos",
                    "IHAOSBatchAdminOrgInfoQueryService", "querySubOrgByIdAndStrProIdToMap", new Object[] {null, orgNumberList, level.intValue(), bsed, null});
        } catch (Exception ex) {
            logger.error("IHAOSBatchAdminOrgInfoQueryService.queryAssignLevelOrgInfoById error.", ex);
            // Any failure of the remote call is wrapped in a localized business exception,
            // aborting the fetch for every person.
            throw new KDBizException(ex,
                new ErrorCode("", ResManager.loadKDString("查询指定层级组织接口调用失败，请联系管理员。",
                    "FetchAssignLevelOrgServiceImpl_0", "swc-hscs-business", new Object[0])));
        }
        logger.info("querySubOrgByIdAndStrProIdToMap end");
        // A null answer also aborts, so the loop below may assume a response map.
        if (responese == null) {
            logger.error("querySubOrgByIdAndStrProIdToMap result is null");
            throw new KDBizException(ResManager.loadKDString("组织的查询指定层级组织接口返回值为空，请联系管理员。",
                "FetchAssignLevelOrgServiceImpl_1", "swc-hscs-business", new Object[0]));
        }
        logger.info("responese ==> {}", responese.toString());

        Long calPersonId = null;
        String orgNumber = null;
        Map<String, Object> targetOrgMap = null;
        Map<String, Object> tempResultMap = null;
        // Every person in the group gets a result map, left empty when the response has no entry
        // for that source number.
        for (Map<String, Object> param : paramsList) {
            calPersonId = (Long) param.get(CALPERSONID);
            tempResultMap = result.get(calPersonId);
            if (tempResultMap == null) {
                tempResultMap = new HashMap<>(2);
                result.put(calPersonId, tempResultMap);
            }
            orgNumber = (String) param.get(SOURCEORGNUMBER);
            targetOrgMap = (Map<String, Object>) responese.get(orgNumber);
            if (targetOrgMap == null) {
                continue;
            }
            // A null name becomes an empty string; the number is passed through as returned.
            tempResultMap.put(TARGETORGNAME, targetOrgMap.get("name") == null ? "" : targetOrgMap.get("name").toString());
            tempResultMap.put(TARGETORGNUMBER, targetOrgMap.get("number"));
        }
    }

    /**
     * Groups entries under a key made of "org", the level's integer value and the date as
     * yyyy-MM-dd, separated by underscores; without a date the key ends after the level's
     * underscore.
     */
    private Map<String, List<Map<String, Object>>> getOrgInfoMap(Map<Long, Map<String, Object>> paramsMap) {
        Map<String, List<Map<String, Object>>> orgInfoMap = new HashMap<>(paramsMap.size());
        Map<String, Object> tempMap = null;
        List<Map<String, Object>> tempList = null;
        for (Map.Entry<Long, Map<String, Object>> entry : paramsMap.entrySet()) {
            tempMap = entry.getValue();
            // Writes the person ID into the caller's own parameter map, which handleOrgLevel later
            // reads back.
            tempMap.put(CALPERSONID, entry.getKey());

            BigDecimal level = tempMap.get(LEVEL) == null ? BigDecimal.ZERO : (BigDecimal) tempMap.get(LEVEL);
            Date bsed = (Date) tempMap.get(BSED);
            String bsedStr = "";
            if (bsed != null) {
                bsedStr = SWCDateTimeUtils.format(bsed, "yyyy-MM-dd");
            }

            String key = FIEEDCHAR + '_' + level.intValue() + '_' + bsedStr;
            tempList = orgInfoMap.get(key);
            if (tempList == null) {
                tempList = new ArrayList<>(10);
                orgInfoMap.put(key, tempList);
            }
            tempList.add(tempMap);
        }
        return orgInfoMap;
    }
}
