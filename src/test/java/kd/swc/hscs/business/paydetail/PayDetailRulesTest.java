/*
 * The pay-detail validator and the pay-amount service are driven directly, with DynamicObjects
 * built from JSON strings through DataStore.fromJson. Before each test the store is reset to one
 * USD-to-CNY rate and one rounding rule. entry, setting and dto build a salary file's pay setting,
 * and pay runs an amount through the priority queue. pay then renders each payment as calc amount
 * and pay amount, so the tests compare plain strings.
 */
package kd.swc.hscs.business.paydetail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.common.enums.CreatePayDetailType;
import kd.swc.hscs.business.paydetail.entity.CreatePayDetailCommonDTO;
import kd.swc.hscs.business.paydetail.entity.CreatePayDetailDTO;
import kd.swc.hscs.business.paydetail.entity.PayAmountInfoDTO;
import kd.swc.hscs.business.paydetail.payamount.CalPayDetailPayAmountService;
import kd.swc.hscs.business.paydetail.validator.CalPayDetailValidatorService;

/** The checks and amount rules that pay details rest on. */
class PayDetailRulesTest {

    /**
     * The currency objects are pasted whole into entries and into the common DTO; CNY is the task
     * currency set in dto.
     */
    private static final String CNY = "{\"id\": 1, \"name\": \"CNY\", \"amtprecision\": 2}";
    private static final String USD = "{\"id\": 2, \"name\": \"USD\", \"amtprecision\": 2}";
    private static final String EUR = "{\"id\": 3, \"name\": \"EUR\", \"amtprecision\": 2}";

    @BeforeEach
    void store() {
        DataStore.clear();
        // This is the only rate in table 61: 7.2 from currency 2 (USD) to currency 1 (CNY). There
        // is none for EUR, which makes the CNY/EUR case fail.
        DataStore.save("bd_exchangerate", List.of(obj("{\"id\": 1, \"exratetable\": 61, \"srccurrency\": 2,"
            + " \"tgtcurrency\": 1, \"exrate\": 7.2, \"quotetype\": false, \"effectdate\": \"2024-01-01\"}")));
        // Rounding rule 5 rounds UP; pay picks it when called with dataRoundId 5.
        DataStore.save("hsbs_dataround", List.of(obj("{\"id\": 5, \"roundingmode\": \"UP\"}")));
    }

    @Test
    void eachValidatorRefusesWithItsMessageAndPassesOnOtherwise() {
        CalPayDetailValidatorService normal = new CalPayDetailValidatorService(CreatePayDetailType.NORMAL);
        // init runs before each validator is used.
        normal.init();
        // This is a proportion entry ("2") of 100 % for item 901; mark "1" ties it to that item.
        String entry901 = entry(1, "1", "2", null, 100, CNY);
        // The passing baseline is onhold "1", calstatus "12", paystatus "0" with a result and a
        // setting. Each case below changes one of these and expects exactly one message.
        assertEquals(List.of("编号为F5的档案：停缓发状态为“终止发放”，无法生成发放明细。"),
            normal.validator(dto("4", "12", "0", true, setting(entry901))));
        assertEquals(List.of("编号为F5的档案：核算状态不为“已审核”，无法生成发放明细。"),
            normal.validator(dto("1", "5", "0", true, setting(entry901))));
        assertEquals(List.of("编号为F5的档案：已生成发放明细，无法重复生成。"),
            normal.validator(dto("1", "17", "1", true, setting(entry901))));
        assertEquals(List.of("编号为F5的档案：无实发项目的核算结果，无法生成发放明细。"),
            normal.validator(dto("1", "12", "0", false, setting(entry901))));
        assertEquals(List.of("编号为F5的档案：无可用发放设置，请前往薪资档案进行设置。"),
            normal.validator(dto("1", "12", "0", true, null)));
        // Pay-out items 901 and 902: an entry for 901 alone leaves 902 uncovered; a catch-all entry covers it.
        assertEquals(List.of("编号为F5的档案：未对当前计算规则下的所有实发项目进行发放设置，请前往薪资档案进行设置。"),
            normal.validator(dto("1", "12", "0", true, setting(entry901), 902L)));
        // Mark "0" builds an entry with item id 0, which covers item 902 as well.
        assertTrue(normal.validator(dto("1", "12", "0", true,
            setting(entry901, entry(2, "0", "2", null, 100, CNY)), 902L)).isEmpty());
        // A resend skips the status check.
        CalPayDetailValidatorService resend = new CalPayDetailValidatorService(CreatePayDetailType.RESEND);
        resend.init();
        // With calstatus "5" and paystatus "1" as well, neither the audit check nor the
        // already-generated check refuses a resend.
        assertTrue(resend.validator(dto("1", "5", "1", true, setting(entry901))).isEmpty());
    }

