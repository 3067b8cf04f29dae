/*
 * Stand-in for the platform's JSON serialization.
 */
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public final class SerializationUtils {
    private SerializationUtils() {
    }

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj, SerializerFeature.DisableCircularReferenceDetect);
    }

    /** Whole numbers in maps and collections come back as Long, as ids are Long throughout the module. */
    public static <T> T fromJsonString(String json, Class<T> type) {
        return com.alibaba.fastjson2.JSON.parseObject(json, type, com.alibaba.fastjson2.JSONReader.Feature.UseLongForInts);
    }
}
