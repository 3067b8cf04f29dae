/*
 * Stand-in for the HR layer's extension-point proxy: no partner plug-in is registered, so each
 * call goes to the module's default implementation.
 */
package kd.hr.hbp.business.service.diff;

import java.util.function.Function;

public class HRPluginProxy<T> {
    private final T defaultImpl;

    HRPluginProxy(T defaultImpl) {
        this.defaultImpl = defaultImpl;
    }

    public void callReplaceIfPresent(Function<T, ?> call) {
        call.apply(defaultImpl);
    }

    public void callAfter(Function<T, ?> call) {
        call.apply(defaultImpl);
    }
}
