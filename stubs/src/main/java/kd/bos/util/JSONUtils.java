/*
 * Stand-in for the platform's JSON helper.
 */
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;

public final class JSONUtils {
    private JSONUtils() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T cast(String json, Class<?> type) throws IOException {
        return (T) JSON.parseObject(json, type);
    }
}
