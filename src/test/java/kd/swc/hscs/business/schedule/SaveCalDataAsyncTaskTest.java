/*
 * Checks that SaveCalDataAsyncTask.execute, given SaveCalWorld's save message as its second
 * argument, saves the batch from the result cache as SaveCalWorld.assertBatchSaved expects.
 */
package kd.swc.hscs.business.schedule;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.swc.hscs.business.cal.result.SaveCalWorld;

/** The job twin of the save consumer, given the same message as its parameters. */
class SaveCalDataAsyncTaskTest {

    @Test
    void savesTheBatchFromTheResultCache() throws Exception {
        JSONObject world = SaveCalWorld.example();
        JSONObject params = SaveCalWorld.message(world);
        JSONObject call = new JSONObject();
        call.put("class", SaveCalDataAsyncTask.class.getName());
        call.put("method", "execute");
        // Arrays.asList is used because List.of rejects the null first argument.
        call.put("args", new JSONArray(java.util.Arrays.asList(null, params)));
        world.put("call", call);
        SaveCalWorld.assertBatchSaved(SaveCalWorld.run(world));
    }
}
