/*
 * Stand-in for the payroll app's synchronous salary-slip services, working on hsas_salaryslip in
 * the stand-in store the way the module's own recovery does: recovering sets issend "3" on the
 * persons' slips with issend "0" or "1", re-releasing sets issend "1" and the send time on their
 * recovered slips. The result holds success, message and one data item per person (calPersonId,
 * success, message); a person without a matching slip fails.
 */
package kd.sdk.swc.hsas.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import host.DataStore;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;

public final class HSASPayrollServiceHelper {
    private HSASPayrollServiceHelper() {
    }

    public static Map<String, Object> recoverSalarySlipForSync(Map<String, Object> params) {
        return changeSlips(params, Arrays.asList("0", "1"), "3",
            ResManager.loadKDString("没有可回收的工资条。", "HSASPayrollServiceHelper_0", "swc-hscs-business", new Object[0]));
    }

    public static Map<String, Object> repeatReleaseSalarySlipForSync(Map<String, Object> params) {
        return changeSlips(params, Arrays.asList("3"), "1",
            ResManager.loadKDString("没有可重新发布的工资条。", "HSASPayrollServiceHelper_1", "swc-hscs-business", new Object[0]));
    }

    private static Map<String, Object> changeSlips(Map<String, Object> params, List<String> fromStates, String toState,
        String failMsg) {
        List<Long> calPersonIds = new ArrayList<>();
        ((List<?>) params.get("calPersonIdList")).forEach(id -> calPersonIds.add(Values.toLong(id)));
        List<DynamicObject> slips = DataStore.find("hsas_salaryslip", new QFilter[] {
            new QFilter("calpersonid", "in", calPersonIds), new QFilter("issend", "in", fromStates)}, null, 0);
        Set<Long> done = new HashSet<>(16);
        Date now = new Date();
        for (DynamicObject slip : slips) {
            slip.set("issend", toState);
            if ("1".equals(toState)) {
                slip.set("sendtime", now);
            }
            done.add(slip.getLong("calpersonid"));
        }
        DataStore.save("hsas_salaryslip", slips);
        List<Map<String, Object>> data = new ArrayList<>(calPersonIds.size());
        for (Long calPersonId : calPersonIds) {
            Map<String, Object> item = new HashMap<>(4);
            item.put("calPersonId", calPersonId);
            item.put("success", done.contains(calPersonId));
            item.put("message", done.contains(calPersonId) ? "" : failMsg);
            data.add(item);
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", Boolean.TRUE);
        result.put("message", "");
        result.put("data", data);
        return result;
    }
}
