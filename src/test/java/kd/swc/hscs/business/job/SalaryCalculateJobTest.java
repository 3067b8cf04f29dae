/*
 * Runs a salary calculation batch through its job entry point instead of a message, and checks it
 * with the same SalaryCalWorld assertions the message path uses.
 */
package kd.swc.hscs.business.job;

import static kd.swc.hscs.business.cal.SalaryCalWorld.run;
import static kd.swc.hscs.business.cal.SalaryCalWorld.world;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.swc.hscs.business.cal.SalaryCalWorld;

/** A calculation batch as a serverless job: the same results as by message. */
class SalaryCalculateJobTest {
    @Test
    void calculatesTheBatchOfTheJobArgument() throws Exception {
        JSONObject world = world();
        // The call names the job class and its execute method, with no constructor arguments. The
        // second argument carries the task, record and batch ids as strings, plus the three person
        // ids to calculate.
        world.put("call", JSON.parseObject("{'class': 'kd.swc.hscs.business.job.SalaryCalculateJob', 'method': 'execute', 'new': [],"
            + " 'args': ['job-1', {'calTaskId': '9001', 'calRecordId': '8001', 'calBatchId': '7001', 'calType': 'cal',"
            + " 'resultcheck': false, 'calPersonIdList': [4100000101, 4100000102, 4100000103]}]}"));
        SalaryCalWorld.assertCalculated(run(world));
    }
}
