/*
 * Stand-in for the HR layer's business log factory.
 */
package kd.hr.hbp.common.log;

public final class HRLogFactory {
    private HRLogFactory() {
    }

    public static HRLog getLog(String entity, Class<?> cls) {
        return new HRLog(entity);
    }
}
