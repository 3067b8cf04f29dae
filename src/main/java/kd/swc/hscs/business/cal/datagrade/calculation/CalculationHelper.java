/*
 * The data-grade (lookup table) matching behind FormulaParse.getDataGrade*Result. The grade's
 * grid rows map condition values to result values. Exact matching ("matchmethod" 1) looks the
 * joined condition values up in the grade's matchSourceMap. Range matching ("matchmethod" 2)
 * picks the group of rows with the same text conditions, whose rows are sorted ascending on the
 * other conditions, and takes the last row whose every other condition is at most the given value:
 * each row's value is the lower bound of its band. A value below the first row is beyond the
 * grade: "beyondpolicy" 1 takes the first row, any other policy counts as no match. No match
 * applies the grade's fail policy (DataGradeMatchFailUtil).
 */
package kd.swc.hscs.business.cal.datagrade.calculation;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.swc.hsbp.business.datagrade.enums.DataGradeValueTypeEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hscs.business.cal.datagrade.utils.DataGradeCalculeUtil;
import kd.swc.hscs.business.cal.datagrade.utils.DataGradeMatchFailUtil;

public class CalculationHelper {

    /** Match method: each row's values are the lower bounds of a band; any other method is exact. */
    private static final String MATCH_RANGE = "2";

    /** Beyond policy: a value below the first band takes the first band. */
    private static final String BEYOND_NEAREST = "1";

    private CalculationHelper() {
    }

    /**
     * paramsMap as prepared by FormulaParseUtils.getDataGradeParams. Returns result field id to
     * typed value for the matched row, or what the fail policy gives.
     */
    public static Map<String, Object> calculation(Map<String, Object> paramsMap) {
        List<String> conditionFieldIds = (List<String>) paramsMap.get("conditionFieldIds");
        Map<String, Object> conditionValues = (Map<String, Object>) paramsMap.get("conditionValues");
        Map<String, Object> matchedRow;
        if (MATCH_RANGE.equals(paramsMap.get("matchmethod"))) {
            matchedRow = matchRange(conditionFieldIds, conditionValues,
                    (Map<String, List<Map<String, Object>>>) paramsMap.get("gradeDataMap"), (String) paramsMap.get("beyondpolicy"));
        } else {
            Map<String, Map<String, Object>> matchSourceMap = (Map<String, Map<String, Object>>) paramsMap.get("matchSourceMap");
            matchedRow = matchSourceMap == null ? null : matchSourceMap.get(exactKey(conditionFieldIds, conditionValues));
        }
        Map<String, Object> resultMap = new HashMap<>(16);
        if (matchedRow == null) {
            DataGradeMatchFailUtil.matchFailAction(resultMap, (String) paramsMap.get("failpolice"),
                    (List<Map<String, Object>>) paramsMap.get("resultDatas"));
            return resultMap;
        }
        for (Map.Entry<String, Object> entry : matchedRow.entrySet()) {
            if (entry.getKey().startsWith("result-")) {
                resultMap.put(entry.getKey(), entry.getValue());
            }
        }
        return resultMap;
    }

    /** The key the grade's matchSourceMap uses: the condition values joined by "#". */
    private static String exactKey(List<String> conditionFieldIds, Map<String, Object> conditionValues) {
        List<String> parts = new ArrayList<>(conditionFieldIds.size());
        for (String fieldId : conditionFieldIds) {
            Object value = conditionValues.get(fieldId);
            if (isNumberField(fieldId)) {
                parts.add(DataGradeCalculeUtil.getBigDecimalVal(value).stripTrailingZeros().toPlainString());
            } else if (isDateField(fieldId)) {
                parts.add(SWCDateTimeUtils.format(toDate(value), "yyyy-MM-dd"));
            } else {
                parts.add(String.valueOf(value));
            }
        }
        return String.join("#", parts);
    }

    private static Map<String, Object> matchRange(List<String> conditionFieldIds, Map<String, Object> conditionValues,
                                                  Map<String, List<Map<String, Object>>> gradeDataMap, String beyondPolicy) {
        if (gradeDataMap == null) {
            return null;
        }
        StringBuilder groupKey = new StringBuilder("###");
        List<String> boundFieldIds = new ArrayList<>(conditionFieldIds.size());
        for (String fieldId : conditionFieldIds) {
            if (fieldId.contains(DataGradeValueTypeEnum.TEXT.getDesc())) {
                groupKey.append('#').append(conditionValues.get(fieldId));
            } else {
                boundFieldIds.add(fieldId);
            }
        }
        List<Map<String, Object>> rows = gradeDataMap.get(groupKey.toString());
        if (rows == null || rows.isEmpty()) {
            return null;
        }
        Map<String, Object> matched = null;
        for (Map<String, Object> row : rows) {
            if (isWithinLowerBounds(row, boundFieldIds, conditionValues)) {
                matched = row;
            }
        }
        if (matched == null && BEYOND_NEAREST.equals(beyondPolicy)) {
            matched = rows.get(0);
        }
        return matched;
    }

    private static boolean isWithinLowerBounds(Map<String, Object> row, List<String> boundFieldIds, Map<String, Object> conditionValues) {
        for (String fieldId : boundFieldIds) {
            Object bound = row.get(fieldId);
            Object value = conditionValues.get(fieldId);
            if (bound == null || value == null) {
                continue;
            }
            int compare = isDateField(fieldId) ? toDate(bound).compareTo(toDate(value))
                    : DataGradeCalculeUtil.getBigDecimalVal(bound).compareTo(DataGradeCalculeUtil.getBigDecimalVal(value));
            if (compare > 0) {
                return false;
            }
        }
        return true;
    }

    private static boolean isNumberField(String fieldId) {
        return fieldId.contains(DataGradeValueTypeEnum.DECIMAL.getDesc()) || fieldId.contains(DataGradeValueTypeEnum.AMOUNT.getDesc())
                || fieldId.contains(DataGradeValueTypeEnum.INTEGER.getDesc());
    }

    private static boolean isDateField(String fieldId) {
        return fieldId.contains(DataGradeValueTypeEnum.DATE.getDesc());
    }

    private static Date toDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        try {
            return SWCDateTimeUtils.parseDate(String.valueOf(value));
        } catch (ParseException e) {
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
    }
}
