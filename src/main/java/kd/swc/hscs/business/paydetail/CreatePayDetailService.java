/*
 * Creates the pay details of calculated persons: splits them into chunks, runs one
 * CreatePayDetailThread per chunk on a pool, waits for all and adds up their results. Progress and
 * errors are cached by the threads under the batch and task ids.
 */
package kd.swc.hscs.business.paydetail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import com.google.common.collect.Lists;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.enums.CreatePayDetailType;
import kd.swc.hsbp.common.vo.PayDetailResult;
import kd.swc.hscs.business.paydetail.thread.CreatePayDetailThread;

public class CreatePayDetailService {

    private static final Log logger = LogFactory.getLog(CreatePayDetailService.class);

    /**
     * Persons per thread.
     */
    private static final int BATCH_SIZE = 500;

    /**
     * entityName is the entity the request comes from; only "hsas_calperson" keeps the cached
     * messages whole.
     */
    public PayDetailResult createPayDetail(List<Long> calPersonIds, CreatePayDetailType type, Long calTaskId,
                                           String batchId, String entityName) {
        PayDetailResult result = new PayDetailResult(0, 0, new ArrayList<>(10));
        if (calPersonIds == null || calPersonIds.isEmpty()) {
            return result;
        }
        List<List<Long>> chunks = Lists.partition(calPersonIds, BATCH_SIZE);
        CountDownLatch latch = new CountDownLatch(chunks.size());
        List<Future<PayDetailResult>> futures = new ArrayList<>(chunks.size());
        for (List<Long> chunk : chunks) {
            futures.add(SWCThreadPoolFactory.getCommonAsyncThreadpool().submit(new CreatePayDetailThread(
                    RequestContext.get(), latch, type, new ArrayList<>(chunk), calTaskId, batchId, entityName)));
        }
        try {
            latch.await();
            for (Future<PayDetailResult> future : futures) {
                PayDetailResult one = future.get();
                result.setSuccessNum(result.getSuccessNum() + one.getSuccessNum());
                result.setFailNum(result.getFailNum() + one.getFailNum());
                result.getErrorMsgs().addAll(one.getErrorMsgs());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new KDBizException(e.getMessage());
        } catch (ExecutionException e) {
            logger.error("createPayDetail error", e);
            throw new KDBizException(e.getMessage());
        }
        logger.info("createPayDetail end, success:{}, fail:{}", result.getSuccessNum(), result.getFailNum());
        return result;
    }
}
