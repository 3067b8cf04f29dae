/*
 * Message of a formula for one calculation person.
 */
package kd.swc.hscs.common.vo;

/**
 * All three fields read null until set; the ids are boxed Long, so an unset id is null rather than
 * 0 and unboxing it throws NullPointerException.
 */
public class CalMessage {

    private Long calPersonId;
    private Long formulaId;
    private String message;

    public Long getCalPersonId() {
        return calPersonId;
    }

    public void setCalPersonId(Long calPersonId) {
        this.calPersonId = calPersonId;
    }

    public Long getFormulaId() {
        return formulaId;
    }

    public void setFormulaId(Long formulaId) {
        this.formulaId = formulaId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
