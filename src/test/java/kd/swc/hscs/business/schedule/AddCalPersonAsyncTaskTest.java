/*
 * Each test runs examples/calperson-add.json through the Launcher, sometimes with the call, data
 * or SQL replaced. It then reads task 1's calc persons, keyed by salary file, from the written
 * hsas_calperson rows. It also checks the side results of an addition: the progress left in the
 * app cache, the period difference, the proration segments and the task's person count.
 */
package kd.swc.hscs.business.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Launcher;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hscs.business.addperson.helper.AddCalPersonHelper;

/** Adding salary files to a payroll task, run from the start with examples/calperson-add.json. */
class AddCalPersonAsyncTaskTest {

    /**
     * The file is read anew each time, so a test may change the returned world freely.
     */
    private static JSONObject world() throws Exception {
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get("examples/calperson-add.json"))));
    }

    @SuppressWarnings("unchecked")
    private static Map<Object, Map<String, Object>> personsOfTask1(Map<String, Object> out) {
        Map<Object, Map<String, Object>> byFile = new HashMap<>();
        Map<String, Object> data = (Map<String, Object>) out.get("data");
        for (Map<String, Object> row : (List<Map<String, Object>>) data.get("hsas_calperson")) {
            if (Long.valueOf(1L).equals(((Map<String, Object>) row.get("caltask")).get("id"))) {
                byFile.put(row.get("salaryfile"), row);
            }
        }
        return byFile;
    }

    @Test
    @SuppressWarnings("unchecked")
    void addsThreeFilesAndRecordsTheDifferenceToThePreviousPeriod() throws Exception {
        Map<String, Object> out = Launcher.run(world().toJSONString());
        Map<Object, Map<String, Object>> persons = personsOfTask1(out);
        // Files 2001, 2002 and 2003 each give one person.
        assertEquals(3, persons.size());
        Map<String, Object> p1 = persons.get(2001L);
        // Person 2001 takes its employee, org, number, file version, snapshots and tax unit from
        // the example data and starts at calstatus "0".
        assertEquals(List.of(1001L, 101L, "E1001", 20011L, 9101L, 9121L, 9131L, 601L, "0"),
            Arrays.asList(p1.get("employee"), p1.get("org"), p1.get("empnumber"),
                ((Map<String, Object>) p1.get("salaryfilev")).get("id"), p1.get("empposorgrelsndet"),
                p1.get("empjobrelsndet"), p1.get("employeetaxcnsndet"), p1.get("taxunit"), p1.get("calstatus")));
        assertEquals(102L, persons.get(2003L).get("org"));
        // 2002 has no position snapshot and takes no work-experience snapshot of the file before it
        assertEquals(List.of(0L, 0L), Arrays.asList(persons.get(2002L).get("empposorgrelsndet"),
            persons.get(2002L).get("empentrelsndet")));

        // The progress sits in the "hsas" app cache under task 1's key and reads status 2 with 3
        // successes and 0 remaining.
        CalPersonAddProgressInfo progress = SWCAppCache.get("hsas")
            .get(CalPersonHelper.getAddPersonProgresKey(1L), CalPersonAddProgressInfo.class);
        assertEquals(List.of(2, 3, 0), List.of(progress.getStatus(), progress.getSuccess(), progress.getRemain()));

        Map<String, Object> data = (Map<String, Object>) out.get("data");
        // periods are stored oldest-first: the nearest earlier one is found by the unselected startdate
        Map<String, Object> diff = ((List<Map<String, Object>>) data.get("hsas_calpersondiff")).get(0);
        // Worked figures: the previous period had 2 persons, 2 were added and 1 left, so 2 + 2 − 1
        // = 3 persons this period.
        assertEquals(List.of(2, 1, 2, 3), Arrays.asList(diff.get("currperiodadd"), diff.get("currperiodredu"),
            diff.get("preperiodcount"), diff.get("curperiodcount")));
        List<String> segments = new ArrayList<>();
        for (Map<String, Object> r : (List<Map<String, Object>>) data.get("hsas_slprorationrecord")) {
            segments.add(r.get("startdate") + "_" + r.get("enddate"));
        }
        // One proration record per segment, split between 15 and 16 March.
        assertEquals(List.of("2024-03-01_2024-03-15", "2024-03-16_2024-03-31"), segments);
        Map<String, Object> task = ((List<Map<String, Object>>) data.get("hsas_calpayrolltask")).get(0);
        assertEquals(3, task.get("calpersoncount"));

        // The list must be mutable: assembleExistFileIdList removes the files task 1 already has
        // and returns them, leaving only the new 2006.
        List<Long> newList = new ArrayList<>(List.of(2001L, 2002L, 2006L));
        assertEquals(2, AddCalPersonHelper.assembleExistFileIdList(1L, newList).size());
        assertEquals(List.of(2006L), newList);
    }

    @Test
    @SuppressWarnings("unchecked")
    void apiTaskReturnsTheIdsOfTheNewPersons() throws Exception {
        JSONObject world = world();
        // The API task is built with a config map, task 1, the file versions 20011, 20021 and
        // 20031 and null; then call runs with no args.
        world.put("call", JSON.parseObject("{\"class\": \"kd.swc.hscs.business.schedule.AddCalPersonForApiTask\","
            + "\"method\": \"call\", \"new\": [{\"count\": 1}, 1, [20011, 20021, 20031], null], \"args\": []}"));
        Map<String, Object> out = Launcher.run(world.toJSONString());
        List<Object> ids = new ArrayList<>();
        personsOfTask1(out).values().forEach(p -> ids.add(p.get("id")));
        assertEquals(3, ((List<Object>) out.get("return")).size());
        // The returned ids include every person id task 1 ends up with.
        assertTrue(((List<Object>) out.get("return")).containsAll(ids));
    }

    @Test
    @SuppressWarnings("unchecked")
    void reAddedExceptionFilesStayExceptionsAndLoseTheirMarks() throws Exception {
        JSONObject world = world();
        JSONObject data = world.getJSONObject("data");
        // 5101 is an exception person ("1") already on file 2001. The marks hold it and 5001, both
        // in the entity and in the table the SQL fills.
        data.getJSONArray("hsas_calperson").add(JSON.parseObject(
            "{\"id\": 5101, \"caltask\": {\"id\": 1}, \"salaryfile\": {\"id\": 2001}, \"addfiletype\": \"1\"}"));
        data.put("hsas_salarydtmark", JSON.parseArray("[{\"id\": 61, \"caltaskid\": 1, \"calpersonentry\": "
            + "[{\"id\": 611, \"calpersonid\": 5101}, {\"id\": 612, \"calpersonid\": 5001}]}]"));
        world.put("sql", JSON.parseArray("[\"insert into t_hsas_calpersonmark (fid, fentryid, fcalpersonid) "
            + "values (61, 611, 5101), (61, 612, 5001)\"]"));
        // addAndDelPerson(1, [20011], [2001]) adds file 2001 again through its version 20011.
        world.put("call", JSON.parseObject("{\"class\": \"kd.swc.hscs.business.addperson.helper.AddCalPersonHelper\","
            + "\"method\": \"addAndDelPerson\", \"new\": [], \"args\": [1, [20011], [2001]]}"));
        Map<String, Object> out = Launcher.run(world.toJSONString());
        Map<Object, Map<String, Object>> persons = personsOfTask1(out);
        assertEquals(1, persons.size());
        // The person keeps addfiletype "1", so it stays an exception.
        assertEquals("1", persons.get(2001L).get("addfiletype"));
        Map<String, Object> sql = (Map<String, Object>) out.get("sql");
        // SQL output is keyed by upper-case table and column names; 5101's mark row is gone and
        // 5001's remains.
        assertEquals(List.of(Map.of("FID", 61L, "FENTRYID", 612L, "FCALPERSONID", 5001L)),
            sql.get("T_HSAS_CALPERSONMARK"));
    }
}
