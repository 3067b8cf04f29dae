package kd.swc.hscs.business.mq;

import org.junit.jupiter.api.Test;

import kd.swc.hscs.business.cal.result.SaveCalWorld;

/** Saving a calculated batch delivered on hscs_savecaldata_queue, run from the start. */
class DataSaveConsumerTest {

    @Test
    void savesTheBatchFromTheResultCache() throws Exception {
        SaveCalWorld.assertBatchSaved(SaveCalWorld.run(SaveCalWorld.example()));
    }
}
