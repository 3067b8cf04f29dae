/*
 * Constants of the cost set-up calculation: one hundred percent, and the cost configuration
 * source types whose lookup maps are always pre-seeded (so they can be read without a null check).
 */
package kd.swc.hscs.common.constants;

import java.math.BigDecimal;

import kd.swc.hsbp.common.constants.SWCCostConstants;

public class CostCfgConstants {

    public static final BigDecimal HUNDRED = new BigDecimal("100");

    private CostCfgConstants() {
    }

    public static Long[] getAvailableSourceType() {
        return new Long[] {SWCCostConstants.COST_TYPE_SALARYFILEITEM, SWCCostConstants.COST_TYPE_SALARYFILE,
            SWCCostConstants.COST_TYPE_EMP, SWCCostConstants.COST_TYPE_POST, SWCCostConstants.COST_TYPE_DEPT};
    }
}
