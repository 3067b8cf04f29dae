/*
 * Consumes batch salary calculation messages. consumenMessage reads the ids and flags and sets
 * absent optional flags to false. It turns removedCoverItemIds into a Long set, then narrows
 * calPersonIdList to the hsas_calperson rows that match the calculation type. A CalService is
 * built, configured through its setters and run via cal only when at least one id is left. The
 * wait before consumption is logged as receive time minus the publisher's mqSendTime.
 */
package kd.swc.hscs.business.mq;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.message.HRMessageConsumer;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hscs.business.cal.service.CalService;
import kd.swc.hscs.business.cal.utils.CalUtils;

public class BatchCalConsumer extends HRMessageConsumer {

    private static final Log log = LogFactory.getLog(BatchCalConsumer.class);

    /**
     * 消费消息入参：
     * "calTaskId" 核算任务ID,String
     * "calRecordId" 核算记录ID,String
     * "calBatchId" 核算批次ID,String
     * "calType" 核算类型,String
     * "resultcheck" 是否结果计算校验,boolean
     * "isCalRuleVersionChange" 规则版本是否变更,boolean
     * "resetProration" 是否重置比例计薪,boolean
     * "reloadUsedProration" 是否重新加载比例计薪,boolean
     * "calPersonIdList" 核算名单ID集合,List<Long>
     * "mqSendTime" 消息发布时间,Long
     */
    @Override
    public void consumeMessage(final Object obj, final String messageId, final boolean resend, final MessageAcker pMessageAcker) {
        log.info("BatchCalConsumer.onMessage start,messageId = {},resend = {}", messageId, resend);
        this.consumenMessage((Map<String, Object>) obj);
        log.info("BatchCalConsumer.onMessage end,messageId = {}", messageId);
    }

    private void consumenMessage(final Map<String, Object> params) {
        String calTaskId = (String) params.get("calTaskId");
        String recordId = (String) params.get("calRecordId");
        String calBatchId = (String) params.get("calBatchId");
        String calType = (String) params.get("calType");
        // Unboxing into a primitive means a missing "resultcheck" entry throws
        // NullPointerException before any work is done.
        boolean resultCheck = (boolean) params.get("resultcheck");
        Boolean resetProration = (Boolean) params.get("resetProration");
        Boolean isCalRuleVersionChange = (Boolean) params.get("isCalRuleVersionChange");
        Boolean reloadUsedProration = (Boolean) params.get("reloadUsedProration");
        List<Long> calPersonIdList = (List<Long>) params.get("calPersonIdList");
        Long mqSendTime = (Long) params.get("mqSendTime");
        Long mqReceiveTime = System.currentTimeMillis();
        // mqSendTime must be present, since unboxing a null Long here throws NullPointerException.
        // For example, a message sent at 1000 ms and received at 1350 ms logs a wait of 350.
        Long mqWaitConsumeTime = mqReceiveTime - mqSendTime;
        if (resetProration == null) {
            resetProration = false;
        }
        if (isCalRuleVersionChange == null) {
            isCalRuleVersionChange = false;
        }
        if (reloadUsedProration == null) {
            reloadUsedProration = false;
        }

        // The removed cover item ids may come as any Collection. A missing entry or a value of any
        // other type leaves the collection null.
        Object rawRemovedObj = params.get("removedCoverItemIds");
        Collection<?> rawRemovedCollection = null;
        if (rawRemovedObj instanceof Collection) {
            rawRemovedCollection = (Collection<?>) rawRemovedObj;
        }

        // The set stays null when the entry is missing, is not a Collection, or is empty, and that
        // null is passed to setRemovedCoverItemIds. If every element is invalid, an empty set is
        // passed instead.
        Set<Long> removedCoverItemIds = null;
        if (rawRemovedCollection != null && !rawRemovedCollection.isEmpty()) {
            removedCoverItemIds = new HashSet<>();
            for (Object item : rawRemovedCollection) {
                try {
                    if (item instanceof Long) {
                        removedCoverItemIds.add((Long) item);
                    } else if (item != null) {
                        // Accepts ids serialised as other types by parsing their text, so Integer
                        // 42 and the string "42" both become 42L. A non-numeric element is logged
                        // and skipped, and the rest of the message is still processed.
                        removedCoverItemIds.add(Long.valueOf(item.toString()));
                    }
                } catch (NumberFormatException e) {
                    log.warn("Invalid item ID in removedCoverItemIds: {}", item, e);
                }
            }
        }

        log.info("BatchCalConsumer.consumenMessage begin,record = {},calBatchId = {},mqWaitConsumeTime = {},calType = {}",
                recordId, calBatchId, mqWaitConsumeTime, calType);
        List<Long> canCalIdList = filterCalPersonData(calPersonIdList, calType);

        // calPersonIdList must not be null, since it feeds the IN filter and its size is read
        // here.
        log.info("calBatchId={},total size is {},can deal data size is {}", calBatchId, calPersonIdList.size(), canCalIdList.size());
        if (SWCListUtils.isEmpty(canCalIdList)) {
            log.info("canCalIdList is emptry,calBatchId = {}", calBatchId);
            return;
        }

        CalService calService = new CalService(calTaskId, recordId, calBatchId, false, new HashMap<>(16));
        calService.setResetProration(resetProration);
        calService.setIsCalRuleVersionChange(isCalRuleVersionChange);
        calService.setReloadUsedProration(reloadUsedProration);
        calService.setRemovedCoverItemIds(removedCoverItemIds);
        calService.cal(canCalIdList, calType, resultCheck, true, false);
        log.info("BatchCalConsumer.consumenMessage end,record = {},calBatchId = {},calType = {}", recordId, calBatchId, calType);
    }

    /**
     * Queries hsas_calperson for ids in calPersonIdList that also satisfy
     * CalUtils.getFilterByCalType, and returns only the matching ids. Ids that do not exist or do
     * not match the filter are dropped: with 5 requested ids of which 3 match, the result holds 3.
     */
    private List<Long> filterCalPersonData(List<Long> calPersonIdList, String calType) {
        //按核算类型过滤出可计算的核算名单
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        String fields = "id";
        QFilter filter = new QFilter("id", "in", calPersonIdList);
        filter.and(CalUtils.getFilterByCalType(calType));
        DynamicObjectCollection dataList = helper.queryOriginalCollection(fields, new QFilter[]{filter});
        return dataList.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
    }
}
