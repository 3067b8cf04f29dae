/*
 * A Callable that adds one slice of salary files to a payroll task for an API caller and returns
 * the ids of the task's calculation persons for those files. It installs the supplied request
 * context and saves in a new transaction that is rolled back on any error. It then counts down the
 * shared latch before querying the resulting ids. The caller creates the latch and one instance
 * per slice.
 */
package kd.swc.hscs.business.schedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hscs.business.addperson.service.CalAddPersonService;

public class AddCalPersonForApiTask implements Callable<List<Long>> {

    private static final Log log = LogFactory.getLog(AddCalPersonForApiTask.class);
    /**
     * Shared with sibling tasks; it is counted down exactly once per call, whether or not the save
     * succeeds.
     */
    private CountDownLatch countDownLatch;
    private Long calTaskId;
    private List<Long> fileIdList;
    private RequestContext requestContext;
    /**
     * Replaced by the query result in call; the initial empty list is only seen before call
     * finishes.
     */
    private List<Long> calPersonIdList = new ArrayList<>(10);

    public AddCalPersonForApiTask(CountDownLatch countDownLatch,Long calTaskId,List<Long> fileIdList,RequestContext requestContext){
        this.countDownLatch = countDownLatch;
        this.calTaskId = calTaskId;
        this.fileIdList = fileIdList;
        this.requestContext = requestContext;
    }
    @Override
    public List<Long> call() throws Exception {
        // Done before anything else, so the queries and the transaction below run under the
        // caller's context.
        RequestContext.copyAndSet(this.requestContext);
        log.info("begin add calperson for api ");
        TXHandle txHandle = TX.requiresNew();
        try {
            // 核算任务的属性
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
            DynamicObject task = helper.queryOne(getTaskSelectProp(), calTaskId);
            // Uses an empty on-hold map and a payslip flag of true; the service result is
            // discarded, and the caller learns the outcome only from the id query below.
            CalAddPersonService service = new CalAddPersonService(task, fileIdList, new HashMap<>(), true);
            service.batchAddCalPerson();
        } catch (Exception e) {
            log.error("api添加核算人员报错：", e);
            // Errors are logged and swallowed, so call still goes on to return ids.
            txHandle.markRollback();
        } finally {
            txHandle.close();
            // Counted down before the id query, so a thread waiting on the latch may resume while
            // that query is still running.
            countDownLatch.countDown();
        }
        // Runs after the transaction is closed; after a rollback it returns only persons that
        // already existed for these files, possibly none.
        calPersonIdList = getCalPersonIdsByTaskAndSalaryFile(calTaskId,fileIdList);
        log.info("finish add calperson for api ");
        return calPersonIdList;
    }

    private String getTaskSelectProp(){
        return "id,"
                + "startdate,"
                + "enddate,"
                + "calrulev.id,"
                + "calrulev.opentaxcal,"
                + "payrolldate,"
                + "period,"
                + "period.id,"
                + "period.name,"
                + "paydate,"
                + "exratedate,"
                + "calfrequency.id,"
                + "calcount,"
                + "payrollgroup.id,"
                + "payrollgroupv.id,"
                + "payrollgroupv.islssuepayslip,"
                + "ishandleproration,"
                + "payrollscene.id,"
                + "taxstartdate,"
                + "taxenddate";
    }
    public List<Long> getCalPersonIdsByTaskAndSalaryFile(Long taskId,List<Long> salaryFileIdList){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        // The passed ids are matched against salaryfilev.id of the task's calculation persons.
        QFilter filter = new QFilter("caltask","=",taskId);
        filter.and("salaryfilev.id","in",salaryFileIdList);
        DynamicObjectCollection datas = helper.queryOriginalCollection("id", new QFilter[] { filter });
        // Returns one id per matching row, in query order.
        return datas.stream().map(o-> o.getLong("id")).collect(Collectors.toList());
    }

}
