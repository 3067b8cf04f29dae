/*
 * Runs one attendance-integration batch: for each summary log of the batch log it builds the
 * business-data handler, loads the summary's file logs and rows, initialises the handler (off
 * when the integration parameter or the scheme does not allow it), checks the rows and saves the
 * business data and logs in one transaction. Each summary log and then the batch log end
 * complete, with a failed result when the handler could not start, the run broke or a file failed.
 */
package kd.swc.hscs.business.attintegrate;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.IntegrationProcessStateEnum;
import kd.swc.hsbp.common.enums.ProcessResultEnum;
import kd.swc.hsbp.common.enums.WriteBackStateEnum;
import kd.swc.hscs.business.attintegrate.handler.AbstractIntegrateHandler;
import kd.swc.hscs.business.attintegrate.handler.AttBizDataIntegrateHandler;

public class AttIntegrateService {

    private static final Log LOGGER = LogFactory.getLog(AttIntegrateService.class);

    /**
     * Identifies the batch log to read and to finish; each summary log under it is found through
     * the attintegbatchlog field.
     */
    private final Long batchLogId;

    /**
     * Passed to every handler as its operator and written as the modifier of each summary log and
     * of the batch log.
     */
    private final Long creatorId;

    public AttIntegrateService(Long batchLogId, Long creatorId) {
        this.batchLogId = batchLogId;
        this.creatorId = creatorId;
    }

    /**
     * Returns without writing anything when the batch log is missing. Summary logs are handled in
     * id order, and each one is saved right after its own result, so a later summary that fails
     * does not undo an earlier one. With no summary logs, the batch still ends successful with a
     * null reason.
     */
    public void integrate() {
        SWCDataServiceHelper batchLogService = new SWCDataServiceHelper("hsas_attintegbatchlog");
        DynamicObject batchLog = batchLogService.queryOne(batchLogId);
        if (batchLog == null) {
            LOGGER.warn("AttIntegrateService.integrate batch log not found, batchLogId = {}", batchLogId);
            return;
        }
        SWCDataServiceHelper summaryLogService = new SWCDataServiceHelper("hsas_attintegsumlog");
        // Only id and attdatatype are read here, so the full summary log is reloaded below before
        // the handler fills its counts and dates.
        DynamicObject[] summaryLogs = summaryLogService.query("id,attdatatype",
            new QFilter[] {new QFilter("attintegbatchlog", "=", batchLogId)}, "id");
        boolean batchPassed = true;
        String batchFailReason = null;
        for (DynamicObject summaryLogHead : summaryLogs) {
            DynamicObject summaryLog = summaryLogService.queryOne(summaryLogHead.getLong("id"));
            // Starts false, so a handler that does not start, or a run that throws, leaves the
            // summary failed.
            boolean passed = false;
            String failReason = null;
            try {
                AttBizDataIntegrateHandler handler = new AttBizDataIntegrateHandler(summaryLog, batchLog, creatorId);
                if (handler.init()) {
                    handler.loadSourceData();
                    handler.handleData();
                    // False when any file failed its checks, and then failReason stays null: the
                    // summary fails without a reason text.
                    passed = saveResult(handler);
                } else {
                    failReason = ResManager.loadKDString(
                        "考勤数据集成未启用，或集成方案不是方案一，或未设置集成方案。",
                        "AttIntegrateService_0", "swc-hscs-business", new Object[0]);
                }
            } catch (RuntimeException e) {
                LOGGER.error("AttIntegrateService.integrate failed, summaryLogId = " + summaryLog.getLong("id"), e);
                // Exceptions without a message fall back to toString, which gives the class name,
                // so the log never stores an empty reason for a thrown error.
                failReason = e.getMessage() == null ? e.toString() : e.getMessage();
            }
            finish(summaryLog, passed, failReason);
            summaryLogService.saveOne(summaryLog);
            batchPassed &= passed;
            // Keeps the first non-null reason. For example, summary reasons null, "A", "B" give
            // the batch "A".
            batchFailReason = batchFailReason == null ? failReason : batchFailReason;
        }
        finish(batchLog, batchPassed, batchFailReason);
        batchLogService.saveOne(batchLog);
    }

    private static boolean saveResult(AbstractIntegrateHandler handler) {
        // A new transaction makes the business data, the detail logs and the file logs commit or
        // roll back together, apart from the caller's transaction.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                return handler.saveResult();
            } catch (RuntimeException e) {
                // Only a thrown error rolls back. A false result still commits the data of the
                // passing files and all logs. The rethrow lets integrate record the message.
                tx.markRollback();
                throw e;
            }
        }
    }

    private void finish(DynamicObject log, boolean passed, String failReason) {
        // Every log ends in the complete state with an incomplete write-back, whether it passed or
        // failed.
        log.set("processstate", IntegrationProcessStateEnum.COMPLETE.getCode());
        log.set("writebackstate", WriteBackStateEnum.INCOMPLETE.getCode());
        log.set("processresult", passed ? ProcessResultEnum.SUCCESS.getCode() : ProcessResultEnum.FAILURE.getCode());
        log.set("failreason", failReason);
        log.set("modifier", creatorId);
        log.set("modifytime", new Date());
    }
}
