// Stand-in for the payroll base module's cost constants: the ids of the cost-configuration source
// types and of the cost mapping objects.
package kd.swc.hsbp.common.constants;

public final class SWCCostConstants {
    public static final Long COST_TYPE_SALARYFILEITEM = 1010L;
    public static final Long COST_TYPE_SALARYFILE = 1020L;
    public static final Long COST_TYPE_EMP = 1030L;
    public static final Long COST_TYPE_POST = 1040L;
    public static final Long COST_TYPE_DEPT = 1050L;
    public static final Long COST_TYPE_ITEM = 1060L;
    public static final Long MAPOBJ_PAYROLLGROUP = 2010L;
    public static final Long MAPOBJ_SALARYITEM = 2020L;

    private SWCCostConstants() {
    }
}
