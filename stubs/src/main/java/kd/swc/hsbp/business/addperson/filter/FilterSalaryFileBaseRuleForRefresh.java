/*
 * Stand-in for the payroll base module's base add-person rule as a list refresh applies it; the
 * refresh screens against the same sibling tasks as adding does.
 */
package kd.swc.hsbp.business.addperson.filter;

public class FilterSalaryFileBaseRuleForRefresh extends FilterSalaryFileByBaseRule {
    protected FilterSalaryFileBaseRuleForRefresh() {
    }

    public static FilterSalaryFileBaseRuleForRefresh createInstance() {
        return new FilterSalaryFileBaseRuleForRefresh();
    }
}
