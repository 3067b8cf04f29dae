/*
 * Consumes cost setup batch messages. The payload gives a sublist of salary file ids under
 * "costbatchlist" and a shared SetUpCommonInfo. Together these build a GenerateCostSetUpService,
 * whose calCostSetup call does the work.
 */
package kd.swc.hscs.business.mq;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.hr.hbp.business.service.message.HRMessageConsumer;
import kd.swc.hscs.business.cost.service.GenerateCostSetUpService;
import kd.swc.hscs.business.cost.vo.SetUpCommonInfo;

public class BatchCostSetUpConsumer extends HRMessageConsumer {

    private static final Log log = LogFactory.getLog(BatchCostSetUpConsumer.class);

    @Override
    public void consumeMessage(final Object obj, final String messageId, final boolean resend, final MessageAcker pMessageAcker) {
        this.consumerMessage((Map<String, Object>) obj);
    }

    private void consumerMessage(final Map<String, Object> params) {
        //批次数据
        log.info("BatchCostSetUpConsumer begin");
        List<Long> salaryfileIdSubList = (List<Long>) params.get("costbatchlist");
        // The common info must arrive as a SetUpCommonInfo object in the map, not as a plain map;
        // a null is passed on unchecked. The log line below is only reached once this cast
        // succeeds.
        SetUpCommonInfo setUpCommonInfo = (SetUpCommonInfo) params.get("setupcommoninfo");
        log.info("BatchCostSetUpConsumer get setUpCommonInfo finish");
        GenerateCostSetUpService generateCostSetUpService = new GenerateCostSetUpService(setUpCommonInfo, salaryfileIdSubList);
        generateCostSetUpService.calCostSetup();
        log.info("BatchCostSetUpConsumer end");
    }

}
