/*
 * Tests how a calculation task's person list is refreshed. Each test loads the example world, may
 * edit it, and runs it through Launcher. The run's first hsas_caltaskexc row is then reduced to a
 * map from entry type to sorted salary file ids. Types "1", "2" and "3" are checked against the
 * tobeadd, tobedel and tobeupdate counts, so each test also checks that the summary counts agree
 * with the entries.
 */
package kd.swc.hscs.business.addperson.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Launcher;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.refreshperson.entity.CalPersonRefreshProgressInfo;
import kd.swc.hsbp.common.cache.SWCAppCache;

/** Finding what changed in a task's person list, from examples/calperson-refresh-list.json. */
class RefreshCalPersonServiceTest {

    private static JSONObject world() throws Exception {
        // The file is read again on every call, so edits made in one test never reach another.
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get("examples/calperson-refresh-list.json"))));
    }

    /**
     * Throws if no person has the given id, because get() is called on an empty Optional.
     */
    private static JSONObject person(JSONObject world, long id) {
        return world.getJSONObject("data").getJSONArray("hsas_calperson").stream().map(o -> (JSONObject) o)
            .filter(p -> p.getLongValue("id") == id).findFirst().get();
    }

    /** The task's refresh summary: entry type to the salary file ids of that type. */
    @SuppressWarnings("unchecked")
    private static Map<String, List<Long>> changes(JSONObject world) throws Exception {
        // Launcher.run takes the whole world as JSON text and returns the output, with the saved
        // tables under "data".
        Map<String, Object> data = (Map<String, Object>) Launcher.run(world.toJSONString()).get("data");
        // Only the first summary row is read, so the example is expected to produce the summary in
        // that row.
        Map<String, Object> exc = ((List<Map<String, Object>>) data.get("hsas_caltaskexc")).get(0);
        Map<String, List<Long>> byType = new TreeMap<>();
        for (Map<String, Object> e : (List<Map<String, Object>>) exc.get("entryentity")) {
            // TreeMap keeps the types in key order, and each type collects the salary file ids of
            // its entries.
            byType.computeIfAbsent((String) e.get("type"), k -> new ArrayList<>()).add((Long) e.get("salaryfileid"));
        }
        // Sorting makes the list comparisons independent of the order in which entries were
        // written.
        byType.values().forEach(Collections::sort);
        assertEquals(List.of(size(byType, "1"), size(byType, "2"), size(byType, "3")),
            List.of(exc.get("tobeadd"), exc.get("tobedel"), exc.get("tobeupdate")));
        return byType;
    }

    /**
     * A type with no entries counts as 0, which matches a summary count of zero.
     */
    private static int size(Map<String, List<Long>> byType, String type) {
        return byType.getOrDefault(type, List.of()).size();
    }

    @Test
    void findsOneToAddOneToUpdateAndOneToDelete() throws Exception {
        // In the unchanged example, file 20051 is added, 2002 deleted and 20012 updated.
        assertEquals(Map.of("1", List.of(20051L), "2", List.of(2002L), "3", List.of(20012L)), changes(world()));
        // After the run, the refresh progress of task 1 is read from the app cache. It shows
        // status 2 at 100 percent.
        CalPersonRefreshProgressInfo progress = SWCAppCache.get("cachekey_hsas_calperson_refresh")
            .get(CalPersonHelper.getRefreshPersonProgresKey(1L), CalPersonRefreshProgressInfo.class);
        assertEquals(List.of(2, 100), List.of(progress.getStatus(), progress.getProgress()));
    }

    @Test
    void comparesTheExtensionFieldsOfTheSettingAndSkipsComparingOnAdd() throws Exception {
        JSONObject world = world();
        person(world, 6003).put("extlevel", "A");
        // The setting's field list is padded with spaces. Because the extlevel change still marks
        // 20031 for update, the names are matched after trimming.
        world.put("settings", JSON.parseObject("{\"ADD_CAL_PERSON_EXT_JUDE_UPDATE_FIELDS\": \" extlevel \"}"));
        assertEquals(List.of(20012L, 20031L), changes(world).get("3"));

        // With "add" as the third call argument, no updates are reported, even though the
        // extension field still differs.
        world.getJSONObject("call").getJSONArray("args").set(2, "add");
        assertNull(changes(world).get("3"));
    }

    @Test
    void prorationChangesMarkAPersonForUpdate() throws Exception {
        JSONObject world = world();
        // Proration handling is switched on for the task. The added data links person 6003 to
        // event 853 of salary item 501, and stores two segments split at the event date of
        // 2024-03-20.
        world.getJSONObject("data").getJSONArray("hsas_calpayrolltask").getJSONObject(0).put("ishandleproration", "1");
        world.getJSONObject("data").putAll(JSON.parseObject("{"
            + "\"hsas_calrule\": [{\"id\": 71, \"calruleitementry\": [{\"id\": 7101, \"salaryitem\": {\"id\": 501}}]}],"
            + "\"hsas_payrollgrp\": [{\"id\": 3101, \"payrollsceneentry\": [{\"id\": 3111,"
            + " \"payrollscene\": {\"id\": 41}, \"prorationgenrule\": {\"id\": 81}}]}],"
            + "\"hsas_prorationevent\": [{\"id\": 853, \"salaryfile\": {\"id\": 2003}, \"prorationtype\": \"0\","
            + " \"prorationdate\": \"2024-03-20\", \"prorationgenrule\": {\"id\": 81}, \"eventstatus\": \"1\","
            + " \"salaryitem\": [{\"id\": 1, \"fbasedataid\": {\"id\": 501}}]}],"
            + "\"hsas_calprorationrel\": [{\"id\": 1, \"calpersonid\": 6003, \"prorationevent\": {\"id\": 853}}],"
            + "\"hsas_slprorationrecord\": [{\"id\": 1, \"calpersonid\": 6003, \"salaryitem\": {\"id\": 501},"
            + " \"startdate\": \"2024-03-01\", \"enddate\": \"2024-03-19\"}, {\"id\": 2, \"calpersonid\": 6003,"
            + " \"salaryitem\": {\"id\": 501}, \"startdate\": \"2024-03-20\", \"enddate\": \"2024-03-31\"}]}"));
        // The stored segments, 1 to 19 March and 20 to 31 March, match the event, so only the base
        // update to 20012 remains.
        assertEquals(List.of(20012L), changes(world).get("3"));

        // stored segments that no longer match the event
        JSONObject firstSegment = world.getJSONObject("data").getJSONArray("hsas_slprorationrecord").getJSONObject(0);
        // Ending the first segment on the 18th leaves a gap before the event date, so the stored
        // split no longer matches and 20031 is marked for update.
        firstSegment.put("enddate", "2024-03-18");
        assertEquals(List.of(20012L, 20031L), changes(world).get("3"));

        // an event of the period that no person of the file is linked to
        firstSegment.put("enddate", "2024-03-19");
        // Moving the link to person 6001 leaves event 853 unlinked from 6003, which also marks
        // 20031 for update.
        world.getJSONObject("data").getJSONArray("hsas_calprorationrel").getJSONObject(0).put("calpersonid", 6001);
        assertEquals(List.of(20012L, 20031L), changes(world).get("3"));
    }

    @Test
    void exceptionFilesOutsideTheRuleAreKept() throws Exception {
        JSONObject world = world();
        // Giving the fourth salary file payroll group 32 moves it outside the rule, so 2003 joins
        // 2002 among the deletions.
        world.getJSONObject("data").getJSONArray("hsas_salaryfile").getJSONObject(3)
            .put("payrollgroup", JSON.parseObject("{\"id\": 32}"));
        assertEquals(List.of(2002L, 2003L), changes(world).get("2"));

        // With addfiletype "1" on person 6003, file 2003 is kept and not deleted, while the base
        // update of 20012 is unchanged.
        person(world, 6003).put("addfiletype", "1");
        Map<String, List<Long>> byType = changes(world);
        assertEquals(List.of(2002L), byType.get("2"));
        assertEquals(List.of(20012L), byType.get("3"));
    }
}
