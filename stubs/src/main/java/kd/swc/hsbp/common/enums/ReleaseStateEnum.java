// Stand-in for the payroll base module's salary-slip release status of a calc person
// (hsas_calperson.salarystatus). "1" (no slip) and "2" (to be released) are written as literals
// by the module; withdrawing imported data accepts blank, "1", "2", "6" and "7", so a released
// slip ("3") blocks it while a failed release or a recovered slip does not.
package kd.swc.hsbp.common.enums;

public enum ReleaseStateEnum {
    RELEASED("3"),
    RELEASEFAILED("6"),
    RECOVERED("7");

    private final String code;

    ReleaseStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
