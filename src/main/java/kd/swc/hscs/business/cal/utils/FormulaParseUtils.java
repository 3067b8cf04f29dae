/*
 * Helpers of the formula engine (FormulaParse): normalising support-item values to their item
 * settings, and preparing the parameters of a data-grade (lookup table) match for
 * CalculationHelper. A grade's field ids have the form "condition-<type>-<conditionId>" and
 * "result-<type>-<resultId>", <type> being the description of the value type.
 */
package kd.swc.hscs.business.cal.utils;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.swc.hsbp.business.datagrade.enums.DataGradeValueTypeEnum;
import kd.swc.hsbp.business.item.utils.ItemDataUtils;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.common.vo.ItemInfo;

public class FormulaParseUtils {

    private FormulaParseUtils() {
    }

    /**
     * A support item's value as its item stores it: numeric and amount values become BigDecimal at
     * the item's scale and rounding, integers at scale 0; text longer than the item's data length
     * is refused; dates (already text) and values of unknown items are kept as given.
     */
    public static Object dealSpItemValue(String uniqueCode, Object value, Map<String, ItemInfo> spItemInfoMap) {
        if (value == null || spItemInfoMap == null) {
            return value;
        }
        ItemInfo itemInfo = spItemInfoMap.get(uniqueCode);
        if (itemInfo == null || itemInfo.getDataTypeId() == null) {
            return value;
        }
        long dataTypeId = itemInfo.getDataTypeId();
        if (dataTypeId == DataTypeEnum.NUMBERIC.getDbId() || dataTypeId == DataTypeEnum.AMOUNT.getDbId()
                || dataTypeId == DataTypeEnum.INTEGER.getDbId()) {
            String text = String.valueOf(value).trim();
            if (SWCStringUtils.isEmpty(text)) {
                return null;
            }
            BigDecimal number = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(text);
            int scale = dataTypeId == DataTypeEnum.INTEGER.getDbId() ? 0 : itemInfo.getScale();
            long roundId = itemInfo.getDataroundId() == null ? 0L : itemInfo.getDataroundId();
            return number.setScale(scale, ItemDataUtils.getRoundingMode(roundId));
        }
        if (dataTypeId == DataTypeEnum.STRING.getDbId()) {
            String text = String.valueOf(value);
            if (itemInfo.getDataLength() > 0 && text.length() > itemInfo.getDataLength()) {
                String msg = ResManager.loadKDString("支持项目“{0}”的值长度超出设定的数据长度“{1}”，请调整计算公式。",
                        "FormulaParseUtils_0", "swc-hscs-business", new Object[0]);
                throw new KDBizException(MessageFormat.format(msg, itemInfo.getName(), itemInfo.getDataLength()));
            }
            return text;
        }
        return value;
    }

    /**
     * Pairs params[i] with the i-th condition of the grade and copies what CalculationHelper needs:
     * "conditionFieldIds" (in condition order), "conditionValues" (field id to value), the grade's
     * policies, its match structures and, through buildResultData, its result descriptions.
     */
    public static void getDataGradeParams(Object[] params, Map<String, Object> paramsMap, Map<String, Object> gradeData) {
        List<Map<String, Object>> conditionList = (List<Map<String, Object>>) gradeData.get("conditionList");
        int conditionCount = conditionList == null ? 0 : conditionList.size();
        int paramCount = params == null ? 0 : params.length;
        if (conditionCount != paramCount) {
            String msg = ResManager.loadKDString("数据分级“{0}”有{1}个条件，公式传入了{2}个条件值，请调整计算公式。",
                    "FormulaParseUtils_1", "swc-hscs-business", new Object[0]);
            throw new KDBizException(MessageFormat.format(msg, gradeData.get("name"), conditionCount, paramCount));
        }
        List<String> conditionFieldIds = new ArrayList<>(conditionCount);
        Map<String, Object> conditionValues = new HashMap<>(conditionCount);
        for (int i = 0; i < conditionCount; i++) {
            Map<String, Object> condition = conditionList.get(i);
            String fieldId = "condition-" + getValueTypeDesc((String) condition.get("conditionValType")) + '-'
                    + condition.get("conditionId");
            conditionFieldIds.add(fieldId);
            conditionValues.put(fieldId, params[i]);
        }
        paramsMap.put("name", gradeData.get("name"));
        paramsMap.put("matchmethod", gradeData.get("matchmethod"));
        paramsMap.put("beyondpolicy", gradeData.get("beyondpolicy"));
        paramsMap.put("failpolice", gradeData.get("failpolice"));
        paramsMap.put("matchSourceMap", gradeData.get("matchSourceMap"));
        paramsMap.put("gradeDataMap", gradeData.get("gradeDataMap"));
        paramsMap.put("conditionFieldIds", conditionFieldIds);
        paramsMap.put("conditionValues", conditionValues);
        buildResultData(paramsMap, gradeData);
    }

