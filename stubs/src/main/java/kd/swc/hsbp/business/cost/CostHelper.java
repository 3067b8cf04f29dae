/*
 * Stand-in for the payroll base module's cost helper: the organisation control of cost
 * configurations (world settings "costOrgControl", a Boolean, and "costOrgControlTypes", the
 * controlled source-type ids) and the HR organisation of a payroll group version.
 */
package kd.swc.hsbp.business.cost;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Settings;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;

public final class CostHelper {
    private static final Long[] SOURCE_TYPES = {SWCCostConstants.COST_TYPE_SALARYFILEITEM,
        SWCCostConstants.COST_TYPE_SALARYFILE, SWCCostConstants.COST_TYPE_EMP, SWCCostConstants.COST_TYPE_POST,
        SWCCostConstants.COST_TYPE_DEPT, SWCCostConstants.COST_TYPE_ITEM};

    private CostHelper() {
    }

    public static boolean isEnableCostOrgControl() {
        return Values.toBool(Settings.get("costOrgControl"));
    }

    /** Every cost source type to whether its configurations are controlled by organisation. */
    public static Map<Long, Boolean> getCostOrgControlMap() {
        List<Long> controlled = new ArrayList<>();
        Object types = Settings.get("costOrgControlTypes");
        if (types instanceof Collection) {
            ((Collection<?>) types).forEach(type -> controlled.add(Values.toLong(type)));
        }
        Map<Long, Boolean> map = new HashMap<>(SOURCE_TYPES.length);
        for (Long type : SOURCE_TYPES) {
            map.put(type, controlled.contains(type));
        }
        return map;
    }

    /** The organisation of the payroll group version; 0 when it has none. */
    public static long getOrgIdByPayrollGroupVId(long payrollGroupVId) {
        DynamicObject group = new SWCDataServiceHelper("hsas_payrollgrp").queryOriginalOne("id,org.id", payrollGroupVId);
        return group == null ? 0L : group.getLong("org.id");
    }

    /** Keeps the configurations that are not organisation-controlled or were created by the org. */
    public static DynamicObject[] filterCostCfgByBuCtrlByOrgId(Long orgId, DynamicObject[] cfgs) {
        if (cfgs == null || !isEnableCostOrgControl()) {
            return cfgs;
        }
        Map<Long, Boolean> control = getCostOrgControlMap();
        List<DynamicObject> kept = new ArrayList<>(cfgs.length);
        for (DynamicObject cfg : cfgs) {
            if (!Boolean.TRUE.equals(control.get(cfg.getLong("sourcetype"))) || orgId != null && cfg.getLong("createorg") == orgId) {
                kept.add(cfg);
            }
        }
        return kept.toArray(new DynamicObject[0]);
    }
}
