/*
 * Stand-in for the payroll app's service that reads calculation results, answering from the
 * stand-in store: item facts from hsbs_salaryitem, and the whole-period results of calculation
 * persons from the salary-item entry of hsas_caltable.
 */
package kd.sdk.swc.hsas.business.internal.spi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.DataStore;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hsas.common.enums.SalaryItemTypeEnum;

public class CalResultQueryService {
    private static final String[] VALUE_FIELDS = {"calamountvalue", "numvalue", "textvalue", "datevalue"};

    public static CalResultQueryService get() {
        return new CalResultQueryService();
    }

    /** Item id -> uniqueCode and outputCurrencyId, for salary items only. */
    public Map<Long, Map<String, Object>> getCalItemMap(String itemType, List<Long> itemIds) {
        Map<Long, Map<String, Object>> result = new HashMap<>(16);
        if (!SalaryItemTypeEnum.ITEMSL.getCode().equals(itemType)) {
            return result;
        }
        for (DynamicObject item : DataStore.flatRows("hsbs_salaryitem", "id,uniquecode,outputcurrency",
            new QFilter[] {new QFilter("id", "in", itemIds)}, null, 0)) {
            Map<String, Object> info = new HashMap<>(4);
            info.put("uniqueCode", item.getString("uniquecode"));
            info.put("outputCurrencyId", item.getLong("outputcurrency"));
            result.put(item.getLong("id"), info);
        }
        return result;
    }

    /** Calculation person id -> item id -> whole-period result value of the given items. */
    public Map<Long, Map<Long, Object>> getSalaryResult(List<Long> calPersonIds, List<Long> itemIds) {
        Map<Long, Map<Long, Object>> result = new HashMap<>(16);
        for (DynamicObject calTable : DataStore.find("hsas_caltable",
            new QFilter[] {new QFilter("calpersonid", "in", calPersonIds)}, null, 0)) {
            Map<Long, Object> values = result.computeIfAbsent(calTable.getLong("calpersonid"), k -> new HashMap<>(16));
            for (DynamicObject entry : calTable.getDynamicObjectCollection("hsas_caltableentry")) {
                Long itemId = entry.getLong("salaryitem");
                if (entry.getInt("slprorationindex") != 0 || !itemIds.contains(itemId)) {
                    continue;
                }
                for (int i = 0; i < VALUE_FIELDS.length; i++) {
                    Object v = entry.get(VALUE_FIELDS[i]);
                    if (v != null) {
                        values.put(itemId, i < 2 ? Values.toDecimal(v) : v);
                        break;
                    }
                }
            }
        }
        return result;
    }
}
