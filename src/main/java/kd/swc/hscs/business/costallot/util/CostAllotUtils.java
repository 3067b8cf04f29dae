/*
 * Packs one batch of cost-allocation parameters into a map and publishes it through
 * BatchCostAllotPublisher. The map keys are the names a consumer reads back.
 */
package kd.swc.hscs.business.costallot.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hscs.business.mq.BatchCostAllotPublisher;

/**
 *
 * 成本分配-MQ消息工具类
 *
 */
public class CostAllotUtils {

    private static final Log logger = LogFactory.getLog(CostAllotUtils.class);

    /**
     * 发送mq消息
     */
    public static void sendBatchCostAllotMessage(Long calTaskId, Long costAllotDyId, Long hrOrgId, Long recordId, String strategy, DynamicObject costAdapterObj, List<Long> batchList, int total, List<Long> salaryFileList, String batchId) {

        Map<String, Object> mqMap = new HashMap<>(8);
        mqMap.put("calTaskId", calTaskId);
        mqMap.put("costAllotDyId", costAllotDyId);
        // hrOrgId is stored under the key "costHrOrgId", not under its parameter name.
        mqMap.put("costHrOrgId", hrOrgId);
        mqMap.put("recordId", recordId);
        mqMap.put("strategy", strategy);
        mqMap.put("costAdapterObj", costAdapterObj);
        mqMap.put("batchList", batchList);
        mqMap.put("total", total);
        mqMap.put("salaryFileList", salaryFileList);
        mqMap.put("batchId", batchId);

        BatchCostAllotPublisher.publishBatchCostAllotMsg(mqMap);
    }

}
