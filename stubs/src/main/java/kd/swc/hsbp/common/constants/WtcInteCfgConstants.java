// Stand-in for the payroll base module's attendance-integration constants: the scheme codes
// of the "wtcinte" salary parameter "scheme".
package kd.swc.hsbp.common.constants;

public final class WtcInteCfgConstants {
    public static final Integer FIELD_SCHEME_ONE = 1;
    public static final Integer FIELD_SCHEME_THREE = 3;

    private WtcInteCfgConstants() {
    }
}
