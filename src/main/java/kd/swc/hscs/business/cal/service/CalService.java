/*
 * Runs one payroll calculation batch for a list of calculation-person ids: it screens out persons
 * that fail prechecks, prepares cached parameters and generated formula classes, then hands the
 * remaining persons to the calculation engine, either on the calling thread or split across a
 * thread pool. cal is the entry point, and the other methods are stages it calls in a fixed order.
 * Each stage that rejects persons records them through handleCheckErrorData, which, in its own new
 * transaction, marks their detail rows failed, restores their earlier status, removes mutex rows
 * and advances the batch progress. The taxCal, pullTax and directTaxCal types leave the flow early
 * for the tax push, pull or direct-connect services. The proration flags must be set through the
 * setters before cal runs, because cal copies them into the thread parameters and the reload
 * steps.
 */
package kd.swc.hscs.business.cal.service;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hscs.business.extpoint.ISalaryCalExtPlugin;
import kd.sdk.swc.hscs.common.events.BeforeSalaryCalCheckEventArgs;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calrequest.CalRequestHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalRequestStatusEnum;
import kd.swc.hsbp.common.enums.CalStatusEnum;
import kd.swc.hsbp.common.enums.CalTipsTypeEnum;
import kd.swc.hsbp.common.enums.FailureTypeEnum;
import kd.swc.hsbp.common.enums.TaxStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.addperson.service.ProrationGenerateService;
import kd.swc.hscs.business.cal.base.FormulaParse;
import kd.swc.hscs.business.cal.check.AccCheckService;
import kd.swc.hscs.business.cal.check.CalOrderCheckService;
import kd.swc.hscs.business.cal.check.TaxWithHoldCheckService;
import kd.swc.hscs.business.cal.fetchdata.FetchTrdTaxItemDataService;
import kd.swc.hscs.business.cal.generateclass.FormulaAnalysis;
import kd.swc.hscs.business.cal.result.FormulaCalRecord;
import kd.swc.hscs.business.cal.result.SalaryCalExtPlugin;
import kd.swc.hscs.business.cal.rollback.helper.RollBackCalFilterService;
import kd.swc.hscs.business.cal.tax.service.TaxDataPullService;
import kd.swc.hscs.business.cal.tax.service.TaxDataPushService;
import kd.swc.hscs.business.cal.utils.CalReportUtils;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.business.cal.utils.SalaryCalMutexUtils;
import kd.swc.hscs.business.thread.CalculateThreadTask;
import kd.swc.hscs.common.enums.OperationTypeEnum;
import kd.swc.hscs.common.vo.AccCalPercentVO;
import kd.swc.hscs.common.vo.BatchCalResultParamVO;
import kd.swc.hscs.common.vo.CalConvertVO;
import kd.swc.hscs.common.vo.CalOperationVO;
import kd.swc.hscs.common.vo.CalParamCacheInfo;
import kd.swc.hscs.common.vo.CalParamVO;
import kd.swc.hscs.common.vo.CalRecordVO;
import kd.swc.hscs.common.vo.CalTipMessage;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * One instance serves one record and batch; cal reads the proration flags, so the setters must be
 * called before it.
 */
public class CalService {

    private static final  Log log = LogFactory.getLog(CalService.class);
    /**
     * Compared with the task's country.id; the tax-info emptiness check runs only when they are
     * equal.
     */
    private static final Long COUNTRY_CN=1000001L;
    /**
     * The three ids are kept as strings and parsed at each use, so a non-numeric value fails with
     * NumberFormatException at the first parse.
     */
    private String calTaskId;

    private String recordId;

    private String calBatchId;

    /**
     * When true, and always for afterTaxCal, calculation and error saving run on the calling
     * thread and per-person results go into responseMap instead of a cached result plus a save
     * message.
     */
    private boolean isSyncCal = false;

    /**
     * When true, reloadProrationEvent regenerates proration events for cal, preTaxCal and
     * onlyPreTaxCal, and the rule-version-change tip is not added.
     */
    private boolean resetProration = false;

    // 计算子分类配置项发生变化
    private boolean reloadUsedProration = false;

    // 薪资期间内，计算规则发生版本变更
    private boolean isCalRuleVersionChange = false;

    // 计算子分类删除的项目
    private Set<Long> removedCoverItemIds;

    /**
     * Keyed by calculation person id. The map is stored as given, not copied, so the caller reads
     * the per-person results that getUpdateCalDetails, CalculationService and FormulaCalRecord
     * write into it.
     */
    private Map<Long,Map<String,Object>> responseMap;

    public CalService(String calTaskId,String recordId,String calBatchId,boolean isSyncCal,Map<Long,Map<String,Object>> responseMap){
        this.calTaskId = calTaskId;
        this.recordId = recordId;
        this.calBatchId = calBatchId;
        this.isSyncCal = isSyncCal;
        this.responseMap = responseMap;
    }

