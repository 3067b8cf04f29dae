// Stand-in for the payroll base module's cost constants: the ids of the cost-configuration source
// types and of the cost mapping objects. The module's raw SQL names the source types by these
// literals (1080 salary-file item, 1070 salary file, 1060 employee, 1050 department, 1030 post).
package kd.swc.hsbp.common.constants;

public final class SWCCostConstants {
    public static final Long COST_TYPE_SALARYFILEITEM = 1080L;
    public static final Long COST_TYPE_SALARYFILE = 1070L;
    public static final Long COST_TYPE_EMP = 1060L;
    public static final Long COST_TYPE_POST = 1030L;
    public static final Long COST_TYPE_DEPT = 1050L;
    public static final Long COST_TYPE_ITEM = 1040L;
    public static final Long MAPOBJ_PAYROLLGROUP = 2010L;
    public static final Long MAPOBJ_SALARYITEM = 2020L;

    private SWCCostConstants() {
    }
}
