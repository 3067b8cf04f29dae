/*
 * Drives the calculation-person refresh in two launcher runs over the example world. First,
 * getRefreshIdMap sorts the add, update and delete ids for calculation task 1. Then the execute
 * call saved from the world file receives that map plus calTaskId and applies it. Each test parses
 * a fresh world, edits its call, data or cache, and reads back the rows under "data", the SQL rows
 * under "sql" and the progress left in SWCAppCache. The progress is carried from the first run
 * into the second by copying it from the app cache into the world's cache.
 */
package kd.swc.hscs.business.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Launcher;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;

/** Applying a refresh: UpdateCalPersonHelper.getRefreshIdMap, then RefreshCalPersonTask.execute. */
class RefreshCalPersonTaskTest {

    /**
     * Reads and parses the world file anew on each call, so edits made by one test never reach
     * another; the relative path needs the working directory to be the project root.
     */
    private static JSONObject world() throws Exception {
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get("examples/calperson-refresh.json"))));
    }

    /**
     * The refresh progress stored for calculation task 1, read from the in-process app cache after
     * a launcher run; the region and key must match those the refresh code writes.
     */
    private static CalPersonAddProgressInfo progress() {
        return SWCAppCache.get("cachekey_hsas_calperson_refresh")
            .get(CalPersonHelper.getAddPersonProgresKey(1L), CalPersonAddProgressInfo.class);
    }

    /**
     * Indexes the rows written for one entity by id; ids must come back as Long or the cast fails,
     * a repeated id keeps the last row, and an entity absent from "data" throws a
     * NullPointerException in the loop.
     */
    @SuppressWarnings("unchecked")
    private static Map<Long, Map<String, Object>> rows(Map<String, Object> out, String entity) {
        Map<Long, Map<String, Object>> byId = new HashMap<>();
        Map<String, Object> data = (Map<String, Object>) out.get("data");
        for (Map<String, Object> row : (List<Map<String, Object>>) data.get(entity)) {
            byId.put((Long) row.get("id"), row);
        }
        return byId;
    }

    /**
     * Reads the to-be-added, to-be-updated and to-be-deleted counts from the first
     * T_HSAS_CALTASKEXC row recorded under "sql", in that order, so one assertion compares all
     * three against a list such as [0, 1, 1].
     */
    @SuppressWarnings("unchecked")
    private static Object counts(Map<String, Object> out) {
        Map<String, Object> exc = ((List<Map<String, Object>>) ((Map<String, Object>) out.get("sql"))
            .get("T_HSAS_CALTASKEXC")).get(0);
        return Arrays.asList(exc.get("FTOBEADD"), exc.get("FTOBEUPDATE"), exc.get("FTOBEDEL"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void appliesTheChangesToUncalculatedPersonsAndLowersTheCounts() throws Exception {
        JSONObject world = world();
        // The world's own execute call is kept aside, because the first run needs the call slot
        // for getRefreshIdMap.
        JSONObject execute = world.getJSONObject("call");
        // Arguments are calculation task 1, then the ids that come back as addFileHisId [20051],
        // updateFileHisId [20012, 20032] and delCalPersonId [20021].
        world.put("call", JSON.parseObject("{\"class\": \"kd.swc.hscs.business.schedule.helper.UpdateCalPersonHelper\","
            + "\"method\": \"getRefreshIdMap\", \"args\": [1, [20051], [20012, 20032], [20021]]}"));
        Map<String, Object> ids = (Map<String, Object>) Launcher.run(world.toJSONString()).get("return");
        // All four ids pass this first step; 20032 shows up in the fail map only after execute,
        // while the calculated person 6003 keeps version 20031.
        assertEquals(List.of(List.of(20051L), List.of(20012L, 20032L), List.of(20021L)),
            Arrays.asList(ids.get("addFileHisId"), ids.get("updateFileHisId"), ids.get("delCalPersonId")));
        // Copies the progress that getRefreshIdMap left in the app cache into the world's cache,
        // replacing any entry the world file had under that key, so the execute run starts from
        // it.
        world.getJSONObject("cache").getJSONObject("cachekey_hsas_calperson_refresh")
            .put(CalPersonHelper.getAddPersonProgresKey(1L), JSON.toJSON(progress()));
        // execute takes one map argument, the refresh ids plus calTaskId, given as the single
        // element of args.
        ids.put("calTaskId", 1L);
        execute.put("args", new JSONArray(List.of(ids)));
        world.put("call", execute);

        Map<String, Object> out = Launcher.run(world.toJSONString());
        Map<Long, Map<String, Object>> persons = rows(out, "hsas_calperson");
        // Person 6002, which holds version 20021 as the second test shows, is gone after the
        // delete, while 6001 takes version 20012 and admin org 115.
        assertNull(persons.get(6002L));
        assertEquals(List.of(20012L, 115L), Arrays.asList(
            ((Map<String, Object>) persons.get(6001L).get("salaryfilev")).get("id"),
            persons.get(6001L).get("adminorg")));
        // calculated: left as it is
        assertEquals(List.of("5", 20031L), Arrays.asList(persons.get(6003L).get("calstatus"),
            ((Map<String, Object>) persons.get(6003L).get("salaryfilev")).get("id")));
        // Exactly one person row refers to salary file 2005 after the add, so no duplicate person
        // was made.
        assertEquals(1, persons.values().stream().filter(p -> Long.valueOf(2005L).equals(p.get("salaryfile"))).count());
        // The counts come back as Integers, so the expected list uses int literals; Long values
        // would not be equal.
        assertEquals(Arrays.asList(0, 1, 1), counts(out));

        // Exactly one tax person record remains, for person 6001 with tax unit 601 and not yet
        // sent.
        Map<Long, Map<String, Object>> records = rows(out, "hsas_taxpersonrecord");
        assertEquals(1, records.size());
        Map<String, Object> record = records.values().iterator().next();
        assertEquals(List.of(6001L, 601L, "unsend"),
            Arrays.asList(record.get("calperson"), record.get("taxunit"), record.get("sendstatus")));
        // The data-mutex entity must be in the output, or rows would throw, yet it holds no rows
        // at the end.
        assertEquals(0, rows(out, "hsbp_datamutex").size());
        CalPersonAddProgressInfo progress = progress();
        // Status 2 with 0 remaining, 3 successes and 1 failure: of the four ids 20051, 20012,
        // 20032 and 20021, only 20032 failed.
        assertEquals(List.of(2, 0, 3, 1), List.of(progress.getStatus(), progress.getRemain(), progress.getSuccess(),
            progress.getFail()));
        assertEquals(List.of(20032L), List.copyOf(progress.getFailMap().keySet()));
    }

    @Test
    @SuppressWarnings("unchecked")
    void personsWhoseTaxDataWasSentAreNeitherDeletedNorUpdated() throws Exception {
        JSONObject world = world();
        // Marking every tax person record as sent makes the updates and the delete fail; the world
        // file's own call is run unchanged.
        world.getJSONObject("data").getJSONArray("hsas_taxpersonrecord")
            .forEach(r -> ((JSONObject) r).put("sendstatus", "sended"));
        Map<String, Object> out = Launcher.run(world.toJSONString());
        Map<Long, Map<String, Object>> persons = rows(out, "hsas_calperson");
        // Both persons keep their old versions 20011 and 20021 and the counts stay at 0, 2, 1,
        // since neither update nor delete was applied.
        assertEquals(List.of(20011L, 20021L), Arrays.asList(
            ((Map<String, Object>) persons.get(6001L).get("salaryfilev")).get("id"),
            ((Map<String, Object>) persons.get(6002L).get("salaryfilev")).get("id")));
        assertEquals(Arrays.asList(0, 2, 1), counts(out));
        CalPersonAddProgressInfo progress = progress();
        // Three failures: the update message is keyed by file-version id 20012, while the delete
        // failure is listed in failIds under delFailIds as 2002.
        assertEquals(List.of(2, 3), List.of(progress.getStatus(), progress.getFail()));
        assertEquals("更新失败，个税人员信息已报送。", progress.getFailMap().get(20012L));
        assertEquals(List.of(2002L), progress.getFailIds().get("delFailIds"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void aRejectedUpdateIsFailedWhateverItsPlaceInTheList() throws Exception {
        JSONObject world = world();
        // The rejected 20021 comes first in the update list; 20012 still passes, so each id is
        // judged on its own and not by its place.
        world.put("call", JSON.parseObject("{\"class\": \"kd.swc.hscs.business.schedule.helper.UpdateCalPersonHelper\","
            + "\"method\": \"getRefreshIdMap\", \"args\": [1, [], [20021, 20012], []]}"));
        Map<String, Object> ids = (Map<String, Object>) Launcher.run(world.toJSONString()).get("return");
        assertEquals(List.of(20012L), ids.get("updateFileHisId"));
        // The rejected id lands in the progress failIds under updateFailIds, read straight from
        // the app cache after this single run.
        assertEquals(List.of(20021L), progress().getFailIds().get("updateFailIds"));
    }
}
