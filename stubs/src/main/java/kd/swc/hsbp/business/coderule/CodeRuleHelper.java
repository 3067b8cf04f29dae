/*
 * Stand-in for the platform coding rules as the payroll base module uses them: the next number of
 * a bill, made of the entity number, the day and a sequence kept per entity and day.
 */
package kd.swc.hsbp.business.coderule;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;

public final class CodeRuleHelper {
    private static final Map<String, AtomicInteger> SEQUENCES = new ConcurrentHashMap<>();

    private CodeRuleHelper() {
    }

    /** For example "HSAS_CALPAYROLLTASK-20240131-000001"; the organisation argument is not used. */
    public static String getNumber(DynamicObject obj, Object org) {
        String prefix = obj.getDataEntityType().getName().toUpperCase() + "-"
            + new SimpleDateFormat("yyyyMMdd").format(new Date());
        int seq = SEQUENCES.computeIfAbsent(prefix, k -> new AtomicInteger()).incrementAndGet();
        return String.format("%s-%06d", prefix, seq);
    }
}