    /**
     * isNeedCheckOrder turns on the mutex, accumulator, tax and extension checks, and retro runs
     * skip them. Every early exit logs an operation whose failure count is the starting size minus
     * the persons still calculated.
     */
    public void cal(List<Long> calPersonIdList,String calType,boolean resultCheck,boolean isNeedCheckOrder,boolean isRetroCal){
        log.info("begin cal,recordId = {},calBatchId = {},calType = {}, resultCheck:{}",recordId,calBatchId,calType, resultCheck);
        //终止计算
        if(CalUtils.isTerminationCal(Long.valueOf(recordId))){
            return;
        }

        Date startDate = new Date();
        // Taken before any filtering. For example, with 100 persons of which 7 fail the checks,
        // the final log shows 93 succeeded and 7 failed.
        int totalCount = calPersonIdList.size();


        ISWCAppCache appCache;
        // Retro runs key the cache by record id plus trace id, as SWC_CAL_<recordId>#<traceId>, so
        // each retro request gets its own cache. Normal runs of the same record share
        // SWC_CAL_<recordId>.
        if(isRetroCal){
            String traceId = RequestContext.get().getTraceId();
            String singleRecordId = new StringBuilder(recordId).append("#").append(traceId).toString();
            appCache = SWCAppCache.get(String.format(Locale.ROOT,"SWC_CAL_%s",singleRecordId));
        }
        else{
            appCache = SWCAppCache.get(String.format(Locale.ROOT,"SWC_CAL_%s",recordId));
        }
        // 累加器计算提示，key：核算人员id
        Map<Long,Set<String>> accCheckTipsMap = new HashMap<>(calPersonIdList.size());
        // The tax withholding check fills this with persons who already have declaration data;
        // they get a tip unless the parameters regenerate that data.
        List<Long> needTipsIdList = new ArrayList<>(10);

        CalRequestHelper.updateCalRequest(Long.valueOf(recordId), CalRequestStatusEnum.DOING.getCode());
        //cal task check
        if(isNeedCheckOrder && !isRetroCal){
            try{
                //校验试算\计算互斥并加入计算互斥数据
                calPersonIdList = checkAndAddSalaryCalMutex(calPersonIdList, calType, appCache);
                // Everyone was rejected: log zero successes and the full starting count as
                // failures.
                if(calPersonIdList.isEmpty()){
                    addCalOperation(calType,startDate,0,totalCount);
                    return;
                }

                //校验累加器计算顺序
                AccCheckService checkService = new AccCheckService(Long.parseLong(calTaskId),Long.parseLong(recordId));
                Map<Long,String> errorMap = checkService.checkAccForCal(calPersonIdList,accCheckTipsMap);
                // Rejected persons stay in errorMap for the single save below, but are dropped
                // from the list the later checks receive.
                calPersonIdList=calPersonIdList.stream().filter(id -> !errorMap.containsKey(id)).collect(Collectors.toList());

                DynamicObject calTask = HandleParamsBeforeCalService.getCalTaskInfo(Long.parseLong(calTaskId));

                // 开启个税申报
                if("2".equals(calTask.getString("calrulev.opentaxcal")) && !calPersonIdList.isEmpty()){
                    //核算人员数据
                    DynamicObject[] calPersonArr = getCalPersonDataList(calPersonIdList);
                    //核算人员数据key：为核算人员Id，value为核算人员数据
                    Map<Long,DynamicObject> calPersonMap = Arrays.asList(calPersonArr).stream().collect(Collectors.toMap(obj->obj.getLong("id"),obj->obj));

                    //校验计算顺序依赖
                    CalOrderCheckService calOrderCheckService = new CalOrderCheckService();
                    calOrderCheckService.checkCalOrder(calTask,calPersonMap,errorMap);

                    //检查个税扣缴申报表数据状态
                    TaxWithHoldCheckService taxWithHoldCheckService = new TaxWithHoldCheckService(Long.parseLong(recordId));
                    taxWithHoldCheckService.checkTaxWithHoldDataStatusForCal(calPersonMap,calTask,errorMap,needTipsIdList);
                    // 检查薪酬福利待提取的个税数据
                    FetchTrdTaxItemDataService.checkTrdTaxConsumeOrderForCal(calPersonMap,calTask,errorMap);
                    // The list is rebuilt from calPersonMap's keys, so it holds whatever the
                    // checks left in the map. HashMap key order does not keep the original list
                    // order.
                    calPersonIdList = new ArrayList<>(calPersonMap.keySet());
                }

                // 打开个税申报校验
                if(isCheckTaxInfo() && TaxCalServiceHelper.isOpenTaxCalByCalEngine(calTask.getString("calrulev.opentaxcal")) && COUNTRY_CN.equals(calTask.getLong("country.id")) && !calPersonIdList.isEmpty()){
                    checkCalPersonTaxInfoEmpty(calPersonIdList,errorMap);
                    calPersonIdList=calPersonIdList.stream().filter(id -> !errorMap.containsKey(id)).collect(Collectors.toList());
                }

                //扩展插件校验
                calPersonIdList=invokeSalaryCalCheckExtService(errorMap,calPersonIdList);

                // One save for every check above. Persons whose detail rows are no longer in the
                // calculating state are left as they are inside this call.
                handleCheckErrorData(errorMap,appCache,calType,null,false);
            }catch(Exception ex){
                log.error("checkAccForCal error,msg=>",ex);
                handleException(calPersonIdList,calType,resultCheck,ex.getMessage(),FailureTypeEnum.CHECK_FAIL.getCode(), isRetroCal);
                addCalOperation(calType,startDate,0,totalCount);
                return;
            }

        }
        // Every person may have been filtered out by the checks, so this is tested again before
        // dispatching by type.
        if(calPersonIdList.isEmpty()){
            addCalOperation(calType,startDate,0,totalCount);
            return;
        }
        //根据不同calType进行不同处理
        if(SWCStringUtils.equals(calType,"taxCal") || SWCStringUtils.equals(calType,"pullTax")) {
            stepCalByCalType(calPersonIdList,calType,resultCheck);
            return;
        }
        //直连个税计算
        else if(SWCStringUtils.equals(calType,"directTaxCal")) {
            TaxDirectConnectCalService.triggerTaxCloudCalculation(Long.parseLong(calTaskId), Long.parseLong(recordId), Long.parseLong(calBatchId), calPersonIdList, resultCheck);
            return;
        }
        else{
            //前置检查
            try{
                // Every other type goes through the tax precheck. It returns the list unchanged
                // for afterTaxCal and reAfterTaxCal, or when tax calculation is off for the task.
                calPersonIdList = beforeCalCheckForTax(calPersonIdList,calType,appCache);
            }catch(Exception e){
                log.error("beforeCalCheckForTax error,msg=>",e);
                handleException(calPersonIdList,calType,resultCheck,e.getMessage(),FailureTypeEnum.CHECK_FAIL.getCode(), isRetroCal);
                addCalOperation(calType,startDate,0,totalCount);
                return;
            }
        }

        if(calPersonIdList.isEmpty()){
            addCalOperation(calType,startDate,0,totalCount);
            return;
        }

        //处理按比例分摊
        try{
            // 计算子分类配置项发生变化
            reloadUsedProrationEventForItemChange(calPersonIdList, calType);
            // 重新生成分摊事件
            reloadProrationEvent(calPersonIdList, calType);
        }catch(Exception ex){
            log.error("reloadProrationEvent error,msg=>",ex);
            handleException(calPersonIdList,calType,resultCheck,ex.getMessage(),FailureTypeEnum.CAL_FAIL.getCode(), isRetroCal);
            addCalOperation(calType,startDate,0,totalCount);
            return;
        }

        //如果是二次个税,需要重置原数据
        if("reAfterTaxCal".equals(calType)){
            try{
                //回滚税后计算数据
                rollBackAterTaxData(calPersonIdList);
                //重置类型
                calType = "afterTaxCal";
                log.info("roll back afterTax data succes , reset caltype");
            }catch(Exception ex){
                log.error("rollBackAterTaxData error,msg=>",ex);
                handleException(calPersonIdList,calType,resultCheck,ex.getMessage(),FailureTypeEnum.CAL_FAIL.getCode(), isRetroCal);
                addCalOperation(calType,startDate,0,totalCount);
                return;
            }
        }

        CalParamVO calParamVO = new CalParamVO();
        CalParamCacheInfo calParamInfo = null;
        FormulaParse formulaParse = null;
        FormulaParse convertFormulaCal = null;
        FormulaParse accPercentCal = null;
        //加入异常处理，解析不了则直接报错
        try{
            // One entry per record and type, for example CALPARAM_123_cal. The first batch builds
            // the parameters and later batches of the same record and type reuse them.
            String key = String.format(Locale.ROOT,"CALPARAM_%s_%s",recordId,calType);
            calParamInfo = appCache.get(key,CalParamCacheInfo.class);

            if(calParamInfo==null){
                HandleParamsBeforeCalService handleParamsBeforeCalService=new HandleParamsBeforeCalService();
                calParamInfo = handleParamsBeforeCalService.handleParamsBeforCal(RequestContext.get().getTraceId(),Long.valueOf(calTaskId),Long.valueOf(recordId),calType, isRetroCal);
                // Stored right after building, so other batches skip handleParamsBeforCal for this
                // record and type.
                appCache.put(key,calParamInfo);
            }
            //组装线程中计算需要用到的参数
            calParamVO.setCalBatchId(calBatchId);
            calParamVO.setRecordId(recordId);
            calParamVO.setCalTaskId(calTaskId);
            calParamVO.setCalParamMap(calParamInfo);
            calParamVO.setAccMemberMap(calParamInfo.getAccMemberMap());
            calParamVO.setCalType(calType);
            calParamVO.setUniqueCodeMap(calParamInfo.getItemUniqueCodeMap());
            calParamVO.setResultCheck(resultCheck);
            calParamVO.setRetroCal(isRetroCal);
            calParamVO.setResetProration(resetProration);
            calParamVO.setReloadUsedProration(reloadUsedProration);
            calParamVO.setRemovedCoverItemIds(removedCoverItemIds);

            // Each create method clears the formula lists and fc maps it reads from calParamInfo,
            // so calling one again on the same instance would get null lists.
            formulaParse = createAndGetCalClass(calParamInfo);
            convertFormulaCal = createConvertCalClass(calParamInfo);
            accPercentCal = createAccPercentCalClass(calParamInfo);

        }catch (Exception e){
            log.error("create cal class error,calbatchId={},msg = {}",calBatchId,e.getMessage());
            log.error(e);
            handleException(calPersonIdList,calType,resultCheck,e.getMessage(),FailureTypeEnum.ANALYSIS_FAIL.getCode(), isRetroCal);
            addCalOperation(calType,startDate,0,totalCount);
            return;
        }
        
        // Only persons still being calculated get accumulator tips; persons rejected earlier are
        // skipped.
        Map<Long,List<CalTipMessage>> calTipMessageMap = filterAndBuidAccCheckTipMessage(calPersonIdList,accCheckTipsMap);

        // When the parameters say the withholding declaration is regenerated, the
        // already-generated tip is not needed.
        if(!calParamInfo.isRegenTaxWihtHold()){
            addTaxWithHoldCalTipData(calPersonIdList,calTipMessageMap,needTipsIdList);
        }

        // A proration reset already applies the new rule version, so the version-change tip is
        // only added when no reset happens.
        if(!resetProration && isCalRuleVersionChange){
            addCalRuleVersionChangeTipMessage(calPersonIdList,calTipMessageMap);
        }

        calParamVO.setCalTipMessageMap(calTipMessageMap);

        // Succeeded counts persons sent to calculation and failed counts the rest. For example, 50
        // at start with 45 left logs 45 and 5.
        addCalOperation(calType,startDate,calPersonIdList.size(), totalCount - calPersonIdList.size());
        // afterTaxCal always runs synchronously, even when isSyncCal is false.
        if(!isSyncCal && !"afterTaxCal".equals(calType)){
            asyncSalaryCal(calPersonIdList,calType,resultCheck,calParamVO,formulaParse,convertFormulaCal,accPercentCal);
        }else{
            syncSalaryCal(calPersonIdList,calParamVO,formulaParse,convertFormulaCal,accPercentCal);
        }
        log.info("end cal,recordId = {},calBatchId = {},calType = {}",recordId,calBatchId,calType);
    }

