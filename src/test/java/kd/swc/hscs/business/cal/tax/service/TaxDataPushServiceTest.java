/*
 * Checks how pre-tax results are pushed to the tax app. Most tests load examples/taxpush.json,
 * edit it and run it through Launcher.run, and every run made through run must end with an empty
 * errors list. Output is read three ways: messages are the published queue messages, each with
 * app, queue and body; return is the answer of a direct call; data holds the entity tables after
 * the run. call swaps the method named in the world's call and removes its second argument, so the
 * same world can invoke getTaxSourceItemResultValue. byPerson and items then flatten that answer
 * per person.
 */
package kd.swc.hscs.business.cal.tax.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Launcher;

/** Pushing pre-tax results to the tax app, run from the start with the example world and variations of it. */
class TaxDataPushServiceTest {

    @Test
    void pushPublishesThePersonsToTheTaxAppAndReleasesItOnceAllArePushed() throws Exception {
        // With the world unchanged, all three persons fit in one message.
        Map<String, Object> out = run(world -> { });

        List<Map<String, Object>> messages = messages(out);
        assertEquals(1, messages.size());
        assertEquals(List.of("sit", "kd.sit.sitcs.taxcal_queue"), List.of(messages.get(0).get("app"), messages.get(0).get("queue")));
        Map<String, Object> body = body(messages.get(0));
        // The body carries task, record, batch and country ids as strings, and the persons 101 to
        // 103 as a list of strings. operateKey 8001 is the key that sit_opresource is released
        // under below.
        assertEquals(List.of("calculate", "9001", "8001", "7001", "1000001", List.of("101", "102", "103")),
            List.of(body.get("operateType"), body.get("calTaskId"), body.get("operateKey"), body.get("calBatchId"),
                body.get("country"), body.get("data")));
        // Keyed by operatekey: one resource row for record 8001, with released true after the last
        // person is pushed.
        assertEquals(Map.of("8001", true), column(data(out), "sit_opresource", "operatekey", "released"));
    }

    @Test
    void personsArePushedInBatchesOfFiveHundred() throws Exception {
        // 1001 ids split into 500, 500 and 1, so both a full batch and a one-person remainder are
        // exercised.
        List<Long> ids = LongStream.rangeClosed(1, 1001).boxed().collect(Collectors.toList());
        Map<String, Object> out = run(world -> {
            // The first call argument is the person id list; it is replaced by ids 1 to 1001.
            world.getJSONObject("call").getJSONArray("args").set(0, ids);
            // The record's totalcount is raised to match the 1001 persons now pushed.
            world.getJSONObject("data").getJSONArray("hsas_calrecord").getJSONObject(0).put("totalcount", 1001);
        });

        List<Map<String, Object>> messages = messages(out);
        assertEquals(List.of(500, 500, 1), messages.stream().map(m -> ((List<?>) body(m).get("data")).size()).toList());
        // The first ids of the batches, 1, 501 and 1001, show the batches keep the input order.
        assertEquals(List.of("1", "501", "1001"), messages.stream().map(m -> ((List<?>) body(m).get("data")).get(0)).toList());
        assertEquals(3, messages.stream().map(m -> body(m).get("dataBatchKey")).distinct().count());
        assertEquals(1, ((List<?>) data(out).get("sit_opresource")).size());
    }

