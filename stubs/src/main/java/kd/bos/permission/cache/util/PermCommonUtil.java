/*
 * Stand-in for the platform's filter-grid conversion. The stand-in's filter-grid JSON is
 * {"filterRow":[{"fieldName":"f","compareType":"=","value":v}, ...]}, the rows ANDed; an empty
 * or absent condition matches everything.
 */
package kd.bos.permission.cache.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class PermCommonUtil {
    private PermCommonUtil() {
    }

    public static QFilter getQFilterFromFilterGridJsonStr(MainEntityType type, String json) {
        QFilter filter = new QFilter("1", "=", 1);
        if (json == null || json.trim().isEmpty()) {
            return filter;
        }
        JSONArray rows = JSON.parseObject(json).getJSONArray("filterRow");
        if (rows != null) {
            for (int i = 0; i < rows.size(); i++) {
                JSONObject row = rows.getJSONObject(i);
                filter.and(row.getString("fieldName"), row.getString("compareType"), row.get("value"));
            }
        }
        return filter;
    }
}
