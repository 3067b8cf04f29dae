/*
 * Stand-in for the salary-slip app's (HSPP) service. clearSalaryByIds withdraws published slips:
 * when every id names a stored hsas_salaryslip row, their content is cleared and "success" is
 * answered; otherwise nothing is cleared and the answer names the ids not found.
 */
package host.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import host.DataStore;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class IHSPPService {
    private IHSPPService() {
    }

    public static Object clearSalaryByIds(Object[] args) {
        Set<Long> ids = new LinkedHashSet<>();
        for (Object id : (Collection<?>) args[0]) {
            ids.add(Values.toLong(id));
        }
        List<DynamicObject> slips = DataStore.find("hsas_salaryslip",
            new QFilter[] {new QFilter("id", "in", new ArrayList<>(ids))}, null, 0);
        slips.forEach(slip -> ids.remove(slip.getLong("id")));
        if (!ids.isEmpty()) {
            return "salary slips not found: " + ids;
        }
        if (!slips.isEmpty()) {
            slips.forEach(slip -> slip.set("salaryslipdata", null));
            DataStore.save("hsas_salaryslip", slips);
        }
        return "success";
    }
}