    /**
     * Re-queries the persons and tips only those with isproration set. Messages are appended to
     * any tips the person already has.
     */
    private void addCalRuleVersionChangeTipMessage(List<Long> calPersonIdList,Map<Long,List<CalTipMessage>> calTipMessageMap){
        //核算人员数据
        DynamicObject[] calPersons = getCalPersonDataList(calPersonIdList);

        // 核算人员存在项目分摊
        List<Long> needTipsIdList = Arrays.stream(calPersons).filter(calPerson -> calPerson.getBoolean("isproration"))
                .map(calPerson->calPerson.getLong("id")).collect(Collectors.toList());

        // No prorated persons means no tip to add.
        if(CollectionUtils.isEmpty(needTipsIdList)){
            return;
        }

        String msg = ResManager.loadKDString("使用的计算规则在当前薪资期间内发生版本变更并已应用最新版，请检查是否要调整计算结果覆盖数据并关注项目分段的变化。", "CalService_3", "swc-hscs-business");

        List<CalTipMessage> tempList = null;
        CalTipMessage tempObj = null;
        for(Long id:needTipsIdList){
            if(!calPersonIdList.contains(id)){
                continue;
            }
            // computeIfAbsent keeps tips added by the earlier builders for the same person.
            tempList = calTipMessageMap.computeIfAbsent(id,k->new ArrayList<>(10));
            tempObj = new CalTipMessage();
            tempObj.setMessage(msg);
            tempObj.setCalPersonId(id);
            tempObj.setType(CalTipsTypeEnum.CALRULEVERSION_CHANGED.getCode());
            tempList.add(tempObj);
        }
    }

