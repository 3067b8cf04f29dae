/*
 * The Launcher runs examples/salaryfile.json, whose call returns one result map per query map in
 * its args, and the tests check the fields filled into each map.
 */
package kd.swc.hscs.business.salaryfile;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Launcher;

/** The salary-file lookup, run from the start with the README's example world. */
class SalaryFileServiceHelperTest {
    @Test
    @SuppressWarnings("unchecked")
    void matchSalaryFileFillsTheMapsFromTheLauncher() throws Exception {
        Map<String, Object> out = Launcher.run(new String(Files.readAllBytes(Paths.get("examples/salaryfile.json"))));
        List<Map<String, Object>> maps = (List<Map<String, Object>>) out.get("return");

        // The maps in turn: one file found by id, one found through the id list, one query
        // matching nothing, and one refused for lacking depEmpId.
        assertEquals(1, maps.get(0).get("queryRowCount"));
        assertEquals(501L, maps.get(0).get("matchSalaryFileId"));
        assertEquals(List.of(502L), maps.get(1).get("matchSalaryFileIds"));
        assertEquals(0, maps.get(2).get("queryRowCount"));
        assertEquals(false, maps.get(3).get("success"));
        assertEquals("组织人员ID“depEmpId”为必填项。", maps.get(3).get("message"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void aMapWithoutStatusMatchesOnlyApprovedFilesBesideAMapAskingOtherStatuses() throws Exception {
        JSONObject world = JSON.parseObject(new String(Files.readAllBytes(Paths.get("examples/salaryfile.json"))));
        // The args become a single list holding two queries for depEmpId 1003, the second asking
        // for status A.
        world.getJSONObject("call").put("args", JSON.parseArray("[[{\"depEmpId\": 1003}, {\"depEmpId\": 1003, \"status\": [\"A\"]}]]"));
        List<Map<String, Object>> maps = (List<Map<String, Object>>) Launcher.run(world.toJSONString()).get("return");

        // Without a status the query finds nothing for 1003, while the status-A query finds file
        // 503.
        assertEquals(0, maps.get(0).get("queryRowCount"));
        assertEquals(List.of(503L), maps.get(1).get("matchSalaryFileIds"));
    }
}
