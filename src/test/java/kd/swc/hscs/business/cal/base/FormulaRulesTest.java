/*
 * Tests the rules a formula engine applies during a calculation. Each test starts with a cleared
 * store that holds one rounding record, id 7 with mode DOWN, and a fresh engine. The engine knows
 * two salary items of scale 2: SL_A uses rounding id 0 and SL_B uses rounding id 7. K1 and K2
 * split March into two sections. Other tests build the engine through FormulaAnalysis, or fill its
 * accumulator and data-grade maps before calling its methods.
 */
package kd.swc.hscs.business.cal.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.DataStore;
import kd.bos.exception.KDBizException;
import kd.swc.hscs.business.cal.generateclass.FormulaAnalysis;
import kd.swc.hscs.business.cal.helper.CalOperationHelper;
import kd.swc.hscs.business.cal.utils.FormulaParseUtils;
import kd.swc.hscs.common.vo.FormulaVO;
import kd.swc.hscs.common.vo.ItemInfo;
import kd.swc.hscs.common.vo.SalaryItemVO;
import kd.swc.hscs.common.vo.acc.AccDetailsVO;
import kd.swc.hscs.common.vo.acc.AccInfo;
import kd.swc.hscs.common.vo.acc.AccMemberInfo;

/** The rules a calculation rests on: formula classes, rounding, proration, accumulators and data grades. */
class FormulaRulesTest {
    /**
     * Section keys take the form start@end and are the keys of the section and proportion maps.
     */
    private static final String K1 = "2024-03-01@2024-03-15";
    private static final String K2 = "2024-03-16@2024-03-31";

    private FormulaParse engine;

    @BeforeEach
    void engine() {
        // Clearing drops the data grade saved by another test, so getDataGradeMap sees only this
        // test's rows.
        DataStore.clear();
        DataStore.save("hsbs_dataround", List.of(DataStore.fromJson("hsbs_dataround", Map.of("id", 7L, "roundingmode", "DOWN"))));
        engine = new FormulaParse();
        engine.setAccMemberMap(null);
        // No stored rounding record matches SL_A, and 500.005 becomes 500.01 for it. SL_B uses
        // record 7 (DOWN), so 500.009 becomes 500.00.
        engine.setUniqueCodeMap(Map.of("SL_A", item("SL_A", 0L), "SL_B", item("SL_B", 7L)));
    }

    private static SalaryItemVO item(String code, long roundId) {
        SalaryItemVO item = new SalaryItemVO();
        item.setUniqueCode(code);
        item.setName(code);
        item.setScale(2);
        item.setDataroundId(roundId);
        return item;
    }

    private static FormulaVO formula(String name, String code) {
        FormulaVO formula = new FormulaVO();
        formula.setName(name);
        formula.setExecuteCode(code);
        return formula;
    }

    private static BigDecimal dec(String value) {
        return new BigDecimal(value);
    }

    @Test
    void formulaClassesAreGeneratedAgainPerCalculationAndBadCodeNamesItsFormula() throws Exception {
        // Both formulas store their result under the same name "A". Getting 5 for plus and 6 for
        // multiply shows that each call compiles its own class instead of reusing the first one.
        for (String op : new String[] {"plus", "multiply"}) {
            FormulaParse impl = FormulaAnalysis.getFormulaExcuteInstance(List.of(formula("F",
                "getResultMap().put(\"A\", " + op + "(new java.math.BigDecimal(\"2\"), new java.math.BigDecimal(\"3\")));")), null);
            impl.calculate();
            assertEquals(dec(op.equals("plus") ? "5" : "6"), impl.getResultMap().get("A"));
            assertEquals("F", impl.getFormulaName());
        }
        // A formula that does not compile raises a KDBizException whose message starts with the
        // formula's name.
        KDBizException bad = assertThrows(KDBizException.class,
            () -> FormulaAnalysis.getFormulaExcuteInstance(List.of(formula("Broken", "addResultValue(\"A\", ;")), null));
        assertTrue(bad.getMessage().startsWith("计算公式“Broken”生成失败："), bad.getMessage());
        // The second argument maps function names to source code. A function that does not compile
        // is reported by its own name.
        bad = assertThrows(KDBizException.class, () -> FormulaAnalysis.getFormulaExcuteInstance(new ArrayList<>(),
            Map.of("half", "public java.math.BigDecimal half( {")));
        assertTrue(bad.getMessage().startsWith("函数“half”生成失败："), bad.getMessage());
    }

