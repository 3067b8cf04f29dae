/*
 * Runs SalaryCalculateAsyncTask.execute for calculation record 8001 through the shared
 * SalaryCalWorld helpers, with batch 7001 and its persons placed in the record's cache, then
 * checks the result count and the detail rows written for each salary file.
 */
package kd.swc.hscs.business.schedule;

import static kd.swc.hscs.business.cal.SalaryCalWorld.PERSONS;
import static kd.swc.hscs.business.cal.SalaryCalWorld.results;
import static kd.swc.hscs.business.cal.SalaryCalWorld.rows;
import static kd.swc.hscs.business.cal.SalaryCalWorld.run;
import static kd.swc.hscs.business.cal.SalaryCalWorld.world;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/** A calculation record run from the record cache: it writes the detail rows, then publishes its batch. */
class SalaryCalculateAsyncTaskTest {
    @Test
    void writesCalculatingRowsAndCalculatesTheCachedBatch() throws Exception {
        JSONObject world = world();
        // Removing the stored detail rows means every hsas_caldetail row read back was written by
        // this run.
        world.getJSONObject("data").remove("hsas_caldetail");
        JSONObject cache = world.getJSONObject("cache").getJSONObject("SWC_CAL_8001");
        cache.put("calBatchIdList", List.of("7001"));
        cache.put("calbatch_7001", Map.of("calType", "cal", "calPersonIdList", PERSONS));
        // The three persons map to salary files 501, 502 and 503, which the detail rows then
        // carry.
        cache.put("calPersonFileRelMap", Map.of("4100000101", 501, "4100000102", 502, "4100000103", 503));
        cache.put("cache_calPersonIdList_Key_8001", PERSONS);
        world.put("call", JSON.parseObject("{'class': 'kd.swc.hscs.business.schedule.SalaryCalculateAsyncTask', 'method': 'execute',"
            + " 'new': [], 'args': ['t-cal', 9001, 8001, 'cal', false, false, null, false]}"));
        Map<String, Object> out = run(world);
        assertEquals(2, results(out).size());
        // Sorting the "batch salaryfile calstatus" strings makes the check independent of write
        // order; files 501 and 502 end with status 1 and 503 with status 2.
        assertEquals(List.of("7001 501 1", "7001 502 1", "7001 503 2"), rows(out, "hsas_caldetail").stream()
            .map(d -> d.get("batch") + " " + d.get("salaryfile") + " " + d.get("calstatus")).sorted().toList());
    }
}
