/*
 * Stand-in for the platform's system parameters: the values of the world file's settings under
 * the asked keys.
 */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import host.Settings;
import kd.bos.entity.param.CustomParam;

public final class SystemParamServiceHelper {
    private SystemParamServiceHelper() {
    }

    public static Map<String, String> loadCustomParameterFromCache(CustomParam param) {
        Map<String, String> values = new HashMap<>();
        for (String key : param.getSearchKeySet()) {
            Object v = Settings.get(key);
            if (v != null) {
                values.put(key, String.valueOf(v));
            }
        }
        return values;
    }
}
