// Stand-in for the payroll base module's base-data constants: the id of the CNY currency.
package kd.swc.hsbp.common.constants;

public final class SWCBaseConstants {
    public static final Long CURRENCY_CNY = 1L;

    private SWCBaseConstants() {
    }
}
