/*
 * Stand-in for the HR layer's business log, written to an entity of log rows.
 */
package kd.hr.hbp.common.log;

public class HRLog {
    private final String entity;

    HRLog(String entity) {
        this.entity = entity;
    }

    public String getEntity() {
        return entity;
    }
}
