/*
 * Stand-in for the HR layer's extension-point proxy factory.
 */
package kd.hr.hbp.business.service.diff;

public final class HRPlugInProxyFactory {
    private HRPlugInProxyFactory() {
    }

    public static <T> HRPluginProxy<T> create(T defaultImpl, Class<T> extPoint, String extPointName, Object filter) {
        return new HRPluginProxy<>(defaultImpl);
    }
}
