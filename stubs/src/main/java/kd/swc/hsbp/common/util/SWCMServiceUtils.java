/*
 * Stand-in for the payroll base module's calls to the services of other apps: each call goes to
 * the stand-in class host.service.<service>, to its static method of the same name that takes
 * the argument array.
 */
package kd.swc.hsbp.common.util;

import java.lang.reflect.InvocationTargetException;

import kd.bos.exception.KDBizException;

public final class SWCMServiceUtils {
    private SWCMServiceUtils() {
    }

    public static Object invokeSWCService(String app, String service, String method, Object[] args) {
        return invoke(service, method, args);
    }

    public static Object invokeSITService(String app, String service, String method, Object[] args) {
        return invoke(service, method, args);
    }

    public static Object invokeHRMPService(String app, String service, String method, Object[] args) {
        return invoke(service, method, args);
    }

    private static Object invoke(String service, String method, Object[] args) {
        try {
            return Class.forName("host.service." + service).getMethod(method, Object[].class)
                .invoke(null, new Object[] {args});
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new KDBizException(cause.toString());
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("service not available: " + service + "." + method);
        }
    }
}