    @Test
    void theTaxAppGetsTheSourceValuesAndThosePersonsArePushed() throws Exception {
        Map<String, Object> out = run(world -> call(world, "getTaxSourceItemResultValue"));

        Map<String, Object> answer = ret(out);
        assertEquals(List.of(true, "T-2024-03", "2024-03-25", "8001"),
            List.of(answer.get("success"), answer.get("calTaskNumber"), answer.get("payDate"), answer.get("operateKey")));
        Map<String, Map<String, Object>> byPerson = byPerson(answer);
        // 101 resolves to tax file 9701 and tax unit 61.
        assertEquals(List.of(true, "9701", "61"), List.of(byPerson.get("101").get("success"), byPerson.get("101").get("taxFile"),
            byPerson.get("101").get("taxUnit")));
        // The source item with its value, and the result item the tax app is to fill.
        assertEquals(List.of(List.of("96", "97", "1", "20000.00"), List.of("99", "97", "2", "-")), items(byPerson.get("102")));
        // 103 is answered per person with a failure message rather than failing the whole call. It
        // is the exact message for a salary file with no linked tax file.
        assertEquals(List.of(false, "薪资档案没有关联个税档案，请检查数据。"),
            List.of(byPerson.get("103").get("success"), byPerson.get("103").get("message")));
        // taxstatus 1 marks the two persons answered with items, and 0 marks 103.
        assertEquals(Map.of(101L, "1", 102L, "1", 103L, "0"), column(data(out), "hsas_calperson", "id", "taxstatus"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void inSyncModeTheTaxAppCalculatesTheTaxAndTheAfterTaxCalculationFollows() throws Exception {
        // The after-tax example world without tax data: the tax app works it out from the gross pay.
        JSONObject world = JSON.parseObject(new String(Files.readAllBytes(Paths.get("examples/aftertaxcal.json")),
            StandardCharsets.UTF_8));
        JSONObject data = world.getJSONObject("data");
        data.remove("sit_taxcaldata");
        // Links salary files 501 and 502 to tax files 9701 and 9702. 103's salary file gets no
        // link.
        data.put("hsas_salarytaxfilerel", JSON.parseArray("[{\"id\": 9601, \"salaryfile\": {\"id\": 501}, \"taxfile\": 9701,"
            + " \"status\": \"C\"}, {\"id\": 9602, \"salaryfile\": {\"id\": 502}, \"taxfile\": 9702, \"status\": \"C\"}]"));
        // Tax file versions are matched by boid, valid from 2024-01-01, with payer type 98 and tax
        // unit 61.
        data.put("sit_taxfile", JSON.parseArray("[{\"id\": 9711, \"boid\": 9701, \"bsed\": \"2024-01-01\", \"taxpayertype\": {\"id\": 98},"
            + " \"taxunit\": {\"id\": 61}}, {\"id\": 9712, \"boid\": 9702, \"bsed\": \"2024-01-01\", \"taxpayertype\": {\"id\": 98},"
            + " \"taxunit\": {\"id\": 61}}]"));
        // new lists the constructor arguments: task 9001, record 8001, batch 7001, true and an
        // empty map. pushTax gets persons 101 to 103 and false.
        world.put("call", JSON.parseObject("{\"class\": \"kd.swc.hscs.business.cal.tax.service.TaxDataPushService\","
            + " \"new\": [9001, 8001, 7001, true, {}], \"method\": \"pushTax\", \"args\": [[101, 102, 103], false]}"));
        Map<String, Object> out = Launcher.run(world.toJSONString());
        assertEquals(List.of(), out.get("errors"));

        // 101 and 102 reach calstatus 5, while 103, without a tax file link, ends at 7.
        assertEquals(Map.of(101L, "5", 102L, "5", 103L, "7"), column(data(out), "hsas_calperson", "id", "calstatus"));
        // 9000 and 20000 gross: 3% and 10%/20% bands over 5000 give 190 and 1590; net pay follows.
        Map<Object, Object> amounts = new HashMap<>();
        for (Map<String, Object> table : (List<Map<String, Object>>) data(out).get("hsas_caltable")) {
            for (Map<String, Object> entry : (List<Map<String, Object>>) table.get("hsas_caltableentry")) {
                // Keys look like "101/1099". setScale(2) makes "190" and "190.00" compare equal;
                // without a rounding mode it throws ArithmeticException on an amount with more
                // than two nonzero decimals.
                amounts.put(table.get("calpersonid") + "/" + entry.get("salaryitem"),
                    new java.math.BigDecimal(String.valueOf(entry.get("calamountvalue"))).setScale(2).toPlainString());
            }
        }
        // For 101, 9000 − 5000 = 4000, and 3000 × 3% + 1000 × 10% = 190, leaving 8810. For 102,
        // 15000 taxable gives 90 + 9000 × 10% + 3000 × 20% = 1590, leaving 18410.
        assertEquals(List.of("190.00", "8810.00", "1590.00", "18410.00"),
            List.of(amounts.get("101/1099"), amounts.get("101/1005"), amounts.get("102/1099"), amounts.get("102/1005")));
    }

    @Test
    void personsWhoseFileOrSourceDataDoNotFitAreReportedAndNotPushed() throws Exception {
        Map<String, Object> out = run(world -> {
            // The edits below go through a direct call, so each person's failure comes back in the
            // answer.
            call(world, "getTaxSourceItemResultValue");
            JSONObject data = world.getJSONObject("data");
            // 101: tax file valid only after the pay date; 102: a payer type with no mapping; 103: a tax
            // file, but no source value.
            data.getJSONArray("sit_taxfile").getJSONObject(0).put("bsed", "2024-04-01");
            data.getJSONArray("sit_taxfile").getJSONObject(1).getJSONObject("taxpayertype").put("id", 99);
            // Salary file 503 is linked to tax file 9702, so 103 now passes the tax file checks
            // and fails only on its missing values.
            data.getJSONArray("hsas_salarytaxfilerel").add(JSON.parseObject(
                "{\"id\": 9603, \"salaryfile\": {\"id\": 503}, \"taxfile\": 9702, \"status\": \"C\"}"));
            // Emptying the third calculation table's entries leaves 103 with no source value at
            // all.
            data.getJSONArray("hsas_caltable").getJSONObject(2).put("hsas_caltableentry", new JSONArray());
        });

        Map<String, Map<String, Object>> byPerson = byPerson(ret(out));
        assertEquals("薪资档案关联的个税档案在当前期间内没有找到纳税人类型信息，请检查个税档案。", byPerson.get("101").get("message"));
        assertEquals("薪酬项目无法匹配到对应纳税人类型和个税种类的个税项目，请检查个税项目映射方案。", byPerson.get("102").get("message"));
        assertEquals("所有个税源项目均为空，无法推送数据，请联系管理员。", byPerson.get("103").get("message"));
        // No entity is written, not even taxstatus, when every person fails.
        assertEquals(Map.of(), data(out));
    }

    private static Map<String, Object> run(Consumer<JSONObject> edit) throws Exception {
        JSONObject world = JSON.parseObject(new String(Files.readAllBytes(Paths.get("examples/taxpush.json")),
            StandardCharsets.UTF_8));
        edit.accept(world);
        Map<String, Object> out = Launcher.run(world.toJSONString());
        assertEquals(List.of(), out.get("errors"));
        return out;
    }

    private static void call(JSONObject world, String method) {
        // fluentPut returns the same object, so the chain edits the args of the call it just
        // renamed. remove(1) keeps only the person id list.
        world.getJSONObject("call").fluentPut("method", method).getJSONArray("args").remove(1);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> ret(Map<String, Object> out) {
        return (Map<String, Object>) out.get("return");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> byPerson(Map<String, Object> answer) {
        Map<String, Map<String, Object>> map = new HashMap<>();
        ((List<Map<String, Object>>) answer.get("data")).forEach(d -> map.put((String) d.get("srcDataKey"), d));
        return map;
    }

    @SuppressWarnings("unchecked")
    private static List<List<Object>> items(Map<String, Object> person) {
        // getOrDefault covers an absent itemValue, but a key present with null still needs the
        // explicit null check to become "-".
        return ((List<Map<String, Object>>) person.get("items")).stream().map(i -> List.of(i.get("taxItem"),
            i.get("taxCategory"), i.get("dataDirect"), i.getOrDefault("itemValue", "-") == null ? "-" : i.get("itemValue")))
            .collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> messages(Map<String, Object> out) {
        return (List<Map<String, Object>>) out.get("messages");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> body(Map<String, Object> message) {
        return (Map<String, Object>) message.get("body");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> data(Map<String, Object> out) {
        return (Map<String, Object>) out.get("data");
    }

    @SuppressWarnings("unchecked")
    private static Map<Object, Object> column(Map<String, Object> data, String entity, String key, String value) {
        Map<Object, Object> map = new HashMap<>();
        ((List<Map<String, Object>>) data.getOrDefault(entity, List.of())).forEach(r -> map.put(r.get(key), r.get(value)));
        return map;
    }
}
