/*
 * Stand-in for the payroll base module's filter matcher: evaluates a stored filter condition
 * against a map of field path -> value (e.g. "adminorg.name" -> "Sales").
 * The condition is JSON, either {"filterRow": [row, ...]} or a bare array of rows, where a row is
 * {"fieldName": "adminorg.name", "compareType": "in", "value": ["A", "B"],
 *  "logic": "and", "leftBracket": "(", "rightBracket": ")"}.
 * compareType takes the operators of a query filter (=, !=, in, not in, like with % wildcards,
 * not like, is null, is not null, >, >=, <, <=); logic ("and"/"or", default "and") joins a row to
 * the next; "and" binds tighter than "or"; brackets group. A blank condition matches everything.
 */
package kd.swc.hsbp.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class GeneralFilterCompareService {
    public boolean isMatch(String filterCondition, Map<String, Object> fieldValues) {
        if (filterCondition == null || filterCondition.trim().isEmpty()) {
            return true;
        }
        Object parsed = JSON.parse(filterCondition);
        JSONArray rows = parsed instanceof JSONObject ? ((JSONObject) parsed).getJSONArray("filterRow") : (JSONArray) parsed;
        if (rows == null || rows.isEmpty()) {
            return true;
        }
        DynamicObject values = new DynamicObject(new DynamicObjectType("filtervalues"));
        if (fieldValues != null) {
            fieldValues.forEach(values::set);
        }
        List<Object> tokens = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            brackets(tokens, row.getString("leftBracket"), '(');
            tokens.add(rowMatches(row, values));
            brackets(tokens, row.getString("rightBracket"), ')');
            if (i < rows.size() - 1) {
                tokens.add("or".equalsIgnoreCase(row.getString("logic")) ? "or" : "and");
            }
        }
        int[] pos = {0};
        return or(tokens, pos);
    }

    private static boolean rowMatches(JSONObject row, DynamicObject values) {
        String op = row.getString("compareType");
        op = op == null ? "=" : op.trim().toLowerCase();
        Object value = row.get("value");
        if (value instanceof List && ((List<?>) value).size() == 1 && !op.endsWith("in")) {
            value = ((List<?>) value).get(0);
        }
        return new QFilter(row.getString("fieldName"), op, value).test(values);
    }

    private static void brackets(List<Object> tokens, String text, char bracket) {
        if (text != null) {
            text.chars().filter(c -> c == bracket).forEach(c -> tokens.add(String.valueOf(bracket)));
        }
    }

    private static boolean or(List<Object> tokens, int[] pos) {
        boolean result = and(tokens, pos);
        while (pos[0] < tokens.size() && "or".equals(tokens.get(pos[0]))) {
            pos[0]++;
            result = and(tokens, pos) || result;
        }
        return result;
    }

    private static boolean and(List<Object> tokens, int[] pos) {
        boolean result = operand(tokens, pos);
        while (pos[0] < tokens.size() && "and".equals(tokens.get(pos[0]))) {
            pos[0]++;
            result = operand(tokens, pos) && result;
        }
        return result;
    }

    private static boolean operand(List<Object> tokens, int[] pos) {
        Object token = tokens.get(pos[0]++);
        if ("(".equals(token)) {
            boolean result = or(tokens, pos);
            if (pos[0] < tokens.size() && ")".equals(tokens.get(pos[0]))) {
                pos[0]++;
            }
            return result;
        }
        return (Boolean) token;
    }
}
