// Stand-in for the payroll base module's error texts of custom formula functions. The pay-days
// function reports 100049..100053; the other variant of the same check reports 100057..100061.
package kd.swc.hsbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum FunctionErrorCodeEnum {
    FUNCTION_100049("Pay days: the start date is empty."),
    FUNCTION_100050("Pay days: the end date is empty."),
    FUNCTION_100051("Pay days: the working plan number is empty."),
    FUNCTION_100052("Pay days: no working plan has this number."),
    FUNCTION_100053("Pay days: a day of the range is missing from the working plan."),
    FUNCTION_100057("Day count: the start date is empty."),
    FUNCTION_100058("Day count: the end date is empty."),
    FUNCTION_100059("Day count: the working plan number is empty."),
    FUNCTION_100060("Day count: no working plan has this number."),
    FUNCTION_100061("Day count: a day of the range is missing from the working plan.");

    private final String text;

    FunctionErrorCodeEnum(String text) {
        this.text = text;
    }

    public String getDesc() {
        return ResManager.loadKDString(text, "FunctionErrorCodeEnum_" + name().substring(9),
                "swc-hsbp-common", new Object[0]);
    }
}