    @Test
    void resultsTakeTheItemScaleAndRoundingWhileDivisionKeepsAHundredPlaces() throws Exception {
        engine.addResultValue("SL_A", dec("500.005"), K1);
        engine.addResultValue("SL_B", dec("500.009"), K1);
        assertEquals(dec("500.01"), engine.getResultMap().get("SL_A"));
        assertEquals(dec("500.00"), engine.getResultMap().get("SL_B"));
        // The first result of an item wins.
        engine.addResultValue("SL_A", dec("1"), K1);
        assertEquals(dec("500.01"), engine.getResultMap().get("SL_A"));

        // Division keeps scale 100. Cutting -10/3 to two places with DOWN gives -3.33.
        BigDecimal third = engine.divide(dec("-10"), dec("3"));
        assertEquals(100, third.scale());
        assertEquals("-3.33", third.setScale(2, BigDecimal.ROUND_DOWN).toPlainString());
        engine.setFormulaName("Day rate");
        // A null divisor is treated like zero and raises the divide-by-zero error.
        Exception zero = assertThrows(Exception.class, () -> engine.divide(dec("1"), null));
        assertTrue(zero.getMessage().contains("除数为0"), zero.getMessage());

        ItemInfo sp = new ItemInfo();
        sp.setName("Rate");
        // Type 1010 with scale 1 rounds "2.25" to 2.3.
        sp.setDataTypeId(1010L);
        sp.setScale(1);
        ItemInfo text = new ItemInfo();
        text.setName("Note");
        // Type 1030 with data length 3 accepts "abc" and rejects the four-character "abcd".
        text.setDataTypeId(1030L);
        text.setDataLength(3);
        Map<String, ItemInfo> infos = Map.of("SP_RATE", sp, "SP_NOTE", text);
        assertEquals(dec("2.3"), FormulaParseUtils.dealSpItemValue("SP_RATE", "2.25", infos));
        assertEquals("abc", FormulaParseUtils.dealSpItemValue("SP_NOTE", "abc", infos));
        assertThrows(KDBizException.class, () -> FormulaParseUtils.dealSpItemValue("SP_NOTE", "abcd", infos));
    }

    @Test
    void sectionedItemsAreProratedPerSectionThenSummedAndRounded() {
        engine.setSection(true);
        engine.setItemSectionMap(Map.of("SL_A", List.of(K1, K2)));
        engine.setProportionMap(Map.of("SL_A", Map.of(K1, dec("0.5"), K2, dec("0.4839"))));
        engine.addResultValue("SL_A", dec("3000"), K1);
        engine.addResultValue("SL_A", dec("3100"), K2);
        // This second value for K1 is ignored because K1 already holds a result.
        engine.addResultValue("SL_A", dec("9999"), K1);
        // K1 stores 3000 times 0.5, which is 1500.0. The overall result stays empty until the
        // sections are summed.
        assertEquals(dec("1500.0"), engine.getItemSectionResultMap().get("SL_A").get(K1));
        assertNull(engine.getResultMap().get("SL_A"));
        // Summing adds 1500.0 and 3100 × 0.4839 = 1500.09, giving 3000.09 at the item's scale.
        engine.sumItemResultValue("SL_A");
        assertEquals(dec("3000.09"), engine.getResultMap().get("SL_A"));
    }

    @Test
    void accumulatorMembersCountOncePerCalculationWithTheirPercentAndSign() {
        // Type "1" with operator "1" adds SL_A at 50 percent. Type "2" with operator "2" subtracts
        // business item BS_X at 100 percent.
        AccMemberInfo gross = member("1", 1001L, "SL_A", "1", "50");
        AccMemberInfo deduction = member("2", 2001L, "BS_X", "2", "100");
        engine.setAccMemberMap(Map.of("SL_A", List.of(gross), "BS_X", List.of(deduction)));
        AccInfo info = new AccInfo();
        info.setUpdateStrategy("1");
        AccDetailsVO acc = new AccDetailsVO();
        acc.setInitValue(dec("100"));
        acc.setAccInfo(info);
        engine.setAccDetailsMap(new HashMap<>(Map.of("ACC_GROSS", acc)));
        engine.setUsedBsItemMap(null);
        engine.setParams(Map.of("BS_X", dec("200")));
        engine.setCalBlock("0");

        // Each member is counted once even though it is added and read twice: 100 + 1000 × 50% −
        // 200 = 400. Counting twice would give 700.
        engine.addResultValue("SL_A", dec("1000"));
        engine.addResultValue("SL_A", dec("1000"));
        engine.getFieldValueAsBigDecimal("BS_X");
        engine.getFieldValueAsBigDecimal("BS_X");
        assertEquals(0, dec("400").compareTo(engine.getAccValueAsBigDecimal("ACC_GROSS")));
        // Evaluating the accumulator records each member's percent under that member's key.
        assertEquals("50", acc.getMemberPercentMap().get(gross.getMemberKey()));
        // With update strategy "2" the value read is the initial value of 100. An accumulator with
        // no details reads as zero.
        info.setUpdateStrategy("2");
        assertEquals(dec("100"), engine.getAccValueAsBigDecimal("ACC_GROSS"));
        assertEquals(BigDecimal.ZERO, engine.getAccValueAsBigDecimal("ACC_OTHER"));
    }