    /**
     * Worked figures: 2234.57 − 1000 = 1234.57 and 60 % of that is 740.742. HALF_UP gives 740.74
     * with 493.83 left over; UP gives 740.75 with 493.82 left over.
     */
    @Test
    void fixedAmountsGoFirstAndTheEntryCompletingTheProportionTakesTheRemainder() {
        // Listed out of order: the fixed 1000 is paid first, then 60 % and 40 % of the 1234.57 left.
        assertEquals(List.of("1000.00/1000.00", "740.74/740.74", "493.83/493.83"), pay("2234.57", 0L,
            entry(2, "1", "2", null, 60, CNY), entry(3, "1", "2", null, 40, CNY), entry(9, "1", "1", 1000, null, CNY)));
        // The item's rounding (UP) decides the rounded share; the remainder still closes the sum.
        assertEquals(List.of("1000.00/1000.00", "740.75/740.75", "493.82/493.82"), pay("2234.57", 5L,
            entry(1, "1", "1", 1000, null, CNY), entry(2, "1", "2", null, 60, CNY), entry(3, "1", "2", null, 40, CNY)));
        // Catch-all halves of 10.01: the first share rounds (HALF_UP) to 5.01, the last takes the 5.00 left.
        assertEquals(List.of("5.01/5.01", "5.00/5.00"), pay("10.01", 0L,
            entry(1, "0", "2", null, 50, CNY), entry(2, "2", "2", null, 50, CNY)));
        // A fixed amount beyond the item pays only the item; a proportion short of 100 % leaves a rest.
        assertEquals(List.of("500.00/500.00"), pay("500.00", 0L,
            entry(1, "1", "1", 800, null, CNY), entry(2, "1", "2", null, 100, CNY)));
        // 30 % of 100.00 is 30.00, and the other 70.00 produces no payment.
        assertEquals(List.of("30.00/30.00"), pay("100.00", 0L, entry(1, "1", "2", null, 30, CNY)));
    }

    /**
     * 280 / 7.2 = 38.888… gives 38.89, and 1000 / 7.2 = 138.888… gives 138.89; each payment keeps
     * the CNY amount as its calc amount.
     */
    @Test
    void payCurrenciesAreConvertedAtTheTaskRateAndAMissingRateStopsThePerson() {
        // 100 USD fixed is 720 CNY at 7.2; the remaining 280 CNY is 38.89 USD.
        assertEquals(List.of("720.00/100.00", "280.00/38.89"), pay("1000.00", 0L,
            entry(1, "1", "1", 100, null, USD), entry(2, "1", "2", null, 100, USD)));
        // 200 USD would be 1440 CNY: only the 1000 CNY of the item is paid, as 138.89 USD.
        assertEquals(List.of("1000.00/138.89"), pay("1000.00", 0L, entry(1, "1", "1", 200, null, USD)));

        CalPayDetailPayAmountService service = new CalPayDetailPayAmountService();
        service.createPriorityQueue(dto(setting(entry(1, "1", "2", null, 50, CNY), entry(2, "1", "2", null, 50, EUR)),
            "1000.00", 0L));
        // A share whose currency has no rate empties the whole queue of the person, so the CNY
        // half is not paid either.
        assertTrue(service.payAmountFormQueue().isEmpty());
        CalPayDetailValidatorService validator = new CalPayDetailValidatorService(CreatePayDetailType.NORMAL);
        validator.init();
        // The service records the currency pair it could not convert, and validatorExchange turns
        // that pair into the message.
        assertEquals(List.of("币别“CNY”与币别“EUR”未维护汇率值，相关档案无法生成发放明细，请检查汇率数据。"),
            validator.validatorExchange(service.getCurrencyIdsMapCurrencyNames()));
    }

