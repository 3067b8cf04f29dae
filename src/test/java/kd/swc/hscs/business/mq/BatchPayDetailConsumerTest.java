package kd.swc.hscs.business.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Launcher;

/** Pay details of a calculation batch, run from the start with the README's example world. */
class BatchPayDetailConsumerTest {

    @Test
    @SuppressWarnings("unchecked")
    void splitsNetPayOfCalculatedPersonsAndRefusesTheOthers() throws Exception {
        String world = new String(Files.readAllBytes(Paths.get("examples/paydetail.json")));
        Map<String, Object> out = Launcher.run(world);
        Map<String, Object> data = (Map<String, Object>) out.get("data");
        List<String> rows = new ArrayList<>();
        for (Map<String, Object> d : (List<Map<String, Object>>) data.get("hsas_paydetail")) {
            rows.add(d.get("calpersonid") + " " + ((BigDecimal) d.get("calamount")).toPlainString() + " "
                + ((BigDecimal) d.get("payamount")).toPlainString() + " " + ((Map<String, Object>) d.get("paycurrency")).get("id")
                + " " + ((Map<String, Object>) d.get("perbankcard")).get("id"));
        }
        // 101: 3000 fixed to card 801, the rest (7000 CNY) to a USD card at 7.2; 102: 60 % / 40 % of 8000.01.
        assertEquals(List.of("101 3000.00 3000.00 1 801", "101 7000.00 972.22 2 802",
            "102 4800.01 4800.01 1 803", "102 3200.00 3200.00 1 804"), rows);
        // 103 (not audited) and 104 (no pay setting) are refused and stay unpaid.
        Map<Object, Object> payStatus = new java.util.TreeMap<>();
        ((List<Map<String, Object>>) data.get("hsas_calperson")).forEach(p -> payStatus.put(p.get("id"), p.get("paystatus")));
        assertEquals("{101=1, 102=1, 103=0, 104=0}", payStatus.toString());
        Map<String, Object> slip = ((List<Map<String, Object>>) data.get("hsas_salaryslip")).get(0);
        assertEquals("1", slip.get("issend"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void resendKeepsTheActiveDetailOfAPersonWhoseAmountsDoNotAddUp() throws Exception {
        JSONObject world = JSON.parseObject(new String(Files.readAllBytes(Paths.get("examples/paydetail.json"))));
        world.getJSONObject("call").getJSONArray("args").getJSONObject(0).put("createPayDetailType",
            JSON.parseObject("{\"$enum\": \"kd.swc.hsbp.common.enums.CreatePayDetailType.RESEND\"}"));
        // 102's entries now cover 60 % + 30 % of the pay-out item, so its amounts miss the calculated total.
        world.getJSONObject("data").getJSONArray("hsas_paysetting").getJSONObject(1).getJSONArray("entryentity")
            .getJSONObject(1).put("payrate", 30);
        world.getJSONObject("data").put("hsas_paydetail", JSON.parseArray("[{\"id\": 5001, \"calpersonid\": 101,"
            + " \"abandonedstatus\": false}, {\"id\": 5002, \"calpersonid\": 102, \"abandonedstatus\": false}]"));
        Map<String, Object> out = Launcher.run(world.toJSONString());
        Map<String, Object> data = (Map<String, Object>) out.get("data");
        // 101's old detail is abandoned for its two new rows; 102 gets no new rows and keeps its old one.
        Map<Object, Integer> active = new java.util.TreeMap<>();
        for (Map<String, Object> d : (List<Map<String, Object>>) data.get("hsas_paydetail")) {
            if (!Boolean.TRUE.equals(d.get("abandonedstatus"))) {
                active.merge(d.get("calpersonid"), 1, Integer::sum);
            }
        }
        assertEquals("{101=2, 102=1}", active.toString());
    }
}