    /**
     * Adds an error for each person whose employeetaxcnsndet reference is empty. Persons the query
     * does not return are not flagged.
     */
    private void checkCalPersonTaxInfoEmpty(List<Long> calPersonIdList,Map<Long,String> errorMap){
        if(SWCListUtils.isEmpty(calPersonIdList)){
            return;
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id","in",calPersonIdList);
        DynamicObject[] calPersonArr = helper.queryOriginalArray("id,employeetaxcnsndet.id",new QFilter[]{filter});
        String errMsg = ResManager.loadKDString("核算人员备份的个税信息为空，请检查员工是否存在个税状态为“正常”的个税信息。", "CalService_4", "swc-hscs-business");
        for(DynamicObject calPerson:calPersonArr){
            // An empty reference reads as 0, and that is the value treated as missing tax
            // information.
            long taxInfoId = calPerson.getLong("employeetaxcnsndet.id");
            if(taxInfoId==0L){
                errorMap.put(calPerson.getLong("id"),errMsg);
            }
        }
    }

    /**
     * Always returns a new mutable map, even when there are no accumulator tips, because the later
     * tip builders add to it.
     */
    private Map<Long,List<CalTipMessage>> filterAndBuidAccCheckTipMessage(List<Long> calPersonIdList, Map<Long,Set<String>> accCheckTipsMap){
        if(accCheckTipsMap.isEmpty()){
            return new HashMap<>(16);
        }
        Map<Long,List<CalTipMessage>> calTipMessageMap = new HashMap<>(16);
        List<CalTipMessage> tempList = null;
        CalTipMessage tempObj = null;
        String msg = ResManager.loadKDString("累加器“{0}”在薪资计算时未按“先计算后回滚”的顺序执行，可能会导致累加结果错误，请注意检查数据。","CalService_1","swc-hscs-business");
        for(Map.Entry<Long,Set<String>> entry:accCheckTipsMap.entrySet()){
            // Skips persons removed by later checks and persons with no accumulator names.
            if(!calPersonIdList.contains(entry.getKey()) || entry.getValue().isEmpty()){
                continue;
            }
            tempList = calTipMessageMap.computeIfAbsent(entry.getKey(),k->new ArrayList<>(10));
            tempObj = new CalTipMessage();
            // The names fill the {0} placeholder joined by "、". For example, the set {A, B}
            // becomes "A、B".
            tempObj.setMessage(MessageFormat.format(msg,SWCListUtils.join(entry.getValue(),"、")));
            tempObj.setCalPersonId(entry.getKey());
            tempObj.setType(CalTipsTypeEnum.ACCORDER_CAL.getCode());
            tempList.add(tempObj);
        }
        return calTipMessageMap;

    }

    /**
     * 增加个税申报已生成提示数据
     * @param calPersonIdList 实际要计算的数据
     * @param calTipMessageMap 提示数据
     * @param needTipsIdList 需要提示的人员
     **/
    private void addTaxWithHoldCalTipData(List<Long> calPersonIdList,Map<Long,List<CalTipMessage>> calTipMessageMap,List<Long> needTipsIdList){
        if(SWCListUtils.isEmpty(needTipsIdList)){
            return;
        }
        String msg = ResManager.loadKDString("核算人员已经生成个税扣缴申报数据，进行薪资计算后请重新生成个税扣缴申报数据。", "CalService_2", "swc-hscs-business");
        List<CalTipMessage> tempList = null;
        CalTipMessage tempObj = null;
        // Ids not in the final list were rejected, so they get no tip.
        for(Long id:needTipsIdList){
            if(!calPersonIdList.contains(id)){
                continue;
            }
            tempList = calTipMessageMap.computeIfAbsent(id,k->new ArrayList<>(10));
            tempObj = new CalTipMessage();
            tempObj.setMessage(msg);
            tempObj.setCalPersonId(id);
            tempObj.setType(CalTipsTypeEnum.TAXWITHHOLD_REBUILD.getCode());
            tempList.add(tempObj);
        }
    }

    /**
     * A single CalculationService handles the whole list on the current thread and writes
     * per-person results into responseMap. The last argument is a new empty map.
     */
    private void syncSalaryCal(List<Long> calPersonIdList,CalParamVO calParamVO,FormulaParse formulaParse,FormulaParse convertFormulaCal,FormulaParse accPercentCal){
        CalculationService calculationService = new CalculationService(calPersonIdList,formulaParse,calParamVO,convertFormulaCal,isSyncCal,responseMap,accPercentCal,new HashMap(16));
        calculationService.calculate();
    }

    /**
     * Splits the list into chunks of CalUtils.getBatchCount() ids. For example, 2500 ids with a
     * count of 1000 become chunks of 1000, 1000 and 500. invokeAll blocks until every chunk task
     * has finished.
     */
    private void asyncSalaryCal(List<Long> calPersonIdList,String calType,boolean resultCheck,CalParamVO calParamVO,FormulaParse formulaParse,FormulaParse convertFormulaCal,FormulaParse accPercentCal){
        try{
            log.info("invoke CalculateThreadTask start");
            // Captured on the submitting thread and passed to each task, because pool threads do
            // not share this thread's request context.
            RequestContext requestContext = RequestContext.get();
            //按批次拆分后提交到线程池
            List<List<Long>> splitList = SWCListUtils.split(calPersonIdList,CalUtils.getBatchCount());
            List<CalculateThreadTask> taskList = new ArrayList<>(splitList.size());
            //线程间共享的计算类缓存
            Map<String,FormulaParse> threadClassMap = new ConcurrentHashMap<>(10);
            for(List<Long> list:splitList){
                CalculateThreadTask task = new CalculateThreadTask(list,formulaParse,threadClassMap,calParamVO,requestContext,convertFormulaCal,accPercentCal);
                taskList.add(task);
            }
            SWCThreadPoolFactory.getFormulaCalThreadpool().invokeAll(taskList);
            log.info("invoke CalculateThreadTask end");
        }catch(Exception e){
            log.error("submit cal task error,calBatchId= {},msg = {}",calBatchId,e.getMessage());
            log.error(e);
            handleException(calPersonIdList,calType,resultCheck,e.getMessage(),FailureTypeEnum.CAL_FAIL.getCode(), false);
        }
    }

    /**
     * Logged under the ANALYSIS operation type against this record and batch, with the current
     * trace id.
     */
    private void addCalOperation(String calType,Date startDate,int succCount,int failCount){
        CalOperationVO operationVO = CalUtils.genCalOperationObj(RequestContext.get().getTraceId(),calType,succCount,failCount);
        CalUtils.addCalOperation(Long.parseLong(recordId),Long.parseLong(calBatchId),OperationTypeEnum.ANALYSIS.getCode(),startDate,operationVO);
    }


    /**
     * 处理异常
     * @param calPersonIdList 核算人员
     * @param calType 计算类型
     * @param resultCheck 是否校验公式结果
     * @param errMsg 错误信息
     * @param failureType 错误类型
     * @param isRetroCal 是否是追溯计算的重新计算
     */
    private void handleException(List<Long> calPersonIdList,String calType,boolean resultCheck,String errMsg,String failureType, boolean isRetroCal){
        // Builds one failed result record per person, all with the same message and failure type.
        String errorElement = CalReportUtils.getErrorElement(failureType,null);
        List<CalRecordVO> calRecordList = CalUtils.getCalRecordList(calPersonIdList,errMsg,failureType,errorElement);
        BatchCalResultParamVO batchResultVO = new BatchCalResultParamVO();
        batchResultVO.setCalRecordList(calRecordList);
        //税后重算按税后计算处理，并区分同步调用和异步调用
        if("reAfterTaxCal".equals(calType)){
            calType = "afterTaxCal";
        }
        // Asynchronous path: the result is serialized to JSON in a per-batch cache, and a save
        // message carries only the cache key and person ids. The synchronous path saves directly
        // and fills responseMap.
        if(!isSyncCal && !"afterTaxCal".equals(calType)){
            String resultKey = String.format(Locale.ROOT,"calbatch_result_%s",calBatchId);
            ISWCAppCache resultAppCache = SWCAppCache.get(resultKey);
            resultAppCache.put("result_cache_key",SerializationUtils.toJsonString(batchResultVO));
            CalParamVO calParamVO = new CalParamVO();
            calParamVO.setCalBatchId(calBatchId);
            calParamVO.setCalType(calType);
            calParamVO.setCalTaskId(calTaskId);
            calParamVO.setRecordId(recordId);
            calParamVO.setRetroCal(isRetroCal);
            calParamVO.setResultCheck(resultCheck);
            CalUtils.sendSaveMessage(calParamVO,resultKey,calPersonIdList);
        }else{
            FormulaCalRecord formulaCalRecord = new FormulaCalRecord(Long.valueOf(calTaskId),Long.valueOf(recordId),Long.valueOf(calBatchId),isSyncCal,responseMap);
            formulaCalRecord.saveCalResultDataForSync(calType,false,calPersonIdList, isRetroCal,batchResultVO);
        }
    }

    /**
     * 处理前置检查的错误信息
     **/
    public void handleCheckErrorData(Map<Long,String> errorMap, ISWCAppCache appCache,String calType,DynamicObject[] calPersonArray,boolean isCalMutexFlag) {

        // Nothing failed, so there is nothing to save and no progress to count.
        if(errorMap.size() == 0){
            return;
        }
        //更新进度
        ISWCAppCache calProgressAppCache = SWCAppCache.get(String.format(Locale.ROOT,"CACHE_SWC_CAL_PROGRESS_KEY_%s",recordId));

        List<Long> finishedIdList = new ArrayList<>(10);

        // Must run first: it fills finishedIdList with persons whose detail rows are no longer
        // calculating, and the person updates below skip those.
        DynamicObject[] calDetailArray = getUpdateCalDetails(errorMap,finishedIdList);
        List<Long> globalPersonIdList = new ArrayList<>(errorMap.size());
        // With no rows supplied, the persons are queried and their calstatus is restored from
        // oldCalStatusMap in the record cache. Supplied rows are used as given, minus finished
        // persons.
        if(calPersonArray==null){
            Map<String, String> oldCalStatusMap = appCache.get("oldCalStatusMap", Map.class);
            calPersonArray = getUpdateCalPerson(errorMap.keySet(),oldCalStatusMap,globalPersonIdList,finishedIdList);
        }else{
            List<DynamicObject> tempList = new ArrayList<>(10);
            for(DynamicObject obj:calPersonArray){
                if(finishedIdList.contains(obj.getLong("id"))){
                    continue;
                }
                tempList.add(obj);
                globalPersonIdList.add(obj.getLong("employee.globalperson.id"));
            }
            calPersonArray = new DynamicObject[tempList.size()];
            tempList.toArray(calPersonArray);
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caldetail");
        // requiresNew commits these updates separately from any transaction the caller holds.
        TXHandle txHandle = TX.requiresNew();
        try{
            helper.update(calDetailArray);
            helper.setEntityName("hsas_calperson");
            // Calculation persons are updated only when there are rows to write; the detail rows
            // are always written.
            if(calPersonArray.length > 0){
                helper.update(calPersonArray);
            }

            // The mutex check passes true, so the mutex rows it just evaluated are not deleted
            // here.
            if(!isCalMutexFlag){
                //删除互斥数据
                CalUtils.deleteSalaryCalMutexData(globalPersonIdList,Long.parseLong(calTaskId));
            }
            // Finished persons are not counted. For example, 5 errors of which 2 are already
            // finished add 3 failures.
            int failCount = errorMap.size()-finishedIdList.size();
            boolean isFinish = CalUtils.updateSaveProcess(0,failCount,calProgressAppCache,calType,Long.parseLong(calTaskId),Long.parseLong(recordId));

            // When the save progress reports the record complete, its cache is released and the
            // payroll task status is recalculated.
            if(isFinish){
                CalUtils.releaseCalCacheData(Long.parseLong(recordId));
                //更新核算任务状态
                PayrollTaskHelper.updateCalPayRollTaskStatus(Long.valueOf(Long.parseLong(calTaskId)));
            }
            // A termination requested meanwhile rolls back all of these updates.
            if(CalUtils.isTerminationCal(Long.valueOf(recordId))){
                txHandle.markRollback();
            }
        }catch(Exception e){
            log.error("handleCheckErrorData error,msg =>",e);
            txHandle.markRollback();
        }finally{
            txHandle.close();
        }
    }

    /**
     * Limited to this task. Finished persons stay in the returned array unchanged, and their
     * global person ids are not collected, so their mutex rows are kept.
     */
    private DynamicObject[] getUpdateCalPerson(Set<Long> calPersonIdSet, Map<String, String> oldCalStatusMap, List<Long> globalPersonIdList, List<Long> finishedIdList){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter qFilter = new QFilter("caltask.id","=",Long.valueOf(calTaskId));
        qFilter.and("id","in",calPersonIdSet);

        DynamicObject[] calPersonArray = helper.query("id,calstatus,employee.globalperson.id",new QFilter[]{qFilter});

        for(DynamicObject calPerson:calPersonArray){
            if(finishedIdList.contains(calPerson.getLong("id"))){
                continue;
            }
            calPerson.set("calstatus", oldCalStatusMap.get(String.valueOf(calPerson.getLong("id"))));
            globalPersonIdList.add(calPerson.getLong("employee.globalperson.id"));
        }

        return calPersonArray;

    }

    /**
     * Loads this batch's detail rows for the failed persons and sets the calculating ones to FAIL
     * with CHECK_FAIL and the error text. Finished persons go into finishedIdList instead.
     */
    private DynamicObject[] getUpdateCalDetails(Map<Long,String> errorMap,List<Long> finishedIdList){
        SWCDataServiceHelper calDetailHelper = new SWCDataServiceHelper("hsas_caldetail");
        QFilter qFilter = new QFilter("caltask.id", "=",Long.valueOf(calTaskId));
        qFilter.and("record.id","=",Long.valueOf(recordId));
        qFilter.and("batch.id","=",Long.valueOf(calBatchId));
        qFilter.and("calpersonid","in",errorMap.keySet());

        DynamicObject[] calDetails = calDetailHelper.query("id,failtype,calpersonid,failmsg,calstatus,modifytime",new QFilter[]{qFilter});

        // Assumes one detail row per person in the batch; toMap throws IllegalStateException on a
        // duplicate calpersonid.
        Map<Long,DynamicObject> calDetailMap = Arrays.asList(calDetails).stream().collect(Collectors.toMap(obj->obj.getLong("calpersonid"),obj->obj));
        DynamicObject calDetail = null;
        Map<String,Object> tempMap = null;
        for(Map.Entry<Long,String> entry:errorMap.entrySet()){
            calDetail = calDetailMap.get(entry.getKey());
            // A person with no detail row in this batch is skipped and not counted as finished.
            if(null==calDetail){
                continue;
            }
            // Rows not in the calculating state are left unchanged but still appear in the
            // returned array.
            if(!CalStatusEnum.CALING.getCode().equals(calDetail.getString("calstatus"))){
                finishedIdList.add(entry.getKey());
                continue;
            }
            calDetail.set("failtype",FailureTypeEnum.CHECK_FAIL.getCode());
            calDetail.set("failmsg",entry.getValue());
            calDetail.set("modifytime",new Date());
            calDetail.set("calstatus",CalStatusEnum.FAIL.getCode());
            //同步计算需要存储返回值
            if(isSyncCal){
                tempMap = responseMap.get(entry.getKey());
                if(tempMap==null){
                    tempMap = new HashMap<>(6);
                    tempMap.put("calPersonId",entry.getKey());
                    tempMap.put("itemList",null);
                    tempMap.put("status",400);
                    responseMap.put(entry.getKey(),tempMap);
                }
                tempMap.put("failType",FailureTypeEnum.CHECK_FAIL.getCode());
                tempMap.put("success",false);
                tempMap.put("message",entry.getValue());
                if(tempMap.get("itemList")!=null){
                    tempMap.put("status",100);
                }
            }
        }

        // Returns every queried row, updated or not, for the caller to save.
        DynamicObject[] calDetailArray = new DynamicObject[calDetailMap.size()];
        calDetailMap.values().toArray(calDetailArray);
        return calDetailArray;
    }


    /**
     * Only taxCal and pullTax reach this point. The push service is built with sync false and its
     * own empty response map.
     */
    private void stepCalByCalType(List<Long> calPersonIdList, String calType,boolean resultCheck){
        if(SWCStringUtils.equals(calType,"taxCal")){
            TaxDataPushService pushService = new TaxDataPushService(Long.parseLong(calTaskId),Long.parseLong(recordId),Long.parseLong(calBatchId),false,new HashMap<>(16));
            pushService.pushTax(calPersonIdList,resultCheck);
        }else if(SWCStringUtils.equals(calType,"pullTax")){
            TaxDataPullService pullService = new TaxDataPullService(Long.parseLong(calTaskId),Long.parseLong(recordId),Long.parseLong(calBatchId));
            pullService.pullTaxData(calPersonIdList);
        }
    }

    /**
     * 生成类并返回类实例，为线程中执行策略做准备
     * @return 执行类
     **/
    public static FormulaParse createAndGetCalClass(CalParamCacheInfo calParamInfo) throws Exception {
        FormulaParse formulaParse = FormulaAnalysis.getFormulaExcuteInstance(calParamInfo.getFormulaList(),calParamInfo.getFcMap());
        // calBlock is "1" for afterTaxCal and "0" for every other type.
        formulaParse.setCalBlock(SWCStringUtils.equals(calParamInfo.getCalType(),"afterTaxCal")?"1":"0");
        formulaParse.setDmMap(calParamInfo.getDmMap());
        // The formula inputs are cleared once the class exists, so the cached parameter object no
        // longer holds them.
        calParamInfo.setFcMap(null);
        calParamInfo.setFormulaList(null);
        return formulaParse;

    }

    /**
     * Returns null unless prorationCal is "1" and a convert configuration exists. The null is
     * passed on to the calculation as the convert class.
     */
    public static FormulaParse createConvertCalClass(CalParamCacheInfo calParamInfo) throws Exception {
        CalConvertVO calConvert = calParamInfo.getCalConvert();
        if("1".equals(calParamInfo.getProrationCal()) && calConvert!=null){
            FormulaParse convertFormulaCal = FormulaAnalysis.makeConvertCalClassAndInstance(calConvert.getFormulaList(),calConvert.getFcMap());
            convertFormulaCal.setCalBlock(SWCStringUtils.equals(calParamInfo.getCalType(), "afterTaxCal")?"1":"0");
            convertFormulaCal.setDmMap(calParamInfo.getDmMap());
            calConvert.setFormulaList(null);
            calConvert.setFcMap(null);
            return convertFormulaCal;
        }

        return null;

    }

    /**
     * Returns null when no accumulator percentage configuration exists. Unlike the other two
     * builders, this one takes its dmMap from the percentage configuration.
     */
    public static FormulaParse createAccPercentCalClass(CalParamCacheInfo calParamInfo) throws Exception {
        AccCalPercentVO accCalPercent = calParamInfo.getAccCalPercent();
        if(accCalPercent==null){
            return null;
        }
        FormulaParse accPercentCal = FormulaAnalysis.makeAccPercentCalClassAndInstance(accCalPercent.getFormulaList(),accCalPercent.getFcMap());
        accPercentCal.setCalBlock(SWCStringUtils.equals(calParamInfo.getCalType(), "afterTaxCal")?"1":"0");
        accPercentCal.setDmMap(accCalPercent.getDmMap());
        accCalPercent.setFormulaList(null);
        accCalPercent.setFcMap(null);
        return accPercentCal;
    }

    /**
     * 计算前调用个税计算接口进行校验，返回校验通过的核算人员
     *
     * @throws Exception
     **/
    private List<Long> beforeCalCheckForTax(List<Long> calPersonIdList,String calType,ISWCAppCache appCache) throws Exception{
        log.info("beforeCalCheckForTax begin,calbatchId={}",calBatchId);
        // After-tax types are not pre-checked.
        if("afterTaxCal".equals(calType) || "reAfterTaxCal".equals(calType)){
            return calPersonIdList;
        }
        if(!TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(Long.valueOf(calTaskId))){
            return calPersonIdList;
        }

        //核算人员数据
        DynamicObject[] calPersonArray = getCalPersonData(calPersonIdList);
        if(calPersonArray==null || calPersonArray.length == 0){
            return calPersonIdList;
        }
        Map<Long,DynamicObject> calPersonMap = Arrays.asList(calPersonArray).stream().collect(Collectors.toMap(obj->obj.getLong("id"),obj->obj));
        TaxDataPushService pushService = new TaxDataPushService(Long.parseLong(calTaskId),Long.parseLong(recordId),Long.parseLong(calBatchId),false,new HashMap<>(16));
        // Task number, name, dates, currency, country and pay date come from the push service's
        // cached parameters. country is parsed as a long and payDate as yyyy-MM-dd.
        Map<String,Object> pushParamMap = pushService.getMethodParamFromCache(Long.parseLong(calTaskId),Long.parseLong(recordId));
        String country = (String) pushParamMap.get("country");
        String payDateStr = (String) pushParamMap.get("payDate");
        Date payDate = SWCDateTimeUtils.parseDate(payDateStr,"yyyy-MM-dd");

        Map<Long,String> errorDataMap = new HashMap<>(16);
        DynamicObjectCollection calPersonList = new DynamicObjectCollection();
        // Persons whose salary-to-tax-file lookup fails are added to errorDataMap and
        // calPersonList. With no relations at all, only those lookup errors are saved.
        Map<Long,Map<String,Long>> salaryFileRelMap = pushService.getSalaryTaxFileRelMap(payDate,calPersonMap,Long.valueOf(country),errorDataMap,calPersonList);
        if(salaryFileRelMap.size()==0){
            handleCheckErrorData(errorDataMap,appCache,calType,getNoCHeckPassCalPersonArray(calPersonList,appCache),false);
            //移除不通过的数据
            calPersonIdList.removeAll(errorDataMap.keySet());
            return calPersonIdList;
        }

        // Only persons with tax file information get a request item; the validate flag is set in
        // the request.
        Map<String,Object> pushTaxRequest = getPushTaxRequest(calPersonMap,salaryFileRelMap,pushParamMap,country);
        Map<String,Object> response = null;
        CalUtils.printLog("beforeCalCheckForTax request==>",pushTaxRequest);
        try{
            // Sent synchronously to the sitcs IndividualTaxCalService calculate method; the
            // response is read as a map with success, data and message.
            response = (Map<String, Object>)SWCMServiceUtils.invokeSITService("sitcs","IndividualTaxCalService","calculate",new Object[]{pushTaxRequest});
        }catch(Exception e){
            log.error("beforeCalCheckForTax fail",e);
            String msg = ResManager.loadKDString("调用个税计算接口失败，请联系管理员。","TaxDataPushService_0","swc-hscs-business");
            salaryFileRelMap.keySet().forEach(obj->errorDataMap.put(obj,msg));
            salaryFileRelMap.keySet().forEach(obj->calPersonList.add(calPersonMap.get(obj)));
            handleCheckErrorData(errorDataMap,appCache,calType,getNoCHeckPassCalPersonArray(calPersonList,appCache),false);
            //移除不通过的数据
            calPersonIdList.removeAll(errorDataMap.keySet());
            return calPersonIdList;
        }
        CalUtils.printLog("beforeCalCheckForTax response==>",response);
        // On overall success, only items whose own status is 400 or above are rejected.
        if((Boolean) response.get("success")){
            handleResponseData((List<Map<String,Object>>) response.get("data"),calPersonMap,errorDataMap,calPersonList);
            handleCheckErrorData(errorDataMap,appCache,calType,getNoCHeckPassCalPersonArray(calPersonList,appCache),false);
        }else{
            log.info("invokeTaxCal response fail");
            String message = (String) response.get("message");
            salaryFileRelMap.keySet().forEach(obj->errorDataMap.put(obj,message));
            salaryFileRelMap.keySet().forEach(obj->calPersonList.add(calPersonMap.get(obj)));
            handleCheckErrorData(errorDataMap,appCache,calType,getNoCHeckPassCalPersonArray(calPersonList,appCache),false);
            //移除不通过的数据
            calPersonIdList.removeAll(errorDataMap.keySet());
            return calPersonIdList;
        }
        //移除不通过的数据
        calPersonIdList.removeAll(errorDataMap.keySet());
        log.info("beforeCalCheckForTax end,calbatchId={}",calBatchId);
        return calPersonIdList;
    }

    /**
     * Restores each person's calstatus from oldCalStatusMap so the rejected rows are saved with
     * that status. An empty collection gives an empty array.
     */
    private DynamicObject[] getNoCHeckPassCalPersonArray(DynamicObjectCollection calPersonList,ISWCAppCache appCache){
        if(calPersonList.size()==0){
            return new DynamicObject[0];
        }
        Map<String, String> oldCalStatusMap = appCache.get("oldCalStatusMap", Map.class);
        for(DynamicObject calPerson:calPersonList){
            calPerson.set("calstatus",oldCalStatusMap.get(String.valueOf(calPerson.getLong("id"))));
        }
        DynamicObject[] calPersonArray = new DynamicObject[calPersonList.size()];
        return (DynamicObject[])calPersonList.toArray(calPersonArray);
    }

    public void handleResponseData(List<Map<String,Object>> data,Map<Long,DynamicObject> calPersonMap,
                                   Map<Long,String> errorDataMap,DynamicObjectCollection calPersonList){
        DynamicObject calPerson = null;
        String calPersonId = null;
        Integer status = null;
        for(Map<String,Object> dataMap:data){
            // dataKey is the string id sent as srcDataKey, parsed back to a person id.
            calPersonId = (String) dataMap.get("dataKey");
            calPerson = calPersonMap.get(Long.valueOf(calPersonId));
            status = (Integer) dataMap.get("status");
            // 400 and above count as failures; for example, 200 passes and 400 fails with the
            // item's message.
            if(status >= 400){
                errorDataMap.put(Long.valueOf(calPersonId),(String) dataMap.get("message"));
                calPersonList.add(calPerson);
            }
        }
    }


    /**
     * Builds one data item per person whose salary file id has tax file information. filenumber
     * fills both the file number and the person number fields.
     */
    private Map<String,Object> getPushTaxRequest(Map<Long,DynamicObject> calPersonMap,Map<Long,Map<String,Long>> salaryFileRelMap,
                                                 Map<String,Object> pushParamMap,String country){
        Map<String,Object> pushTaxRequest = new HashMap<>(17);

        List<Map<String,Object>> dataList = new ArrayList<>(calPersonMap.size());
        Map<String,Object> data = null;
        DynamicObject calPerson = null;
        Map<String,Long> taxFileInfoMap = null;
        for(Map.Entry<Long,DynamicObject> entry:calPersonMap.entrySet()){
            data = new HashMap<>(16);
            calPerson = entry.getValue();
            taxFileInfoMap = salaryFileRelMap.get(calPerson.getLong("salaryfile.id"));
            if(taxFileInfoMap==null){
                continue;
            }
            data.put("srcDataKey",String.valueOf(entry.getKey()));
            data.put("taxFile",String.valueOf(taxFileInfoMap.get("taxfile")));
            data.put("taxUnit",String.valueOf(taxFileInfoMap.get("taxunit")));
            data.put("salaryFileNumber",calPerson.getString("filenumber"));
            data.put("salaryPersonNumber",calPerson.getString("filenumber"));
            data.put("salaryPersonName",calPerson.getString("name"));

            dataList.add(data);
        }

        pushTaxRequest.put("srcType","1");
        pushTaxRequest.put("calTaskNumber",pushParamMap.get("calTaskNumber"));
        pushTaxRequest.put("calTaskName",pushParamMap.get("calTaskName"));
        pushTaxRequest.put("belongStartDate",pushParamMap.get("startDate"));
        pushTaxRequest.put("belongEndDate",pushParamMap.get("endDate"));
        pushTaxRequest.put("payDate",pushParamMap.get("payDate"));
        pushTaxRequest.put("country",country);
        pushTaxRequest.put("currency",pushParamMap.get("currency"));
        pushTaxRequest.put("operator", RequestContext.get().getCurrUserId());
        pushTaxRequest.put("langCode", Lang.get().getLangTag());
        // The record id is sent as operateKey.
        pushTaxRequest.put("operateKey",String.valueOf(recordId));
        pushTaxRequest.put("validate",Boolean.TRUE);
        pushTaxRequest.put("data",dataList);

        return pushTaxRequest;
    }

    /**
     * Persons with taxstatus UNPUSH are excluded from the pre-check.
     */
    private DynamicObject[] getCalPersonData(List<Long> calPersonIdList){
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");

        QFilter filter = new QFilter("id", "in", calPersonIdList);
        filter.and("taxstatus", "!=",TaxStateEnum.UNPUSH.getCode());

        return calPersonHelper.query("id,calstatus,empnumber,name,filenumber,taxstatus,salaryfile.id,employee.globalperson.id",new QFilter[]{filter});
    }

    /**
     * 校验并加入计算互斥数据
     * @param calPersonIdList 核算人员id列表
     * @param calType 计算类型
     * @param appCache AppCache
     * @return 批次内待计算的人员id列表
     **/
    public  List<Long> checkAndAddSalaryCalMutex(List<Long> calPersonIdList,String calType,ISWCAppCache appCache){
        log.info("addSalaryCalMutex start");
        DynamicObject[] calPersonArr = getCalPersonDataList(calPersonIdList);
        Map<Long, String> errorMap = new HashMap<>(16);
        //校验试算、计算的人员日期点是否重复
        Map<Long, DynamicObject> personIndexMap = SalaryCalMutexUtils.checkRepeatAndBuildMap(calPersonArr, errorMap,"1");
        List<DynamicObject> existDataList = new ArrayList<>(10);

        //是否有人员正在计算
        SalaryCalMutexUtils.checkPersonHrIsCaling( personIndexMap, errorMap,"1",Long.parseLong(calTaskId),existDataList);
        // Nothing usable remains, so the errors are saved, mutex rows are kept, and an empty list
        // is returned.
        if(personIndexMap.size()==0 && existDataList.size()==0){
            //全是异常数据，直接返回
            handleCheckErrorData(errorMap, appCache, calType, null, true);
            return new ArrayList<>(0);
        }

        // Mutex rows are added for the accepted persons before their ids are returned.
        SalaryCalMutexUtils.addSalaryCalMutexData(personIndexMap, errorMap, "1", Long.parseLong(calTaskId),existDataList);

        // The result is the ids in personIndexMap followed by those in existDataList.
        List<Long> idList = personIndexMap.values().stream().map(obj->obj.getLong("id")).collect(Collectors.toList());
        idList.addAll(existDataList.stream().map(obj->obj.getLong("id")).collect(Collectors.toList()));

        // Saved with isCalMutexFlag true so no mutex rows are deleted.
        handleCheckErrorData(errorMap, appCache, calType, null, true);
        log.info("addSalaryCalMutex end");
        return idList;
    }

    private DynamicObject[] getCalPersonDataList(List<Long> calPersonIdList){
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", calPersonIdList);
        // These fields serve the mutex, calculation-order and tax checks; isproration is read for
        // the rule-version tip.
        String fields = "id,salaryfile.id,employee.globalperson.id,caltask.number,caltask.name,employee.id,taxunit.id,isproration";
        return calPersonHelper.queryOriginalArray(fields,new QFilter[]{filter});
    }

    /**
     * Sends the task id, record id and remaining persons in a BeforeSalaryCalCheckEventArgs to the
     * ISalaryCalExtPlugin proxy, then reads the event's checkFailDataMap.
     */
    private List<Long> invokeSalaryCalCheckExtService(Map<Long,String> errorMap,List<Long> calPersonIdList){
        log.info("invokeSalaryCalCheckExtService start");
        if (SWCListUtils.isEmpty(calPersonIdList)) {
            return calPersonIdList;
        }
        BeforeSalaryCalCheckEventArgs event = new BeforeSalaryCalCheckEventArgs(Long.parseLong(calTaskId),Long.parseLong(recordId),calPersonIdList);
        ISalaryCalExtPlugin salaryCalExtPlugin = new SalaryCalExtPlugin();
        HRPluginProxy<ISalaryCalExtPlugin> hrPluginProxy = (HRPluginProxy<ISalaryCalExtPlugin>)
                HRPlugInProxyFactory.create(salaryCalExtPlugin, ISalaryCalExtPlugin.class,
                        "kd.sdk.swc.hscs.business.extpoint.ISalaryCalExtPlugin",null);

        hrPluginProxy.callReplaceIfPresent(proxy -> {
            proxy.beforeSalaryCalCheck(event);
            return null;
        });
        Map<Long,String> checkFailDataMap = event.getCheckFailDataMap();
        // A null or empty result from the plugins leaves the list unchanged.
        if(null==checkFailDataMap||checkFailDataMap.size()==0){
            log.info("checkFailDataMap is empty");
            return calPersonIdList;
        }

        errorMap.putAll(checkFailDataMap);
        // Rejected ids are removed from a new list, and their reasons are merged into the shared
        // errorMap for the later save.
        calPersonIdList=calPersonIdList.stream().filter(id -> !checkFailDataMap.containsKey(id)).collect(Collectors.toList());
        log.info("invokeSalaryCalCheckExtService end");
        return calPersonIdList;

    }

    public void setResetProration(boolean resetProration) {
        this.resetProration = resetProration;
    }

    public void setReloadUsedProration(boolean reloadUsedProration) {
        this.reloadUsedProration = reloadUsedProration;
    }

    public void setIsCalRuleVersionChange(boolean isCalRuleVersionChange) {
        this.isCalRuleVersionChange = isCalRuleVersionChange;
    }

    public void setRemovedCoverItemIds(Set<Long> removedCoverItemIds) {
        this.removedCoverItemIds = removedCoverItemIds;
    }

    /**
     * Regenerates proration events with true only when resetProration is set and the type is cal,
     * preTaxCal or onlyPreTaxCal. The task is re-queried for the fields ProrationGenerateService
     * needs.
     */
    private void reloadProrationEvent(List<Long> calPersonIdList, String calType) {
        if(!resetProration) {
            return;
        }

        if(!"cal".equals(calType) && !"preTaxCal".equals(calType) && !"onlyPreTaxCal".equals(calType)) {
            return;
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject calPayrollTask = helper.queryOriginalOne("id,startdate,enddate,calrulev.id,calrulev.opentaxcal,payrolldate,period,period.id,period.name,period.startdate,period.enddate,paydate,exratedate,calfrequency.id,calcount,payrollgroup.id,payrollgroupv.id,payrollgroupv.islssuepayslip,ishandleproration,payrollscene.id,payrollscenev.id,tasktype,payrollgroupv.currency.id,payrollgroupv.exratetable.id,taxstartdate,taxenddate",
            new QFilter[]{new QFilter("id", "=", Long.parseLong(calTaskId))});

        ProrationGenerateService prorationGenerateService = new ProrationGenerateService(calPayrollTask, null);
        prorationGenerateService.reloadProrationEvent(calPersonIdList, true);
    }

    /**
     * Same type filter and task query as reloadProrationEvent, but gated by reloadUsedProration
     * and called with false.
     */
    private void reloadUsedProrationEventForItemChange(List<Long> calPersonIdList, String calType) {
        if(!reloadUsedProration) {
            return;
        }

        if(!"cal".equals(calType) && !"preTaxCal".equals(calType) && !"onlyPreTaxCal".equals(calType)) {
            return;
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject calPayrollTask = helper.queryOriginalOne("id,startdate,enddate,calrulev.id,calrulev.opentaxcal,payrolldate,period,period.id,period.name,period.startdate,period.enddate,paydate,exratedate,calfrequency.id,calcount,payrollgroup.id,payrollgroupv.id,payrollgroupv.islssuepayslip,ishandleproration,payrollscene.id,payrollscenev.id,tasktype,payrollgroupv.currency.id,payrollgroupv.exratetable.id,taxstartdate,taxenddate",
            new QFilter[]{new QFilter("id", "=", Long.parseLong(calTaskId))});

        ProrationGenerateService prorationGenerateService = new ProrationGenerateService(calPayrollTask, null);
        prorationGenerateService.reloadProrationEvent(calPersonIdList, false);
    }

    /**
     * Reads the hsbs_taxcaldeclare salary parameter. A missing or empty map, or a null
     * ischecktaxinfo, counts as false.
     */
    private boolean isCheckTaxInfo(){
        Map<String, Object> paramMap = SWCSalaryParameterServiceHelper.getSalaryParam("hsbs_taxcaldeclare");
        if(null == paramMap || paramMap.size() == 0) {
            return false;
        }

        Boolean ischecktaxinfo = MapUtils.getBoolean(paramMap, "ischecktaxinfo");

        return ischecktaxinfo != null && ischecktaxinfo;
    }

    /**
     * Rolls back after-tax results chunk by chunk using the batch size. An exception stops the
     * remaining chunks and reaches cal, which marks every person CAL_FAIL.
     */
    private void rollBackAterTaxData(List<Long> calPersonIdList){
        DynamicObject calTask = HandleParamsBeforeCalService.getCalTaskInfo(Long.parseLong(calTaskId));
        List<List<Long>> splitIdList = SWCListUtils.split(calPersonIdList, CalUtils.getBatchCount());
        RollBackCalFilterService rollBackCalFilterService = new RollBackCalFilterService();
        for (List<Long> idList: splitIdList) {
            rollBackCalFilterService.rollbackAfterTaxCalResult(calTask, idList, Long.parseLong(recordId));
        }
    }
}