    /** "calAmount/payAmount" of each payment of item 901 with the given amount and entries. */
    private static List<String> pay(String amount, long dataRoundId, String... entries) {
        CalPayDetailPayAmountService service = new CalPayDetailPayAmountService();
        service.createPriorityQueue(dto(setting(entries), amount, dataRoundId));
        List<String> paid = new ArrayList<>();
        // The queue hands back the payments in priority order, so the listed order is part of each
        // expected result.
        for (PayAmountInfoDTO info : service.payAmountFormQueue()) {
            paid.add(info.getCalAmount().toPlainString() + "/" + info.getPayAmount().toPlainString());
        }
        return paid;
    }

    /**
     * The entry id is 7000 + seq. Way "1" takes the fixed payamount and way "2" the proportion
     * payrate; a null Number is written as a JSON null.
     */
    private static String entry(int seq, String mark, String way, Number amount, Number rate, String currency) {
        return "{\"id\": " + (7000 + seq) + ", \"seq\": " + seq + ", \"salaryitemmark\": \"" + mark
            + "\", \"salaryitem\": {\"id\": " + ("1".equals(mark) ? 901 : 0) + "}, \"paymentway\": \"" + way
            + "\", \"payamount\": " + amount + ", \"payrate\": " + rate + ", \"currency\": " + currency + "}";
    }

    private static DynamicObject setting(String... entries) {
        // The setting is id 70, with the entries as its entryentity rows in the order given.
        return obj("{\"id\": 70, \"entryentity\": [" + String.join(",", entries) + "]}");
    }

    private static CreatePayDetailDTO dto(String onHold, String calStatus, String payStatus, boolean hasResult,
        DynamicObject setting, Long... moreItems) {
        DynamicObject person = obj("{\"id\": 1, \"onholdstatus\": \"" + onHold + "\", \"calstatus\": \"" + calStatus
            + "\", \"paystatus\": \"" + payStatus + "\", \"salaryfilev\": {\"number\": \"F5\"}}");
        // The single result is 100.00 of item 901; without it the person has no pay-out result.
        List<DynamicObject> results = hasResult ? List.of(result("100.00")) : Collections.emptyList();
        CreatePayDetailDTO dto = new CreatePayDetailDTO(person, results, setting);
        // The map is copied into a HashMap so that moreItems can add pay-out items the setting
        // must cover; every item maps to rounding id 0.
        Map<Long, Long> items = new java.util.HashMap<>(Map.of(901L, 0L));
        for (Long item : moreItems) {
            items.put(item, 0L);
        }
        // The validator cases use an empty common object, since they never convert or round.
        dto.setCommonDTO(new CreatePayDetailCommonDTO(obj("{}"), items));
        return dto;
    }

    private static CreatePayDetailDTO dto(DynamicObject setting, String amount, long dataRoundId) {
        // The task's rate date, 2024-05-31, lies after the rate's effective date, 2024-01-01.
        DynamicObject person = obj("{\"id\": 1, \"salaryfile\": {\"id\": 5, \"number\": \"F5\"},"
            + " \"caltask\": {\"exratedate\": \"2024-05-31\"}}");
        CreatePayDetailDTO dto = new CreatePayDetailDTO(person, List.of(result(amount)), setting);
        dto.setCommonDTO(new CreatePayDetailCommonDTO(
            obj("{\"currency\": " + CNY + ", \"exratetable\": {\"id\": 61}}"), Map.of(901L, dataRoundId)));
        return dto;
    }

    private static DynamicObject result(String amount) {
        // The result row uses the flattened field names the service reads: proration index 0, item
        // 901 and the amount.
        return obj("{\"hsas_caltableentry.slprorationindex\": 0, \"hsas_caltableentry.salaryitem.id\": 901,"
            + " \"hsas_caltableentry.calamountvalue\": " + amount + "}");
    }

    private static DynamicObject obj(String json) {
        // Every object is built under the entity name "t".
        return DataStore.fromJson("t", JSON.parseObject(json));
    }
}
