/*
 * Consumes payroll detail batch messages. It reads a calculation person id list, a payroll task
 * id, a batch id and a CreatePayDetailType. A new CreatePayDetailService then creates the details
 * from them, with null passed as the last argument.
 */
package kd.swc.hscs.business.mq;

import java.util.List;
import java.util.Map;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.hr.hbp.business.service.message.HRMessageConsumer;
import kd.swc.hsbp.common.enums.CreatePayDetailType;
import kd.swc.hscs.business.paydetail.CreatePayDetailService;

public class BatchPayDetailConsumer extends HRMessageConsumer {

    private static final Log log = LogFactory.getLog(BatchPayDetailConsumer.class);

    @Override
    public void consumeMessage(final Object obj, final String messageId, final boolean resend, final MessageAcker pMessageAcker) {
        this.consumerMessage((Map<String, Object>) obj);
    }

    private void consumerMessage(final Map<String, Object> params) {
        //批次数据
        List<Long> calPersonIdList = (List<Long>) params.get("calPersonList");
        Long calTaskId = (Long) params.get("calPayRollTaskId");
        String batchId = (String) params.get("batchId");
        // The detail type must arrive as the enum object itself; a plain string name in the
        // payload fails this cast.
        CreatePayDetailType payDetailType = (CreatePayDetailType) params.get("createPayDetailType");
        CreatePayDetailService payDetailService = new CreatePayDetailService();
        try {
            payDetailService.createPayDetail(calPersonIdList, payDetailType, calTaskId, batchId, null);
        } catch (Exception ex) {
            log.error("createPayDetail error", ex);
            throw new KDBizException(ex, new ErrorCode("", ex.getMessage()), new Object[0]);
        }
    }

}
