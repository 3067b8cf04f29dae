/*
 * Drives the after-tax calculation from examples/aftertaxcal.json. Each test applies an edit to
 * the world, runs it through Launcher and requires an empty error list before reading the written
 * data. Output is reduced to small maps keyed by id, so one assertEquals checks a whole column.
 * The helpers are not private, and run takes any example path.
 */
package kd.swc.hscs.business.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Launcher;

/** Tax results from the tax app and the after-tax calculation, from the start with the example world. */
class AfterTaxCalConsumerTest {

    @Test
    void okPersonsGetTheirTaxAndAfterTaxItemsAndTheFailedOneTheReplysMessage() throws Exception {
        Map<String, Object> data = run(world -> { });

        // Persons 101 and 102 reach calculation status 5 and tax status 2; person 103 stays at 8
        // with tax status 1.
        assertEquals(Map.of(101L, "5", 102L, "5", 103L, "8"), column(data, "hsas_calperson", "id", "calstatus"));
        assertEquals(Map.of(101L, "2", 102L, "2", 103L, "1"), column(data, "hsas_calperson", "id", "taxstatus"));
        // Gross pay, the tax from the tax app (item 1099) and net pay = gross - tax by the after-tax formula.
        assertEquals(Map.of(1004L, "9000.00", 1099L, "190.00", 1005L, "8810.00"), items(data, 101L));
        assertEquals(Map.of(1004L, "20000.00", 1099L, "1590.00", 1005L, "18410.00"), items(data, 102L));
        // Person 103 failed the tax step, so only its gross item is present, with neither the tax
        // item nor the net item.
        assertEquals(Map.of(1004L, "7000.00"), items(data, 103L));
        assertEquals("No tax declaration for the person this month", column(data, "hsas_caldetail", "id", "failmsg").get(1103L));
        assertEquals(Map.of(1101L, "1", 1102L, "1", 1103L, "2"), column(data, "hsas_caldetail", "id", "calstatus"));
        // The tax app's data of the pulled persons is new again; the record is done.
        assertEquals(Map.of("101", "0", "102", "0"), column(data, "sit_taxcaldata", "srcdatakey", "datastatus"));
        Map<String, Object> record = rows(data, "hsas_calrecord").get(0);
        // The record shows two successes, one failure and status "2".
        assertEquals(List.of(2, 1, "2"), List.of(record.get("sucesscount"), record.get("failcount"), record.get("calstatus")));
    }

    @Test
    void onlyRepliesThreeAndZeroForPreTaxCalculatedPersonsOfACalculateMessageCount() throws Exception {
        // 101: a status that is neither; 102: already calculated, a repeated reply; 103: failed.
        Map<String, Object> data = run(world -> {
            // Sets person 102 to calculation status 5 and gives the message's first entry status
            // "2".
            world.getJSONObject("data").getJSONArray("hsas_calperson").getJSONObject(1).put("calstatus", "5");
            message(world).getJSONArray("data").getJSONObject(0).put("status", "2");
        });
        // Only 101 moves, to status 3, and no result table is written.
        assertEquals(Map.of(101L, "3", 102L, "5", 103L, "8"), column(data, "hsas_calperson", "id", "calstatus"));
        assertEquals(List.of(), rows(data, "hsas_caltable"));

        // A message whose operateType is "cancel" writes nothing, so the data map is empty.
        data = run(world -> message(world).put("operateType", "cancel"));
        assertEquals(Map.of(), data);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> run(String example, Consumer<JSONObject> edit) throws Exception {
        // The example is decoded as UTF-8, and the edit runs before serialisation. A run that
        // reports errors fails here, before the caller's assertions.
        JSONObject world = JSON.parseObject(new String(Files.readAllBytes(Paths.get(example)), StandardCharsets.UTF_8));
        edit.accept(world);
        Map<String, Object> out = Launcher.run(world.toJSONString());
        assertEquals(List.of(), out.get("errors"));
        return (Map<String, Object>) out.get("data");
    }

    private static Map<String, Object> run(Consumer<JSONObject> edit) throws Exception {
        return run("examples/aftertaxcal.json", edit);
    }

    private static JSONObject message(JSONObject world) {
        // The message is the first argument of the world's call.
        return world.getJSONObject("call").getJSONArray("args").getJSONObject(0);
    }

    /** Salary item id to amount (scale 2) of a person's result row. */
    @SuppressWarnings("unchecked")
    static Map<Object, Object> items(Map<String, Object> data, long calPersonId) {
        Map<Object, Object> items = new HashMap<>();
        for (Map<String, Object> table : rows(data, "hsas_caltable")) {
            // Long.valueOf(...).equals matches only a Long calpersonid; an Integer with the same
            // value would be skipped.
            if (Long.valueOf(calPersonId).equals(table.get("calpersonid"))) {
                for (Map<String, Object> entry : (List<Map<String, Object>>) table.get("hsas_caltableentry")) {
                    // The value goes through String.valueOf so any numeric type parses.
                    // setScale(2) without rounding turns 190 into 190.00, but throws
                    // ArithmeticException for a value such as 1.005 that would need rounding.
                    items.put(entry.get("salaryitem"), new BigDecimal(String.valueOf(entry.get("calamountvalue")))
                        .setScale(2).toPlainString());
                }
            }
        }
        return items;
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> rows(Map<String, Object> data, String entity) {
        // An entity that was not written gives an empty list instead of null.
        return (List<Map<String, Object>>) data.getOrDefault(entity, List.of());
    }

    static Map<Object, Object> column(Map<String, Object> data, String entity, String key, String value) {
        Map<Object, Object> map = new HashMap<>();
        // Rows with the same key overwrite each other, so each key keeps its last row's value.
        rows(data, entity).forEach(r -> map.put(r.get(key), r.get(value)));
        return map;
    }
}
