/*
 * Saves a salary-slip release result held in the example world's cache, by the example's own
 * message call or by the job call in JOB. It checks the saved slips, the person and detail states,
 * the record counts, the notices, and the earlier slip version losing its latest flag. Counts are
 * read as "success failure status" from the record. The last test shows that a result key is
 * counted once, and the record completes only when its total is reached.
 */
package kd.swc.hscs.business.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Launcher;

/** Saving a salary-slip release result, by message and by its job twin, with the example world. */
class SalarySlipReleaseSaveConsumerTest {
    /**
     * The job call has a null first argument and a cache key pointing at the cached result
     * calbatch_result_s1 of record 4100000003.
     */
    private static final String JOB = "{\"class\": \"kd.swc.hscs.business.schedule.salaryslip.SaveCalSalaryDataAsyncTask\","
        + "\"method\": \"execute\", \"args\": [null, {\"resultCacheKey\": {\"calRecordId\": \"4100000003\","
        + "\"result_cache_key\": \"calbatch_result_s1\"}}]}";

    private static JSONObject world() throws Exception {
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get("examples/salaryslip-save.json"))));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(Map<String, Object> out, String entity) {
        // An entity that was not written gives null here, not an empty list.
        return (List<Map<String, Object>>) ((Map<String, Object>) out.get("data")).get(entity);
    }

    private static String counts(Map<String, Object> out) {
        Map<String, Object> record = rows(out, "hsas_calsalarysliprecord").get(0);
        // Success count, failure count and record salary status joined by spaces, e.g. "2 1 2".
        return record.get("successcount") + " " + record.get("failcount") + " " + record.get("salarystatus");
    }

    @Test
    @SuppressWarnings("unchecked")
    void savesSlipsStatesAndCountsAndNotifiesEmployeesByMessageOrJob() throws Exception {
        // null keeps the example's own call, while JOB replaces it; both paths must give identical
        // output.
        for (String call : new String[] {null, JOB}) {
            JSONObject world = world();
            if (call != null) {
                world.put("call", JSON.parseObject(call));
            }
            Map<String, Object> out = Launcher.run(world.toJSONString());
            assertEquals(List.of("encrypted slip of person 101", "encrypted slip of person 102"),
                rows(out, "hsas_salaryslip").stream().map(s -> s.get("salaryslipdata")).toList());
            // The two saved persons reach salary status "3" and the failed one "6"; the details,
            // sorted by person id, read "2", "2", "5".
            assertEquals(List.of("3", "3", "6"), rows(out, "hsas_calperson").stream().map(p -> p.get("salarystatus")).toList());
            assertEquals("2 1 2", counts(out));
            assertEquals(List.of("2", "2", "5"), rows(out, "hsas_calsalaryslipdetail").stream()
                .sorted((a, b) -> ((Long) a.get("calpersonid")).compareTo((Long) b.get("calpersonid")))
                .map(d -> d.get("salarystatus")).toList());
            assertEquals(2, ((List<?>) out.get("notices")).size());
            // The person's earlier slip version is no longer the latest.
            Map<String, Object> sql = (Map<String, Object>) out.get("sql");
            // The first T_HSAS_SALARYSLIP row's FISLASTVERSION turns to "0".
            assertEquals("0", ((List<Map<String, Object>>) sql.get("T_HSAS_SALARYSLIP")).get(0).get("FISLASTVERSION"));
        }
    }

    @Test
    void aSlipKeepsThePaySubjectAndItsVersionApart() throws Exception {
        JSONObject world = world();
        JSONObject slip = world.getJSONObject("cache").getJSONObject("SWC_CAL_SALARY_4100000003")
            .getJSONObject("calbatch_result_s1").getJSONArray("calSalarySlipList").getJSONObject(0);
        // Distinct pay subject and version ids must land in separate fields; they are read as
        // Number, so any integer type passes.
        slip.put("paysubjectId", 701);
        slip.put("paysubjectvId", 7011);
        Map<String, Object> saved = rows(Launcher.run(world.toJSONString()), "hsas_salaryslip").get(0);
        assertEquals(701L, ((Number) saved.get("paysubject")).longValue());
        assertEquals(7011L, ((Number) saved.get("paysubjectv")).longValue());
    }

    @Test
    void countsAddUpOncePerResultAndCompleteOnlyAtTheTotal() throws Exception {
        JSONObject world = world();
        // With a total of 5, the 2 + 1 = 3 results counted so far fall short. The record keeps
        // status "1" and gets no end time.
        world.getJSONObject("data").getJSONArray("hsas_calsalarysliprecord").getJSONObject(0).put("totalcount", 5);
        Map<String, Object> out = Launcher.run(world.toJSONString());
        assertEquals("2 1 1", counts(out));
        assertNull(rows(out, "hsas_calsalarysliprecord").get(0).get("endtime"));

        // A redelivered message of a result already counted changes nothing.
        world = world();
        // Listing calbatch_result_s1 in calBatchFinishSet marks the result as already counted, so
        // the run writes no data and sends no notice.
        world.getJSONObject("cache").getJSONObject("SWC_CAL_SALARY_4100000003")
            .put("calBatchFinishSet", JSON.parseArray("[\"calbatch_result_s1\"]"));
        out = Launcher.run(world.toJSONString());
        assertEquals(Map.of(), out.get("data"));
        assertEquals(List.of(), out.get("notices"));
    }
}
