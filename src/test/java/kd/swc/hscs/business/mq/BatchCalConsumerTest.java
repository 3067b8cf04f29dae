/*
 * Runs a salary calculation batch by message through SalaryCalWorld, which builds the example
 * world and runs it. The tests check variations of that world that must either give the standard
 * outcome verified by assertCalculated, or end in one stated failure. Each test takes a fresh
 * world, edits it in place and runs it; the outcome is read by person id for results, details and
 * states, or by entity for raw rows.
 */
package kd.swc.hscs.business.mq;

import static kd.swc.hscs.business.cal.SalaryCalWorld.details;
import static kd.swc.hscs.business.cal.SalaryCalWorld.personStates;
import static kd.swc.hscs.business.cal.SalaryCalWorld.results;
import static kd.swc.hscs.business.cal.SalaryCalWorld.rows;
import static kd.swc.hscs.business.cal.SalaryCalWorld.run;
import static kd.swc.hscs.business.cal.SalaryCalWorld.world;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.swc.hscs.business.cal.SalaryCalWorld;

/** A calculation batch by message, checked by the tax service and saved by the save consumer, with the example world. */
class BatchCalConsumerTest {
    @Test
    void calculatesTheFormulasAndFailsOnlyThePersonDividingByZero() throws Exception {
        SalaryCalWorld.assertCalculated(run(world()));
    }

    @Test
    void savesTheResultsWhenThePayrollSceneHasNoAfterCalculationScheme() throws Exception {
        JSONObject world = world();
        // Removing the payroll scene's after-calculation scheme must still give the standard saved
        // results.
        world.getJSONObject("data").getJSONArray("hsas_payrollscene").getJSONObject(0).remove("schemeaftercal");
        SalaryCalWorld.assertCalculated(run(world));
    }

    @Test
    void minimumOverOnlyEmptyValuesGivesNoValueInsteadOfStoppingTheBatch() throws Exception {
        JSONObject world = world();
        // Consume method "4" on the second business item and an empty value on the sixth
        // non-recurring row leave a minimum with only empty values. The batch must still give the
        // standard outcome instead of stopping.
        world.getJSONObject("data").getJSONArray("hsbs_bizitem").getJSONObject(1).put("consumemethod", "4");
        world.getJSONObject("data").getJSONArray("hsas_nonrecurbizdata").getJSONObject(5).put("datavalue", "");
        SalaryCalWorld.assertCalculated(run(world));
    }

    @Test
    void aFormulaNameWithQuotesIsCalculatedAlike() throws Exception {
        JSONObject world = world();
        // Quotes in a formula name must not change any result.
        world.getJSONObject("data").getJSONArray("hsas_formula").getJSONObject(1).put("name", "Bonus \"Q1\" formula");
        SalaryCalWorld.assertCalculated(run(world));
    }

    @Test
    void formulasUsingSalaryAdjustmentItemsStopWithTheLicenceMessage() throws Exception {
        JSONObject world = world();
        JSONObject formula = world.getJSONObject("data").getJSONArray("hsas_formula").getJSONObject(3);
        // Making the fourth formula depend on a salary adjustment item and its property stops the
        // whole batch. No person gets a result, and all three persons get the same stop detail.
        formula.put("dependonsditem", "SD_GRADE");
        formula.put("dependonadjproperty", "SD_GRADE_@_level");
        Map<String, Object> out = run(world);
        assertEquals("{}", results(out).toString());
        String stop = "2 2 公式解析 本次计算涉及的计算公式包含对定调薪项目、属性的使用，请先续费薪酬管理应用。";
        assertEquals(Map.of(4100000101L, stop, 4100000102L, stop, 4100000103L, stop), details(out));
    }

    @Test
    void personsRefusedByTheTaxServiceCheckAreLeftOutBeforeCalculating() throws Exception {
        JSONObject world = world();
        // Tax data for 4100000102 with data status "20" makes the tax check refuse that person
        // before calculating. Only 4100000101 has results, 102 gets the refusal detail, and its
        // state is "0".
        world.getJSONObject("data").put("sit_taxcaldata", JSON.parseArray("[{'id': 9801, 'srcdatakey': '4100000102', 'datastatus': '20'}]"));
        Map<String, Object> out = run(world);
        assertEquals(Set.of(4100000101L), results(out).keySet());
        assertEquals("2 4 null The tax data is in use by a declaration: 4100000102", details(out).get(4100000102L));
        assertEquals("0", personStates(out).get(4100000102L));
    }

    @Test
    void quarterAndHalfYearAccumulatorResultsCoverTheTaskStart() throws Exception {
        // The March task: a quarter counted from June starts on 1 March, a half year counted from
        // November on 1 November of the year before.
        for (String[] range : new String[][] {{"2", "6", "2024-03-01"}, {"5", "11", "2023-11-01"}}) {
            JSONObject world = world();
            world.getJSONObject("data").put("hsas_accumulator", JSON.parseArray("[{'id': 9501, 'name': 'Base pay total',"
                + " 'uniquecode': 'ACC_BASE', 'country': {'id': 1000001}, 'status': 'C', 'enable': '1', 'isorgcontrol': false,"
                + " 'periodtype': '" + range[0] + "', 'startmonth': '" + range[1] + "', 'startday': 1, 'bsedstrategy': '1',"
                + " 'accmemberentry': [{'id': 95011, 'membertype': '1', 'salaryitem': {'id': 1001},"
                + " 'accmemstartdate': '2024-01-01', 'operator': '+', 'accpercenttype': '1'}]}]"));
            // The world's sql entry creates an empty T_HSAS_ACCRESULT table for the run. All three
            // accumulator results must then start on the expected date.
            world.put("sql", List.of("CREATE TABLE T_HSAS_ACCRESULT (FGLOBALPERSONID BIGINT, FEMPLOYEEID BIGINT, FSALARYFILEID BIGINT,"
                + " FACCID BIGINT, FDIMENSIONONE VARCHAR(100), FDIMENSIONTWO VARCHAR(100), FDIMENSIONTHREE VARCHAR(100),"
                + " FDIMENSIONFOUR VARCHAR(100), FDIMENSIONFIVE VARCHAR(100), FREACCDIMENSION VARCHAR(100), FINSTANCENUM INT)"));
            Map<String, Object> out = run(world);
            assertEquals(List.of(range[2], range[2], range[2]), rows(out, "hsas_accresult").stream()
                .map(r -> r.get("startdate")).toList());
        }
    }
}