    /**
     * The salary and business item ids and codes are set to the same values, so one helper serves
     * both member types. Percent type "1" uses the fixed percent.
     */
    private static AccMemberInfo member(String type, long itemId, String code, String operator, String percent) {
        AccMemberInfo member = new AccMemberInfo();
        member.setUniqueCode("ACC_GROSS");
        member.setMemberType(type);
        member.setSalaryItemId(itemId);
        member.setBizItemId(itemId);
        member.setSlUniqueCode(code);
        member.setBsUniqueCode(code);
        member.setOperator(operator);
        member.setAccPercentType("1");
        member.setPercentFixVal(dec(percent));
        member.setUsed(true);
        return member;
    }

    @Test
    void dataGradesMatchExactlyOrByBandAndApplyTheirBeyondAndFailPolicies() {
        // The grade matches by band (matchmethod 2). Conditions from 0, 4500 and 8000 give 0.05,
        // 0.10 and 0.15, and the default result is 0.01.
        JSONObject grade = JSON.parseObject("{'id': 61, 'uniquecode': 'DG_RATE', 'name': 'Bonus rate', 'matchmethod': '2',"
            + " 'beyondpolicy': '1', 'failpolice': '2', 'conditionentryidentify': [{'id': 1, 'seq': 1, 'conditionid': 11,"
            + " 'conditionitemname': 'Base', 'conditionvaltype': {'number': '1020'}, 'conditioncurrency': {'id': 1, 'amtprecision': 2}}],"
            + " 'resultentryidentify': [{'id': 2, 'seq': 1, 'resultid': '21', 'resultitemname': 'Rate',"
            + " 'resultvaltype': {'id': 1010, 'number': '1010'}, 'resultdefaultval': '0.01'}], 'dataentry': ["
            + " {'id': 3, 'rownum': 1, 'seq': 1, 'fieldid': 'condition-amount-11', 'value': '0'},"
            + " {'id': 4, 'rownum': 1, 'seq': 2, 'fieldid': 'result-decimal-21', 'value': '0.05'},"
            + " {'id': 5, 'rownum': 2, 'seq': 1, 'fieldid': 'condition-amount-11', 'value': '4500'},"
            + " {'id': 6, 'rownum': 2, 'seq': 2, 'fieldid': 'result-decimal-21', 'value': '0.10'},"
            + " {'id': 7, 'rownum': 3, 'seq': 1, 'fieldid': 'condition-amount-11', 'value': '8000'},"
            + " {'id': 8, 'rownum': 3, 'seq': 2, 'fieldid': 'result-decimal-21', 'value': '0.15'}]}");
        DataStore.save("hsas_datagrade", List.of(DataStore.fromJson("hsas_datagrade", grade.getInnerMap())));
        Map<String, Object> dmMap = CalOperationHelper.getDataGradeMap(List.of(61L));
        Map<String, Object> gradeData = (Map<String, Object>) dmMap.get("DG_RATE");
        engine.setDmMap(dmMap);

        // 4000 falls in the 0 band. 4500 starts its own band, so lower bounds are inclusive. With
        // beyondpolicy 1, both 9000 above the bands and -1 below them take a band's rate.
        assertEquals("0.05 0.10 0.15 0.05", rates("4000", "4500", "9000", "-1"));
        gradeData.put("beyondpolicy", "2");
        // With beyondpolicy 2, the value -1 outside the bands falls back to the default 0.01 under
        // failpolice 2.
        assertEquals("0.01", rates("-1"));
        gradeData.put("matchmethod", "1");
        // Exact matching compares numbers, so 4500.00 finds the 4500 row. 4600 and null find
        // nothing and get the default.
        assertEquals("0.10 0.01 0.01", rates("4500.00", "4600", null));
        gradeData.put("failpolice", "1");
        // With failpolice 1 a failed match throws, and the message names the grade.
        KDBizException stop = assertThrows(KDBizException.class, () -> rates("4600"));
        assertTrue(stop.getMessage().contains("数据分级“Bonus rate”匹配失败"), stop.getMessage());
        gradeData.put("failpolice", "3");
        // With failpolice 3 a failed match returns null.
        assertEquals("null", rates("4600"));
    }

    private String rates(String... bases) {
        List<String> rates = new ArrayList<>();
        for (String base : bases) {
            // "21" selects the result column by its resultid, and the array holds the condition
            // values in condition order.
            BigDecimal rate = engine.getDataGradeBigDecimalResult("DG_RATE", "21", new Object[] {base == null ? null : dec(base)});
            rates.add(String.valueOf(rate));
        }
        return String.join(" ", rates);
    }
}