    /**
     * Puts "resultDatas" (one map per result of the grade: fieldId, resultId and the typed default
     * "resultVal"), "resultIds" (the result field ids of the grid) and "resultFieldIdMap" (result
     * id to field id) into paramsMap.
     */
    public static void buildResultData(Map<String, Object> paramsMap, Map<String, Object> gradeData) {
        List<Map<String, Object>> resultList = (List<Map<String, Object>>) gradeData.get("resultList");
        List<Map<String, Object>> resultDatas = new ArrayList<>(10);
        Map<String, String> resultFieldIdMap = new HashMap<>(16);
        if (resultList != null) {
            for (Map<String, Object> result : resultList) {
                String resultId = (String) result.get("resultId");
                String typeDesc = getValueTypeDesc((String) result.get("resultValTypeNumber"));
                String fieldId = "result-" + typeDesc + '-' + resultId;
                resultFieldIdMap.put(resultId, fieldId);
                Map<String, Object> resultData = new HashMap<>(4);
                resultData.put("fieldId", fieldId);
                resultData.put("resultId", resultId);
                resultData.put("resultVal", toTypedValue(typeDesc, result.get("resultVal")));
                resultDatas.add(resultData);
            }
        }
        paramsMap.put("resultDatas", resultDatas);
        paramsMap.put("resultFieldIdMap", resultFieldIdMap);
        Object resultIds = gradeData.get("resultIds");
        paramsMap.put("resultIds", resultIds == null ? new ArrayList<String>(0) : resultIds);
    }

    /**
     * The field id that holds the result with this id: from the grade's result descriptions, or
     * else the grid's result field id that ends with "-" + resultId; null when neither knows it.
     */
    public static String getResultFieldId(String resultId, Map<String, Object> paramsMap) {
        Map<String, String> resultFieldIdMap = (Map<String, String>) paramsMap.get("resultFieldIdMap");
        if (resultFieldIdMap.containsKey(resultId)) {
            return resultFieldIdMap.get(resultId);
        }
        for (String fieldId : (List<String>) paramsMap.get("resultIds")) {
            if (fieldId.endsWith("-" + resultId)) {
                return fieldId;
            }
        }
        return null;
    }

    /** The description of a value-type number ("1020" gives "amount"); null when unknown. */
    private static String getValueTypeDesc(String valueTypeNumber) {
        for (DataGradeValueTypeEnum type : DataGradeValueTypeEnum.values()) {
            if (type.getCode().equals(valueTypeNumber)) {
                return type.getDesc();
            }
        }
        return null;
    }

    /** Decimal and amount text becomes BigDecimal and date text a Date; blank text gives null. */
    private static Object toTypedValue(String typeDesc, Object value) {
        if (value == null || SWCStringUtils.isEmpty(String.valueOf(value).trim())) {
            return null;
        }
        String text = String.valueOf(value).trim();
        if (DataGradeValueTypeEnum.DECIMAL.getDesc().equals(typeDesc) || DataGradeValueTypeEnum.AMOUNT.getDesc().equals(typeDesc)) {
            return new BigDecimal(text);
        }
        if (DataGradeValueTypeEnum.DATE.getDesc().equals(typeDesc)) {
            if (value instanceof Date) {
                return value;
            }
            try {
                return SWCDateTimeUtils.parseDate(text);
            } catch (ParseException e) {
                throw new KDBizException(e, new ErrorCode("", e.getMessage()));
            }
        }
        return text;
    }
}
