/*
 * Stand-in for the payroll base module's calculation progress counters. Each counter is a map
 * {"successcount", "failcount", "passcount", "totalcount"} of ints under its key (e.g.
 * "pretax_cal_progress_<recordId>") in the record's app cache region
 * "CACHE_SWC_CAL_PROGRESS_KEY_<recordId>". The persons pushed to tax are counted in a map
 * {"successcount", "pushcount"} under "pushtax_progress_<recordId>" in the same region.
 */
package kd.swc.hsbp.business.formula.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import host.DataStore;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

public final class FormulaCacheUtils {
    private static final String SUCCESS = "successcount";
    private static final String FAIL = "failcount";
    private static final String PASS = "passcount";
    private static final String TOTAL = "totalcount";
    private static final String PUSHED = "pushcount";
    private static final String[] PROGRESS_KEYS = {"pretax_cal_progress_%s", "tax_cal_progress_%s",
        "calrecord_progress_%s"};

    private FormulaCacheUtils() {
    }

    /** Adds the counts to the counter at progressKey, starting from zero when it is absent. */
    public static synchronized void updateProgress(ISWCAppCache cache, int success, int fail, int passThrough,
        String progressKey) {
        Map<String, Integer> counter = read(cache, progressKey);
        counter.merge(SUCCESS, success, Integer::sum);
        counter.merge(FAIL, fail, Integer::sum);
        counter.merge(PASS, passThrough, Integer::sum);
        cache.put(progressKey, counter);
    }

    /**
     * Rebuilds the three counters of the record from its detail rows (hsas_caldetail with
     * calstatus "1" success, "2" failure) and the total of its record row (hsas_calrecord).
     */
    public static synchronized void updateCalProgressFromDB(long calRecordId) {
        int success = 0;
        int fail = 0;
        for (DynamicObject detail : DataStore.find("hsas_caldetail",
            new QFilter[] {new QFilter("record.id", "=", calRecordId)}, null, 0)) {
            String status = detail.getString("calstatus");
            success += "1".equals(status) ? 1 : 0;
            fail += "2".equals(status) ? 1 : 0;
        }
        int total = totalCount(calRecordId);
        ISWCAppCache cache = region(calRecordId);
        for (String key : PROGRESS_KEYS) {
            Map<String, Integer> counter = new HashMap<>(8);
            counter.put(SUCCESS, success);
            counter.put(FAIL, fail);
            counter.put(PASS, 0);
            counter.put(TOTAL, total);
            cache.put(String.format(Locale.ROOT, key, calRecordId), counter);
        }
    }

    /**
     * Adds count persons pushed to tax (success of them succeeded). True once, on the call after
     * which the pushed persons and the pre-tax failures cover the record's total.
     */
    public static synchronized boolean updatePushDataToTaxCount(ISWCAppCache cache, int success, int count,
        long calRecordId) {
        String key = String.format(Locale.ROOT, "pushtax_progress_%s", calRecordId);
        Map<String, Integer> pushed = read(cache, key);
        int before = pushed.getOrDefault(PUSHED, 0);
        pushed.merge(SUCCESS, success, Integer::sum);
        pushed.put(PUSHED, before + count);
        cache.put(key, pushed);
        int preTaxFail = read(cache, String.format(Locale.ROOT, PROGRESS_KEYS[0], calRecordId)).getOrDefault(FAIL, 0);
        int total = totalCount(calRecordId);
        return total > 0 && before + preTaxFail < total && before + count + preTaxFail >= total;
    }

    private static Map<String, Integer> read(ISWCAppCache cache, String key) {
        Map<String, Integer> counter = new HashMap<>(8);
        Map<?, ?> stored = cache.get(key, Map.class);
        if (stored != null) {
            stored.forEach((k, v) -> counter.put(String.valueOf(k), Values.toLong(v).intValue()));
        }
        return counter;
    }

    private static int totalCount(long calRecordId) {
        List<DynamicObject> records = DataStore.find("hsas_calrecord",
            new QFilter[] {new QFilter("id", "=", calRecordId)}, null, 1);
        return records.isEmpty() ? 0 : records.get(0).getInt("totalcount");
    }

    private static ISWCAppCache region(long calRecordId) {
        return SWCAppCache.get(String.format(Locale.ROOT, "CACHE_SWC_CAL_PROGRESS_KEY_%s", calRecordId));
    }
}
