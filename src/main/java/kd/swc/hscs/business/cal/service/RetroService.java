/*
 * Recalculates a payroll calculation task's earlier periods when salary files carry active retro
 * events, and carries the differences into the current task. It collects each file's qualifying
 * events and finds the earlier calculated tasks in the same payroll group whose periods fall in
 * the file's retro range. It then creates or reuses hidden retro copies of those tasks, adds the
 * files to them and reruns them. Rerun item values are compared with the stored original or
 * previous-version results, converted between currencies, rounded per target item and summed per
 * current calculation person under the item's unique code. Results and failures go into containers
 * passed to the constructor, so callers run assemblePersonFileEventMap before
 * assembleParamAndExecuteRetroCal. Separately, it maintains per-file calculation time records and
 * task-to-event reference rows.
 */
package kd.swc.hscs.business.cal.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.Pair;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hscs.business.extpoint.ISalaryCalExtPlugin;
import kd.sdk.swc.hscs.common.events.RetroCfgEventArgs;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.cal.helper.RetroCalHelper;
import kd.swc.hsbp.business.coderule.CodeRuleHelper;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.exchangerate.helper.ExchangeRateHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.item.utils.ItemDataUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.addperson.helper.AddCalPersonHelper;
import kd.swc.hscs.business.addperson.service.CalAddPersonService;
import kd.swc.hscs.business.cal.result.SalaryCalExtPlugin;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.business.thread.RetroCalTaskService;

import org.apache.commons.collections.MapUtils;

public class RetroService {

    private static final Log logger = LogFactory.getLog(RetroService.class);

    /**
     * Filled by assembleAndCacheFileResultDiff: current calculation person id to a map from target
     * item unique code to that person's summed, rounded retro difference. The caller's map is
     * written into with putAll and never replaced, so the caller reads the results from its own
     * reference.
     */
    private Map<Long, Map<String, BigDecimal>> personItemRetroResultMap;

    /**
     * Current calculation person id to the message of a failed retro rerun. addRetroRecordRef
     * writes it, and assembleParamAndExecuteRetroCal reads its keys after a partial failure to
     * drop those people from event marking and reference saving.
     */
    private Map<Long, String> failPersonMap;

    /**
     * Calculation record id kept as a string; every use parses it with Long.valueOf, for
     * termination checks and the record update. It must therefore hold a numeric value before
     * assembleParamAndExecuteRetroCal runs.
     */
    private String recordId;

    /**
     * Receives one map per pair of current person and retro person, with curTaskId, curPersonId,
     * srcPersonId and retroPersonId. assemblePersonItemResultAndSave appends these entries, and
     * appends one even when no item later produces a difference for that pair.
     */
    private List<Map<String, Object>> retroResultList;

    /**
     * Salary items of the retro configuration and of any extension pairs, keyed by id with their
     * output currency id and name. collectRetroCfgItem fills it, creating it on first use.
     * srcItemToTargetItem reads it to decide whether a difference must be converted from the
     * source item's currency into the target item's.
     */
    private Map<Long, DynamicObject> retroCfgItemMap;

    /**
     * Retro calculation person id to every detail row (itemId, srcItemId, retroReasonId,
     * srcCalValue, retroCalValue, diffValue) built for that person. assemblePersonItemEntryMap
     * appends to it across all items, so the caller gets the per-item breakdown behind the summed
     * values.
     */
    private Map<Long /* 薪酬核算人员*/, List<Map<String, Object>>> personItemEntryMap;

    /**
     * Leaves every shared container null, so it only serves the methods that never touch them: the
     * task and event lookups, task creation and the calculation time record updates.
     * assembleParamAndExecuteRetroCal needs the other constructor.
     */
    public RetroService() {
    }

    /**
     * Keeps the caller's containers by reference, so all output of a run lands in the caller's own
     * maps and list. retroCfgItemMap is not passed in and stays null until collectRetroCfgItem
     * creates it.
     */
    public RetroService(Map<Long, Map<String, BigDecimal>> personItemRetroResultMap,
                        Map<Long, String> failPersonMap,
                        String recordId,
                        List<Map<String, Object>> retroResultList,
                        Map<Long, List<Map<String, Object>>> personItemEntryMap) {
        this.personItemRetroResultMap = personItemRetroResultMap;
        this.failPersonMap = failPersonMap;
        this.recordId = recordId;
        this.retroResultList = retroResultList;
        this.personItemEntryMap = personItemEntryMap;
    }

    /**
     * 查询核算任务的回溯核算相关数据
     *
     * @param calTaskId 核算任务ID
     * @return 回溯核算相关字段数据
     */
    public DynamicObject getTaskObj(String calTaskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter filter = new QFilter("id", "=", Long.valueOf(calTaskId));
        // These fields are every task attribute that assembleFileEventMap,
        // assembleFileNeedRetroTaskMap, assembleFileExistPeriodMap and
        // assembleParamAndExecuteRetroCal read from the returned object. A new read of another
        // task field in those methods must also be added here, or it comes back empty.
        String fields = "id,isretrotask,isenableretro,retrodate,payrollgroup.id,payrollgroup.retrocfg.id,payrollgroup.isenableretro,"
                + "payrollscene.id,payrollscene.isenableretro,period.id,period.startdate,period.enddate,periodtype.id,enddate,startdate,"
                + "calrulev.id,calrulev.opentaxcal,retrotasktype,tasktype";
        DynamicObject taskObj = helper.queryOriginalOne(fields, new QFilter[]{filter});
        return taskObj;
    }

    /**
     * Inverts calculation person to salary file into salary file id to calculation person id,
     * because retro events are stored per file. An empty result gives an empty map. Two persons on
     * the same file would make Collectors.toMap throw IllegalStateException, since no merge
     * function is given.
     */
    private Map<Long, Long> assembleFilePersonIdMap(List<Long> calPersonIdList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", calPersonIdList);
        DynamicObjectCollection personObjs = helper.queryOriginalCollection("id,salaryfile.id", new QFilter[]{filter});
        if (SWCListUtils.isEmpty(personObjs)) {
            return new HashMap<>(0);
        }
        return personObjs.stream().collect(Collectors.toMap(v -> v.getLong("salaryfile.id"), v -> v.getLong("id")));
    }

    /**
     * 核算人员ID和档案ID、回溯事件的对应关系
     *
     * @param retroSceneSet         回溯结果归属的场景ID集合，在方法中补充
     * @param taskRefEventList      手工刷新回溯事件ID列表
     * @param calPersonIdList       核算人员ID列表
     * @param curCalTaskObj         核算任务记录
     * @return 核算人员ID和档案ID、回溯事件的对应关系
     */
    public Map<Long, Pair<Long, List<DynamicObject>>> assemblePersonFileEventMap(Set<Long> retroSceneSet,
                                                                                 List<Long> taskRefEventList,
                                                                                 List<Long> calPersonIdList,
                                                                                 DynamicObject curCalTaskObj) {
        // Maps files to calculation persons, loads each file's qualifying events, and re-keys the
        // events by person. retroSceneSet is filled as a side output with the scenes of the
        // accepted events.
        Map<Long, Pair<Long, List<DynamicObject>>> personFileEventMap = new HashMap<>(16);
        Map<Long, Long> filePersonIdMap = assembleFilePersonIdMap(calPersonIdList);
        Map<Long, List<DynamicObject>> fileEventMap = assembleFileEventMap(retroSceneSet, taskRefEventList,
                filePersonIdMap.keySet(), curCalTaskObj);
        if (fileEventMap.isEmpty()) {
            return personFileEventMap;
        }
        // Files come only from filePersonIdMap's keys, so the person lookup finds a match. A file
        // whose queried events were all filtered out still arrives here with an empty list. Its
        // person then appears in the result with no events, and saveRetroEventTaskRefData later
        // writes a reference row for that file.
        for (Entry<Long, List<DynamicObject>> entry : fileEventMap.entrySet()) {
            Long fileId = entry.getKey();
            List<DynamicObject> eventList = entry.getValue();
            Long personId = filePersonIdMap.get(fileId);
            personFileEventMap.put(personId, new Pair<>(fileId, eventList));
        }
        return personFileEventMap;
    }

    private Map<Long, List<DynamicObject>> assembleFileEventMap(Set<Long> retroSceneSet, List<Long> taskRefEventList,
                                                                Set<Long> fileIdSet, DynamicObject curCalTaskObj) {
        // Reads the current task's own dates, scene, retro date and task type. The rest of the
        // method compares every event against these values.
        Date startDate = curCalTaskObj.getDate("startdate");
        Date endDate = curCalTaskObj.getDate("enddate");
        Long payrollSceneId = curCalTaskObj.getLong("payrollscene.id");
        Date retroDate = curCalTaskObj.getDate("retrodate");
        String taskType = curCalTaskObj.getString("tasktype");
        Map<Long, List<DynamicObject>> fileEventMap = new HashMap<>(16);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_retroevent");
        QFilter filter = new QFilter("salaryfile.id", "in", fileIdSet);
        // Candidates are events with eventstatus 1 whose retro date is on or after the task's
        // retro date, limited to the files of the persons passed in.
        filter.and("eventstatus", "=", "1");
        filter.and(new QFilter("retrodate", ">=", retroDate));
        QFilter[] filterArr = null;
        // Task type 0 takes events dated strictly before the task start with consume type 1 or 2.
        // Task type 1 takes events up to and including the task end with consume type 1 or 3. For
        // example, a type 0 task starting 1 Apr keeps an event dated 15 Mar but not one dated 1
        // Apr.
        if ("0".equals(taskType)) {
            filter.and("retrodate", "<", startDate);
            filter.and("consumetasktype", "in", new String[]{"1", "2"});
            filterArr = new QFilter[]{filter};
        } else if ("1".equals(taskType)) {
            filter.and("retrodate", "<=", endDate);
            filter.and("consumetasktype", "in", new String[]{"1", "3"});
            filterArr = new QFilter[]{filter};
        } else {
            filter.and("1", "!=", 1);
            filterArr = new QFilter[]{filter};
        }
        String fields = "id,salaryfile.id,retrodate,retroreason.id,payrollscene.id,payrollscene.isenableretro,"
                + "payrollscene.isothersceneretro,payrollscene.targetscene.id,refstatus";
        DynamicObject[] retroEventObjs = helper.query(fields, filterArr);
        // Returns early only when there is neither a manual refresh list nor any queried event. If
        // events exist but the refresh list is empty, events with refstatus 2 are all dropped
        // below, because contains() finds nothing.
        if (SWCListUtils.isEmpty(taskRefEventList) && (retroEventObjs == null || retroEventObjs.length == 0)) {
            return fileEventMap;
        }
        // Each event scene's target scene is read from the scene records themselves, keyed by
        // scene id. If a key repeats, the first value is kept.
        Set<Long> sceneIdSet = Arrays.stream(retroEventObjs).map(val -> val.getLong("payrollscene.id")).collect(Collectors.toSet());
        SWCDataServiceHelper sceneHelper = new SWCDataServiceHelper("hsas_payrollscene");
        QFilter sceneFilter = new QFilter("id", "in", sceneIdSet);
        DynamicObjectCollection sceneObjs = sceneHelper.queryOriginalCollection("id,targetscene.id", new QFilter[]{sceneFilter});
        // 当前场景--对本场景或对其它场景回溯的结果
        Map<Long, Long> sceneTargetMap = sceneObjs.stream().collect(Collectors.toMap(
                v1 -> v1.getLong("id"), v2 -> v2.getLong("targetscene.id"), (o1, o2) -> o1));
        // Every queried event is checked against the current task's scene. Accepted events are
        // appended to their file's list, and their scene is added to retroSceneSet.
        for (DynamicObject eventObj : retroEventObjs) {
            Long eventId = eventObj.getLong("id");
            String refStatus = eventObj.getString("refstatus");
            Long fileId = eventObj.getLong("salaryfile.id");
            // The list is created before any filtering, so every file with a queried event gets an
            // entry, even if all its events are rejected.
            List<DynamicObject> eventList = fileEventMap.computeIfAbsent(fileId, single -> new ArrayList<>(10));
            // Events already marked refstatus 2 count again only when their id is in
            // taskRefEventList, the list of manually refreshed events. All other statuses go
            // straight to the scene check.
            if (SWCStringUtils.equals("2", refStatus)) {
                if (taskRefEventList.contains(eventId)) {
                    Long sceneId = eventObj.getLong("payrollscene.id");
                    Long targetSceneId = sceneTargetMap.get(sceneId);
                    boolean isOtherSceneRetro = eventObj.getBoolean("payrollscene.isothersceneretro");
                    // An event qualifies when its scene is the current task's scene. It also
                    // qualifies when its scene allows retro into other scenes and that scene's
                    // target is the current task's scene. Example: with current scene 10, an event
                    // in scene 20 with isothersceneretro set and target 10 is kept and 20 joins
                    // retroSceneSet. With target 30 it is dropped.
                    if (sceneId.compareTo(payrollSceneId) == 0) {
                        // retroSceneSet collects the source scenes of accepted events.
                        // assembleFileExistPeriodMap and getCalPeriodTypeBySceneId later use it to
                        // decide which earlier tasks and period types count.
                        retroSceneSet.add(sceneId);
                        eventList.add(eventObj);
                    } else {
                        if (isOtherSceneRetro && targetSceneId != null && targetSceneId.compareTo(payrollSceneId) == 0) {
                            retroSceneSet.add(sceneId);
                            eventList.add(eventObj);
                        }
                    }
                }
            } else {
                Long sceneId = eventObj.getLong("payrollscene.id");
                Long targetSceneId = sceneTargetMap.get(sceneId);
                boolean isOtherSceneRetro = eventObj.getBoolean("payrollscene.isothersceneretro");
                if (sceneId.compareTo(payrollSceneId) == 0) {
                    eventList.add(eventObj);
                    retroSceneSet.add(sceneId);
                } else {
                    if (isOtherSceneRetro && targetSceneId != null && targetSceneId.compareTo(payrollSceneId) == 0) {
                        eventList.add(eventObj);
                        retroSceneSet.add(sceneId);
                    }
                }
            }
        }
        return fileEventMap;
    }

    /**
     * 在薪酬核算过程中，处理回溯的入参、执行回溯核算、汇总回溯结果以及更新核算记录数据
     *
     * @param retroSceneSet                         回溯核算场景ID集合
     * @param curCalTaskObj                         当前核算任务
     * @param personFileEventMap                    核算人员的档案基础事件
     * @param successRetroTaskPersonMap             回溯核算任务成功核算人员的对应关系
     * @return 1-回溯完成；2-未回溯或回溯失败；3-汇总回溯结果后核算被终止
     */
    public String assembleParamAndExecuteRetroCal(Set<Long> retroSceneSet, DynamicObject curCalTaskObj,
                                                  Map<Long, Pair<Long, List<DynamicObject>>> personFileEventMap,
                                                  Map<Long, List<Long>> successRetroTaskPersonMap) {
        // Per current person, the events that will be marked referenced once that person receives
        // a retro result. Entries are removed for persons whose rerun failed.
        Map<Long, Map<Long, DynamicObject>> needUpdateStateEventMap = new HashMap<>(16);
        Map<Long, Long> fileRetroReasonMap = new HashMap<>(16);
        Map<Long, Long> fileCurPersonMap = new HashMap<>(16);
        // Picks each person's earliest event as the trigger, and fills fileCurPersonMap and
        // fileRetroReasonMap as side outputs. Persons without events get an empty
        // needUpdateStateEventMap entry but no trigger.
        Map<Long, Pair<Long, DynamicObject>> personRetroEventMap = assemblePersonEventMap(fileCurPersonMap, fileRetroReasonMap,
                personFileEventMap, needUpdateStateEventMap);
        logger.info("needUpdateStateEventMap:{}", needUpdateStateEventMap.keySet());
        // Filled by assembleFileNeedRetroTaskMap with period id to original task id for every
        // period that will be rerun. Its keys become the period list offered to the extension
        // point.
        Map<Long, Long> periodSrcTaskMap = new HashMap<>(16);
        // 档案ID和要回溯原核算任务的对应关系
        Map<Long, List<Long>> needReetroTaskFileMap = assembleFileNeedRetroTaskMap(retroSceneSet, periodSrcTaskMap,
                curCalTaskObj, personRetroEventMap.values());
        logger.info("needReetroTaskFileMap:{}", needReetroTaskFileMap.size());
        if (needReetroTaskFileMap.size() == 0) {
            // 当前任务无需要回溯的人
            return "2";
        }
        // 薪资核算规则
        Long calRuleId = curCalTaskObj.getLong("calrulev.id");
        // Item id to item name for the current rule version, handed to extension plugins. The next
        // step builds the rule's retro pairs, keeping only configuration rows whose target item
        // belongs to this rule.
        Map<Long, String> ruleItemMap = assembleRuleItemMap(calRuleId);
        // 回溯配置项
        Map<Long, Long> retroItemRefMap = assembleRetroItemRefMap(calRuleId, curCalTaskObj.getLong("payrollgroup.retrocfg.id"));
        // These periods go to executeRetroCfgExtService. When a plugin returns a non-empty item
        // period list, that list replaces the rule pairs in assemblePersonItemResultAndSave. It
        // can then also supply a different target item per set of periods.
        List<Long> periodIdList = periodSrcTaskMap.keySet().stream().collect(Collectors.toList());
        // 回溯配置的期间，扩展点
        List<Map<String, Object>> itemRetroPeriodList = executeRetroCfgExtService(periodIdList, curCalTaskObj.getLong("id"),
                calRuleId, ruleItemMap);
        // 回溯配置项及扩展配置均为空时不回溯
        if (retroItemRefMap.size() == 0 && SWCListUtils.isEmpty(itemRetroPeriodList)) {
            return "2";
        }
        // Termination is checked before any retro task is created, again after the reruns, and
        // again after the differences are cached. Only the last check returns 3, because by then
        // results have already been merged into personItemRetroResultMap.
        if (CalUtils.isTerminationCal(Long.valueOf(recordId))) {
            logger.info("RetroService isTerminationCal record:{}", recordId);
            return "2";
        }
        // Output of createRetroTaskAndAddPerson: retro calculation person id to salary file id.
        // addRetroRecordRef uses it to trace a failed rerun person back to the file and then to
        // the current person.
        Map<Long, Long> reteroPersonFileMap = new HashMap<>(16);
        // 回溯核算任务
        Map<Long, List<Pair<Long, Long>>> retroTaskPersonMap = createRetroTaskAndAddPerson(reteroPersonFileMap,
                needReetroTaskFileMap, curCalTaskObj);
        logger.info("retroTaskPersonMap:{}", retroTaskPersonMap.size());
        // Passes the retro tasks and their persons to RetroCalHelper.generateRetroTaskRecord. The
        // returned map from retro task to record id goes unchanged to every rerun in
        // executeRetroCal.
        Map<Long, Long> retroTaskRecordMap = RetroCalHelper.generateRetroTaskRecord(recordId, retroTaskPersonMap);
        logger.info("retroTaskRecordMap:{}", retroTaskRecordMap.size());
        List<Map<String, Object>> responseList = new ArrayList<>(10);
        logger.info("executeRetroCal begin");
        // responseList is filled in place by the reruns. Each response carries success, calTaskId
        // and a data list of per-person success, calPersonId, message and itemList.
        // addRetroRecordRef and assembleRetroTaskFileItemResult read these.
        executeRetroCal(responseList, recordId, retroTaskPersonMap, retroTaskRecordMap);
        logger.info("executeRetroCal end");
        if (CalUtils.isTerminationCal(Long.valueOf(recordId))) {
            logger.info("RetroService isTerminationCal record:{}", recordId);
            return "2";
        }
        // 回溯：回溯核算引用汇总任务、回溯核算任务对应人员引用回溯核算记录
       String failType = addRetroRecordRef(recordId, responseList, failPersonMap, fileCurPersonMap, reteroPersonFileMap,
               successRetroTaskPersonMap);
       // failType 1 means no failure was reported. 3 means a whole task failed, or every person in
       // a task failed, and it ends the retro with 2. 2 means some persons failed; their current
       // persons are removed below before continuing.
       if (SWCStringUtils.equals("3", failType)) {
           logger.info("retro cal has fail, terminate current cal");
           return "2";
       }
       // After a partial failure, the failed current persons are removed from both event maps.
       // Their events are then neither marked referenced nor stored in the task-event reference
       // rows, so they are offered again on a later run.
       if (SWCStringUtils.equals("2", failType)) {
            for (Long failPersonId : failPersonMap.keySet()) {
                needUpdateStateEventMap.remove(failPersonId);
                personFileEventMap.remove(failPersonId);
            }
       }
       // 回溯配置项
        collectRetroCfgItem(retroItemRefMap, itemRetroPeriodList);
        logger.info("assembleAndCacheFileResultDiff begin");
        // retroCfgItemMap, filled just above by collectRetroCfgItem, must be complete before this
        // call, because the currency step inside reads it for every amount difference. The
        // returned set holds the current persons that received at least one target item value.
        Set<Long> retroSuccessPersonIds = assembleAndCacheFileResultDiff(fileRetroReasonMap, curCalTaskObj.getLong("id"),
                retroTaskPersonMap, responseList, retroItemRefMap, periodSrcTaskMap, itemRetroPeriodList);
        logger.info("assembleAndCacheFileResultDiff finish");
        if (CalUtils.isTerminationCal(Long.valueOf(recordId))) {
            logger.info("RetroService isTerminationCal");
            return "3";
        }
        logger.info("updateRetroEventRefed begin");
        List<DynamicObject> eventObjList = new ArrayList<>(10);
        // Only persons with a retro result have their events marked refstatus 2. Events of other
        // persons keep their status, so assembleFileEventMap offers them again on the next
        // calculation.
        for (Entry<Long, Map<Long, DynamicObject>> eventEntry : needUpdateStateEventMap.entrySet()) {
            Long personId = eventEntry.getKey();
            if (!retroSuccessPersonIds.contains(personId)) {
                continue;
            }
            Map<Long, DynamicObject> eventMap = eventEntry.getValue();
            eventObjList.addAll(eventMap.values());
        }
        // All marked events are saved in one batch. An empty list still runs one query with an
        // empty id filter.
        updateRetroEventRefed(eventObjList);
        logger.info("updateRetroEventRefed end");
        logger.info("saveRetroEventTaskRefData begin");
        // Rewrites the task-event reference rows for every person still in personFileEventMap.
        // This includes files whose event list was empty, and files whose persons got no result.
        saveRetroEventTaskRefData(curCalTaskObj.getLong("id"), personFileEventMap.values());
        logger.info("saveRetroEventTaskRefData end");
        return "1";
    }

    /**
     * 收集回溯的配置项
     * @param retroItemRefMap 本期规则项与回溯的规则项
     * @param itemRetroPeriodList 回溯配置的期间，扩展点
     */
    private void collectRetroCfgItem(Map<Long, Long> retroItemRefMap, List<Map<String, Object>> itemRetroPeriodList) {
        // Both sides of every rule pair and every extension pair are collected. A currency lookup
        // then works whether srcItemToTargetItem asks for the source item or the target item.
        Set<Long> slItemIdSet = new HashSet<>(16);
        slItemIdSet.addAll(retroItemRefMap.keySet());
        slItemIdSet.addAll(retroItemRefMap.values());
        if (!SWCListUtils.isEmpty(itemRetroPeriodList)) {
            for (Map<String, Object> tempMap : itemRetroPeriodList) {
                slItemIdSet.add(MapUtils.getLong(tempMap, "itemId"));
                slItemIdSet.add(MapUtils.getLong(tempMap, "targetItemId"));
            }
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryitem");
        QFilter filter = new QFilter("id", "in", slItemIdSet);
        DynamicObjectCollection itemList = helper.queryOriginalCollection("id,outputcurrency.id,outputcurrency.name",
                new QFilter[]{filter});
        // The map is created once and afterwards only added to. A second run on the same instance
        // keeps the items loaded earlier and overwrites those loaded again.
        if (retroCfgItemMap == null) {
            retroCfgItemMap = new HashMap<>(16);
        }
        retroCfgItemMap.putAll(itemList.stream().collect(Collectors.toMap(item -> item.getLong("id"), item -> item)));
    }

    /**
     * 执行回溯的扩展服务
     * @param periodIdList 回溯的期间List
     * @param taskId 当前核算任务ID
     * @param calRuleId 薪资核算规则版本ID
     * @param ruleItemMap 薪资核算规则的项目
     * @return 回溯配置的期间，扩展点
     */
    public List<Map<String, Object>> executeRetroCfgExtService(List<Long> periodIdList, Long taskId, Long calRuleId,
                                                                Map<Long, String> ruleItemMap) {
        // The event carries the rerun periods, the task, the rule version and the rule's items. A
        // plugin reports its item pairs back through the same event object, which is why its list
        // is read after the call.
        RetroCfgEventArgs event = new RetroCfgEventArgs(periodIdList, taskId, calRuleId, ruleItemMap);
        ISalaryCalExtPlugin salaryCalExtPlugin = new SalaryCalExtPlugin();
        HRPluginProxy<ISalaryCalExtPlugin> hrPluginProxy = HRPlugInProxyFactory.create(salaryCalExtPlugin,
                    ISalaryCalExtPlugin.class, ISalaryCalExtPlugin.class.getName(), null);
        // callReplaceIfPresent lets a registered implementation of ISalaryCalExtPlugin replace the
        // standard SalaryCalExtPlugin for this call. Whichever handler runs fills the event in
        // place, and the lambda's null return is ignored.
        hrPluginProxy.callReplaceIfPresent(plugin -> {
            plugin.onHandleRetroItemCfg(event);
            return null;
        });
        return event.getItemRetroPeriodList();
    }

    /**
     * Writes one reference row per salary file for the current task, with the file's events in the
     * multi-select mulretroevent. getTaskRefRetroEvent reads these rows back as the list of
     * already handled events.
     */
    private void saveRetroEventTaskRefData(Long curTaskId, Collection<Pair<Long, List<DynamicObject>>> eventCollection) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_eventtaskref");
        Long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        List<DynamicObject> taskEventRefObjs = new ArrayList<>(10);
        List<Long> salaryFileIdList = new ArrayList<>(10);
        for (Pair<Long, List<DynamicObject>> fileEvent : eventCollection) {
            Long fileId = fileEvent.getKey();
            List<DynamicObject> eventObjs = fileEvent.getValue();
            DynamicObject retroEventTaskRefObj = helper.generateEmptyDynamicObject();
            retroEventTaskRefObj.set("curtask", curTaskId);
            retroEventTaskRefObj.set("salaryfile", fileId);
            retroEventTaskRefObj.set("creator", userId);
            retroEventTaskRefObj.set("modifier", userId);
            retroEventTaskRefObj.set("createtime", now);
            retroEventTaskRefObj.set("modifytime", now);
            DynamicObjectCollection mulRetroEvent = retroEventTaskRefObj.getDynamicObjectCollection("mulretroevent");
            for (DynamicObject eventObj : eventObjs) {
                DynamicObject mulObj = mulRetroEvent.addNew();
                // fbasedataid holds the event id as the multi-select link. getTaskRefRetroEvent
                // reads the same field back with getPkValue.
                mulObj.set("fbasedataid", eventObj.getLong("id"));
            }
            salaryFileIdList.add(fileId);
            taskEventRefObjs.add(retroEventTaskRefObj);
        }
        // Existing rows for this task and these files are deleted before saving, so a repeated run
        // replaces each file's row instead of adding a second one.
        QFilter deleteFilter = new QFilter("curtask.id", "=", curTaskId);
        deleteFilter.and("salaryfile.id", "in", salaryFileIdList);
        helper.deleteByFilter(new QFilter[]{deleteFilter});
        helper.save(taskEventRefObjs.toArray(new DynamicObject[0]));
    }

    /**
     * Marks events as handled. Once marked, assembleFileEventMap skips them on later runs unless
     * they appear in the manual refresh list.
     */
    private void updateRetroEventRefed(Collection<DynamicObject> needUpdateStateEvents) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_retroevent");
        List<Long> eventIdList = needUpdateStateEvents.stream().map(single -> single.getLong("id"))
                .collect(Collectors.toList());
        // The events are loaded again by id with only id and refstatus, so the save touches only
        // the status and not the other fields carried by the passed objects.
        DynamicObject[] eventObjs = helper.query("id,refstatus", new QFilter[]{new QFilter("id", "in", eventIdList)});
        for (DynamicObject event : eventObjs) {
            event.set("refstatus", "2");
        }
        helper.save(eventObjs);
    }

    /**
     * Goes through every rerun response. Failed persons are traced from calculation person to file
     * to current person and recorded with their message in failPersonMap. Successful retro persons
     * are appended under their retro task id in the caller's map, here named retroTaskPersonMap. A
     * status string is returned.
     */
    private String addRetroRecordRef(String recordIdStr, List<Map<String, Object>> responseList, Map<Long, String> failPersonMap,
                           Map<Long, Long> fileCurPersonMap, Map<Long, Long> reteroPersonFileMap, Map<Long, List<Long>> retroTaskPersonMap) {
        Long recordId = Long.valueOf(recordIdStr);
        String successType = "1";
        for (Map<String, Object> response : responseList) {
            Boolean success = (Boolean) response.get("success");
            if (success) {
                // calTaskId is converted through its string form, so the lookup works whether the
                // response holds a Long or another numeric value.
                Long retroTaskId = Long.valueOf(response.get("calTaskId") + "");
                List<Long> successPersonIdList = retroTaskPersonMap.computeIfAbsent(retroTaskId, single -> new ArrayList<>(10));
                List<Map<String, Object>> dataList = (List<Map<String, Object>>) response.get("data");
                List<Map<String, Object>> failList = dataList.stream()
                        .filter(obj -> !((Boolean) obj.get("success"))).collect(Collectors.toList());
                // 回溯核算失败，人员ID必须是核算人员ID
                for (Map<String, Object> fail : failList) {
                    Long calPersonId = (Long) fail.get("calPersonId");
                    Long salaryFileId = reteroPersonFileMap.get(calPersonId);
                    String message = (String) fail.get("message");
                    // A failure is reported only when the file has a current person in this run. A
                    // retro person whose file or current person cannot be found is dropped
                    // silently.
                    Long curPersonId = fileCurPersonMap.get(salaryFileId);
                    if (curPersonId != null) {
                        failPersonMap.put(curPersonId, message);
                    }
                }
                List<Map<String, Object>> successList = dataList.stream().filter(
                        obj -> ((Boolean) obj.get("success"))).collect(Collectors.toList());
                for (Map<String, Object> succ : successList) {
                    successPersonIdList.add((Long) succ.get("calPersonId"));
                }
                // A failing response raises the status, and status 3 is never lowered. Example:
                // task A with all persons failed sets 3, and a later task B with one of two
                // persons failed keeps 3. The call then returns 3.
                if (!SWCListUtils.isEmpty(failList)) {
                    if (failList.size() == dataList.size()) {
                        successType = "3";
                    } else if (!SWCStringUtils.equals("3", successType)) {
                        successType = "2";
                    }
                }
            } else {
                successType = "3";
            }
        }
        // The record is flagged fcontainretrocal = 1 after the loop whatever the outcome,
        // including when every rerun failed.
        String updateSql = "update t_hsas_calrecord set fcontainretrocal = ? ,fmodifytime = ? where fid = ? ";
        Object[] paramArr = {"1", new Date(), recordId};
        SWCDbUtil.execute(SWCConstants.SWC_ROUETE, updateSql, paramArr);
        return successType;
    }

    /**
     * 查询重新组装列数据，保存回溯结果
     * @param fileRetroReasonMap 档案和回溯原因ID
     * @param curTaskId 当前核算任务ID
     * @param retroTaskPersonMap 回溯核算任务对应的核算人员列表
     * @param responseList 回溯核算的返回结果
     * @param retroItemRefMap 薪资核算规则配置的回溯项目
     * @param itemRetroPeriodList 回溯配置的期间，扩展点
     * @param periodSrcTaskMap 回溯大期间和原核算任务的对应关系
     * @return 回溯成功的核算人员Id集合
     */
    public Set<Long> assembleAndCacheFileResultDiff(Map<Long, Long> fileRetroReasonMap, Long curTaskId,
                                                    Map<Long, List<Pair<Long, Long>>> retroTaskPersonMap,
                                                    List<Map<String, Object>> responseList, Map<Long, Long> retroItemRefMap,
                                                    Map<Long, Long> periodSrcTaskMap,
                                                    List<Map<String, Object>> itemRetroPeriodList) {
        // Collects the person and task mappings, loads the comparison values on both sides, and
        // hands them to assemblePersonItemResultAndSave. It merges the per-person results into the
        // shared field and returns their keys.
        List<Long> retroTaskIdList = new ArrayList<>(10);
        List<Long> fileIdList = new ArrayList<>(10);
        // 回溯任务和人员的映射
        Map<Long /* 回溯核算任务ID*/, Map<Long /*档案ID*/, Long /*核算人员ID*/>> retroFilePersonMap = new HashMap<>(16);
        Map<Long /* 原核算任务ID*/, Map<Long /*档案ID*/, Long /*核算人员ID*/>> srcFilePersonMap = new HashMap<>(16);
        Map<Long /*档案ID*/, Long /*当前核算人员ID*/> curFilePersonMap = new HashMap<>(16);
        Map<Long /*档案ID*/, Map<Long /*回溯任务ID*/, Long /*被回溯任务ID*/>> fileRetroSrcTaskMap = new HashMap<>(16);
        Map<Long /*人员ID*/, Long /* 核算结果ID*/> srcPersonResultIdMap = new HashMap<>(16);
        Map<Long /*人员ID*/, Long /* 档案ID*/> retroPersonFileMap = new HashMap<>(16);
        // Flattens the retro task persons into a task list, a file list, a map from retro task to
        // file to person, and a map from retro person to file. The file list repeats a file that
        // sits in several retro tasks.
        assembleRetroTaskFilePerson(retroTaskPersonMap, retroTaskIdList, fileIdList, retroFilePersonMap, retroPersonFileMap);
        // Decides for each file which task each retro task is compared against. It loads the
        // persons and result ids on those comparison tasks and the file's person on the current
        // task.
        assembleCurAndSrcFilePerson(srcPersonResultIdMap, fileRetroSrcTaskMap, curTaskId, retroTaskIdList, fileIdList,
                curFilePersonMap, srcFilePersonMap);
        // 原核算
        Map<Long /*TaskId*/, Map<Long /*档案ID*/, Map<Long/*ItemId*/, BigDecimal /*itemValue*/>>> srcTaskFileItemResult
                = assembleSrcTaskFileItemResult(srcPersonResultIdMap, srcFilePersonMap, retroItemRefMap.keySet());
        // 回溯核算
        Map<Long /*TaskId*/, Map<Long /*档案ID*/, Map<Long/*ItemId*/, BigDecimal /*itemValue*/>>> retroTaskFileItemResult
                = assembleRetroTaskFileItemResult(retroTaskIdList, responseList, retroItemRefMap.keySet(), retroPersonFileMap);
        // The comparison values come from the stored calculation tables of the matched persons.
        // The rerun values come from the responses, keeping only rows whose dates equal the retro
        // task's own start and end. Both sides load only items in retroItemRefMap's keys.
        Map<Long /*核算人员ID*/, Map<String /*项目编码*/, BigDecimal /*itemValue*/>> personItemResult = assemblePersonItemResultAndSave(
                itemRetroPeriodList, fileRetroReasonMap, curTaskId, srcTaskFileItemResult, retroTaskFileItemResult,
                fileRetroSrcTaskMap, retroFilePersonMap, srcFilePersonMap, curFilePersonMap, retroItemRefMap);
        // putAll replaces a person's whole item map if the same person was already present from an
        // earlier call on this instance. The two maps are not combined item by item.
        personItemRetroResultMap.putAll(personItemResult);
        logger.info("personItemResult:{}", personItemResult.size());
        return personItemResult.keySet();
    }


    /**
     * Converts an amount from the retro task's group currency (orgCurrency) into the current
     * task's calculation currency. Nothing happens when the calculation currency is missing or the
     * same. A missing rate ends the run with a KDBizException, and a bad rate date string surfaces
     * as the declared exception.
     */
    private BigDecimal getExrateValue(Map<String, Object> calTaskMap, BigDecimal value,
                                      Pair<Long, String> orgCurrency, Map<String, ExchangeRateInfo> exrateCacheMap) throws Exception {
        Long calCurrencyId = MapUtils.getLong(calTaskMap, "calCurrencyId");
        String calCurrencyName = MapUtils.getString(calTaskMap, "calCurrencyName");
        Long exratetableId = MapUtils.getLong(calTaskMap, "exratetableId");
        Date exratedate = SWCDateTimeUtils.parseDate((String) calTaskMap.get("exratedate"), "yyyy-MM-dd");
        // Rates are cached per "calculation currency@source currency" pair for the whole
        // summation. For example, ids 1 and 2 give key "1@2", and the rate is fetched only once.
        String key = calCurrencyId + "@" + orgCurrency.getKey();
        //同币种不用转换
        if (calCurrencyId != null && !calCurrencyId.equals(orgCurrency.getKey())) {
            ExchangeRateInfo info = exrateCacheMap.get(key);
            if (null == info) {
                info = ExchangeRateHelper.getExchangeRateInfo(orgCurrency.getKey(), calCurrencyId, exratetableId, exratedate);
                if (null == info) {
                    throw new KDBizException(ResManager.loadKDString("币种“{0}”与核算币种“{1}”未维护汇率值，请处理。",
                            "RetroService_7", "swc-hscs-business",
                            new Object[]{orgCurrency.getValue(), calCurrencyName}));
                }
                exrateCacheMap.put(key, info);
            }
            if (null != info) {
                // With quote type true the amount is divided by the rate at CalUtils.getMaxScale()
                // decimals, rounding down; otherwise it is multiplied. For example, 100 with rate
                // 4 becomes 25 or 400.
                if (info.getQuoteType()) {
                    value = value.divide(info.getExchangeRate(), CalUtils.getMaxScale(), RoundingMode.DOWN);
                } else {
                    value = value.multiply(info.getExchangeRate());
                }
            }
        }
        return value;
    }

    /**
     * 组装人员项目维度的结果
     * @param itemRetroPeriodList 回溯配置的期间，扩展点
     * @param fileRetroReasonMap 档案和回溯原因ID对应关系
     * @param curTaskId 当前核算任务ID
     * @param srcTaskFileItemResult 原核算任务TaskId和档案ID和项目ID的对应关系
     * @param retroTaskFileItemResult 回溯核算任务TaskId和档案ID和项目ID的对应关系
     * @param fileRetroSrcTaskMap 档案ID、回溯任务ID和被回溯任务ID的对应关系
     * @param retroFilePersonMap 回溯核算任务ID、档案ID和人员的映射关系
     * @param srcFilePersonMap 被回溯核算任务ID、档案ID和人员的映射关系
     * @param curFilePersonMap 当前核算的档案和人员的映射关系
     * @param retroItemRefMap 本期规则项与回溯的规则项
     * @return 人员项目维度的结果
     */
    public Map<Long, Map<String, BigDecimal>> assemblePersonItemResultAndSave(List<Map<String, Object>> itemRetroPeriodList,
                                                                               Map<Long, Long> fileRetroReasonMap,
                                                                               Long curTaskId,
                                                                               Map<Long, Map<Long, Map<Long, BigDecimal>>> srcTaskFileItemResult,
                                                                               Map<Long, Map<Long, Map<Long, BigDecimal>>> retroTaskFileItemResult,
                                                                               Map<Long, Map<Long, Long>> fileRetroSrcTaskMap,
                                                                               Map<Long, Map<Long, Long>> retroFilePersonMap,
                                                                               Map<Long, Map<Long, Long>> srcFilePersonMap,
                                                                               Map<Long, Long> curFilePersonMap,
                                                                               Map<Long, Long> retroItemRefMap) {
        // A non-empty extension list takes over completely. The rule pairs in retroItemRefMap are
        // then not used for pairing, and the target items come from the extension's targetItemId
        // values.
        boolean isExtRetroCfg = false; // 区分通过扩展和通过薪酬规则配置回溯
        if (!SWCListUtils.isEmpty(itemRetroPeriodList)) {
            isExtRetroCfg = true;
        }
        Map<Long, String> targetItemUniquecodeMap = new HashMap<>(16);
        Map<Long, Long> itemTypeMap = new HashMap<>(16);
        Set<Long> targetItemIdSet;
        // The target items decide the unique codes and data types loaded next. A target item
        // missing from this set ends up without a code and type later.
        if (isExtRetroCfg) {
            targetItemIdSet = itemRetroPeriodList.stream().map(single -> (Long) single.get("targetItemId")).collect(Collectors.toSet());
        } else {
            targetItemIdSet = retroItemRefMap.values().stream().collect(Collectors.toSet());
        }
        // Fills target item to unique code and target item to data type id. The final step keys
        // results by that code and picks currency handling by that type.
        assembleItemUniquecodeAndType(targetItemIdSet, targetItemUniquecodeMap, itemTypeMap);
        Map<Long /*档案ID*/, Map<Long /*被回溯任务ID*/, Long /*回溯任务ID*/>> fileSrcRetroTaskMap = new HashMap<>(16);
        // 核算人员、核算项目与回溯列表的映射关系
        Map<Long /*人员ID*/, Map<Long /*项目ID*/, List<Map<String, Object>>>> personItemEntryMapTemp = new HashMap<>(16);
        // Inverts each file's map from retro task to comparison task. The extension branch can
        // then go from a period's original task to the retro task that reran it.
        for (Entry<Long, Map<Long, Long>> entry : fileRetroSrcTaskMap.entrySet()) {
            Map<Long, Long> taskPair = entry.getValue();
            Map<Long, Long> srcRetroTaskMap = fileSrcRetroTaskMap.computeIfAbsent(entry.getKey(), single -> new HashMap<>(0));
            for (Entry<Long, Long> taskEntry : taskPair.entrySet()) {
                srcRetroTaskMap.put(taskEntry.getValue(), taskEntry.getKey());
            }
        }
        // Re-keys both result sets from task, file, item to file, task, item, so a file's values
        // per task can be fetched directly inside the person loop.
        Map<Long, Map<Long, Map<Long, BigDecimal>>> srcFileTaskItemResult = convertToFileTaskItemResult(srcTaskFileItemResult);
        Map<Long, Map<Long, Map<Long, BigDecimal>>> retroFileTaskItemResult = convertToFileTaskItemResult(retroTaskFileItemResult);
        // Period to original task for every task with loaded original results. If two tasks share
        // a period, the one read last wins.
        Map<Long, Long> periodSrcTaskMap = assemblePeriodSrcTaskMap(srcTaskFileItemResult.keySet());
        Map<Long, Long> retroPersonTaskMap = new HashMap<>(16);
        Map<Long, Long> retroCurPersonMap = new HashMap<>(16);
        Map<Long, Map<Long, Map<String, Object>>> filePersonRetroResult = new HashMap<>(16);
        // Iterates the current task's persons by file. Files with no matched retro task in
        // fileRetroSrcTaskMap produce no retro result entry and no difference.
        for (Entry<Long, Long> personEntry : curFilePersonMap.entrySet()) {
            Long fileId = personEntry.getKey();
            Long personId = personEntry.getValue();
            Map<Long, Map<String, Object>> personRetroResult = filePersonRetroResult.computeIfAbsent(fileId, single -> new HashMap<>(0));
            if (isExtRetroCfg) {
                // 原核算任务--回溯核算任务
                Map<Long, Long> srcRetroTaskMap = fileSrcRetroTaskMap.get(fileId);
                if (srcRetroTaskMap == null) {
                    continue;
                }
                // Each extension map must supply itemId, targetItemId and periodIdList. Maps
                // missing any of these are skipped without an error.
                for (Map<String, Object> extItemMap : itemRetroPeriodList) {
                    if (extItemMap.get("itemId") == null || extItemMap.get("targetItemId") == null) {
                        continue;
                    }
                    Long retroItemId = (Long) extItemMap.get("itemId");
                    Long targetItemId = (Long) extItemMap.get("targetItemId");
                    if (extItemMap.get("periodIdList") == null) {
                        continue;
                    }
                    // 大期间-原核算任务-原核算人员-原核算结果-回溯结果-回溯核算任务-回溯核算人员-回溯核算结果
                    // 回溯核算任务通过大期间和被回溯核算任务ID获取
                    List<Long> periodIdList = (List<Long>) extItemMap.get("periodIdList");
                    // For each period the chain is period, then original task, then this file's
                    // retro task, then the file's person on each side; a missing link skips the
                    // period. Example: period P maps to original task S, and file F maps S to
                    // retro task R. The difference is then F's value in R minus its value in S.
                    for (Long period : periodIdList) {
                        Long srcTaskId = periodSrcTaskMap.get(period); // 大期间--原核算任务
                        Long retroTaskId = srcRetroTaskMap.get(srcTaskId);
                        Map<Long, Long> srcFilePerson = srcFilePersonMap.get(srcTaskId);
                        Map<Long, Long> retroFilePerson = retroFilePersonMap.get(retroTaskId);
                        if (srcFilePerson == null || retroFilePerson == null) {
                            continue;
                        }
                        Long retroPersonId = retroFilePerson.get(fileId);
                        Long srcPersonId = srcFilePerson.get(fileId);
                        if (retroPersonId == null || srcPersonId == null) {
                            continue;
                        }
                        retroPersonTaskMap.put(retroPersonId, retroTaskId);
                        retroCurPersonMap.put(retroPersonId, personId);
                        // A retro result entry is created once per retro person of the file, even
                        // if no item later has a value for it.
                        if (!personRetroResult.containsKey(retroPersonId)) {
                            Map<String, Object> retroResult = new HashMap<>(16);
                            retroResultList.add(retroResult);
                            retroResult.put("curTaskId", curTaskId);
                            retroResult.put("curPersonId", personId);
                            retroResult.put("srcPersonId", srcPersonId);
                            retroResult.put("retroPersonId", retroPersonId);
                            personRetroResult.put(retroPersonId, retroResult);
                        }
                        Map<Long, Map<Long, BigDecimal>> srcTaskItemResult = srcFileTaskItemResult.get(fileId);
                        Map<Long, Map<Long, BigDecimal>> retroTaskItemResult = retroFileTaskItemResult.get(fileId);
                        // Continues when either side has results for its task, and then builds a
                        // row when either side has the item. A value missing on one side counts as
                        // zero in assembleSingleItemResult.
                        if (srcTaskItemResult != null && srcTaskItemResult.get(srcTaskId) != null ||
                                retroTaskItemResult != null && retroTaskItemResult.get(retroTaskId) != null) {
                            Map<Long, BigDecimal> srcItemResult = srcTaskItemResult == null ? new HashMap<>(0): srcTaskItemResult.get(srcTaskId);
                            Map<Long, BigDecimal> retroItemResult = retroTaskItemResult == null ? new HashMap<>(0):retroTaskItemResult.get(retroTaskId);
                            if ((retroItemResult != null && retroItemResult.get(retroItemId) != null) ||
                                    (srcItemResult != null && srcItemResult.get(retroItemId) != null)) {
                                assembleSingleItemResult(fileRetroReasonMap, personItemEntryMapTemp, fileId, retroItemId,
                                        targetItemId, retroPersonId, srcItemResult, retroItemResult);
                            }
                        }
                    }
                }
            } else {
                // 按薪酬规则配置的回溯项目计算差额
                for (Entry<Long, Long> itemEntry : retroItemRefMap.entrySet()) {
                    // Each configured pair is compared for every retro task of the file against
                    // the task paired with it. The pair may be the original task, or the previous
                    // retro version chosen in assembleCurAndSrcFilePerson.
                    Long retroItemId = itemEntry.getKey();
                    Long targetItemId = itemEntry.getValue();
                    Map<Long, Map<Long, BigDecimal>> srcTaskItemResult = srcFileTaskItemResult.get(fileId);
                    Map<Long, Map<Long, BigDecimal>> retroTaskItemResult = retroFileTaskItemResult.get(fileId);
                    Map<Long, Long> retroSrcTaskMap = fileRetroSrcTaskMap.get(fileId);   // <回溯任务，原核算任务>
                    if (retroSrcTaskMap == null) {
                        continue;
                    }
                    for (Entry<Long, Long> task : retroSrcTaskMap.entrySet()) {
                        Long retroTaskId = task.getKey();
                        Long srcTaskId = task.getValue();
                        Map<Long, Long> srcFilePerson = srcFilePersonMap.get(srcTaskId);
                        Map<Long, Long> retroFilePerson = retroFilePersonMap.get(retroTaskId);
                        if (srcFilePerson == null || retroFilePerson == null) {
                            continue;
                        }
                        Long retroPersonId = retroFilePerson.get(fileId);
                        Long srcPersonId = srcFilePerson.get(fileId);
                        if (retroPersonId == null || srcPersonId == null) {
                            continue;
                        }
                        retroPersonTaskMap.put(retroPersonId, retroTaskId);
                        retroCurPersonMap.put(retroPersonId, personId);
                        if (!personRetroResult.containsKey(retroPersonId)) {
                            Map<String, Object> retroResult = new HashMap<>(16);
                            retroResultList.add(retroResult);
                            retroResult.put("curTaskId", curTaskId);
                            retroResult.put("curPersonId", personId);
                            retroResult.put("srcPersonId", srcPersonId);
                            retroResult.put("retroPersonId", retroPersonId);
                            personRetroResult.put(retroPersonId, retroResult);
                        }
                        // The comparison side may be an earlier retro version rather than the
                        // original task. The row then holds only the change since that earlier
                        // rerun, not the full difference from the original calculation.
                        Map<Long, BigDecimal> srcItemResult = srcTaskItemResult.get(srcTaskId);
                        Map<Long, BigDecimal> retroItemResult = retroTaskItemResult.get(retroTaskId);
                        if ((retroItemResult != null && retroItemResult.get(retroItemId) != null) ||
                                (srcItemResult != null && srcItemResult.get(retroItemId) != null)) {
                            assembleSingleItemResult(fileRetroReasonMap, personItemEntryMapTemp, fileId, retroItemId, targetItemId,
                                    retroPersonId, srcItemResult, retroItemResult);
                        }
                    }
                }
            }
        }
        logger.info("personItemEntryMapTemp:{}", personItemEntryMapTemp.size());
        // Passes the raw per-item difference rows on for currency conversion, rounding and
        // summation per current person.
        return handlePersonItemResult(personItemEntryMapTemp, curTaskId, retroCurPersonMap, itemTypeMap, retroPersonTaskMap,
                targetItemUniquecodeMap);
    }

    /**
     * 根据核算任务列表，查询当前核算任务和大期间的一一对应关系
     *
     * @param taskIdSet 核算任务ID集合
     * @return 当前核算任务和大期间的一一对应关系，key-大期间ID；value-核算任务ID
     */
    public Map<Long, Long> assemblePeriodSrcTaskMap(Set<Long> taskIdSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter filter = new QFilter("id", "in", taskIdSet);
        DynamicObjectCollection taskObjs = helper.queryOriginalCollection("id,period.id", new QFilter[]{filter});
        // Duplicate periods keep the task read last, matching the merge function. The map is read
        // with a period to find the original task to compare against.
        return taskObjs.stream().collect(Collectors.toMap(v1 -> v1.getLong("period.id"), v2 -> v2.getLong("id"), (v1, v2) -> v2));
    }

    /**
     * Builds the scale and rounding id for each item, used to round the summed result. Amount
     * items with an output currency take that currency's amtprecision and record the currency id,
     * which later skips task-level conversion. Amount items without one use the current task
     * currency's precision. Other types use the item's own data precision.
     */
    private Map<Long, Map<String, Object>> assembleItemInfoMap(Set<Long> targetItemIdSet, int amtPrecision) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryitem");
        String selectProperties = "id,name,number,uniquecode,datatype.showtype,dataprecision.scale,dataround.id,datalength,outputcurrency";
        QFilter filter = new QFilter("id", "in", targetItemIdSet);
        DynamicObject[] itemObjs = helper.query(selectProperties, new QFilter[]{filter});
        Map<Long /*项目ID*/, Map<String /*name*/, Object /*value*/>> itemInfoMap = new HashMap<>(16);
        int scale;
        DynamicObject outputCurrency = null;
        for (DynamicObject itemObj : itemObjs) {
            Map<String, Object> itemInfo = itemInfoMap.computeIfAbsent(itemObj.getLong("id"), single -> new HashMap<>(0));
            // Example: an amount item without output currency in a task whose currency precision
            // is 2 gets scale 2. A number item with data precision 4 gets scale 4.
            if (SWCStringUtils.equals("amount", itemObj.getString("datatype.showtype"))) {
                outputCurrency = itemObj.getDynamicObject("outputcurrency");
                if (outputCurrency != null) {
                    scale = outputCurrency.getInt("amtprecision");
                    itemInfo.put("outputcurrency", outputCurrency.getLong("id"));
                } else {
                    scale = amtPrecision;
                }
            } else {
                scale = itemObj.getInt("dataprecision.scale");
            }
            itemInfo.put("scale", scale);
            itemInfo.put("dataround", itemObj.getLong("dataround.id"));
        }
        return itemInfoMap;
    }

    private Map<Long, Map<String, BigDecimal>> handlePersonItemResult(
            Map<Long, Map<Long, List<Map<String, Object>>>> personItemEntryMapTemp,
            Long curTaskId, Map<Long, Long> retroCurPersonMap, Map<Long, Long> itemTypeMap,
            Map<Long, Long> retroPersonTaskMap, Map<Long, String> targetItemUniquecodeMap) {
        // Loads each retro task's group currency and the current task's currency, rate table, rate
        // date and precision, then delegates the summation.
        Map<Long, Pair<Long, String>> retroTaskCurrencyMap = queryRetroTaskCurrencyMap(retroPersonTaskMap.values());
        Map<String, Object> curTaskCurrencyMap = queryCurTaskCurrencyMap(curTaskId);
        Map<Long /*核算人员ID*/, Map<String /*项目编码*/, BigDecimal /*itemValue*/>> personItemResult = assemblePersonItemEntryMap(
                personItemEntryMapTemp, retroCurPersonMap, itemTypeMap, retroPersonTaskMap, targetItemUniquecodeMap,
                retroTaskCurrencyMap, curTaskCurrencyMap);
        // personItemEntryMap is the shared field, so this count includes rows added by earlier
        // calls on the same instance.
        logger.info("personItemEntryMap:{}", personItemEntryMap.size());
        return personItemResult;
    }

    /**
     * 解析项目差额值，并根据项目的编码，按人员进行汇总
     * @param personItemEntryMapTemp 临时的项目差额
     * @param retroCurPersonMap 回溯核算的人员和当前核算的人员的对应关系
     * @param itemTypeMap 项目和项目类型的映射关系
     * @param retroPersonTaskMap 回溯核算人员和回溯核算任务的对应关系
     * @param targetItemUniquecodeMap 项目和项目编码的映射关系
     * @param retroTaskCurrencyMap  币别的拼接格式-- 回溯核算任务与币别对应关系
     * @param curTaskCurrencyMap 币别的拼接格式--当前任务上的币别
     * @return 回溯核算结果，Key-核算人员ID；value：项目编码与结果的映射
     */
    private Map<Long, Map<String, BigDecimal>> assemblePersonItemEntryMap(Map<Long, Map<Long, List<Map<String, Object>>>> personItemEntryMapTemp,
                                                                          Map<Long, Long> retroCurPersonMap, Map<Long, Long> itemTypeMap,
                                                                          Map<Long, Long> retroPersonTaskMap, Map<Long, String> targetItemUniquecodeMap,
                                                                          Map<Long, Pair<Long, String>> retroTaskCurrencyMap, Map<String, Object> curTaskCurrencyMap) {
        Map<Long, Map<String, BigDecimal>> personItemResult = new HashMap<>(16);
        // One rate cache is shared by every person and item of this call, so each currency pair is
        // fetched once.
        Map<String, ExchangeRateInfo> exrateCacheMap = new HashMap<>(16);
        // Item info is loaded for itemTypeMap's keys, which are the target items. The amount
        // precision comes from the current task's currency and relies on queryCurTaskCurrencyMap
        // having found that task.
        Map<Long, Map<String, Object>> itemInfoMap = assembleItemInfoMap(itemTypeMap.keySet(), (Integer) curTaskCurrencyMap.get("amtprecision"));
        for (Entry<Long, Map<Long, List<Map<String, Object>>>> resultMap : personItemEntryMapTemp.entrySet()) {
            Long retroPerson = resultMap.getKey();
            // Several retro persons, one per retro task, can point to the same current person.
            // Their differences therefore add up in one itemResultMap.
            Long personId = retroCurPersonMap.get(retroPerson);
            Map<Long, List<Map<String, Object>>> itemResultMapTemp = resultMap.getValue();
            Map<String, BigDecimal> itemResultMap = personItemResult.computeIfAbsent(personId, single -> new HashMap<>(16));
            for (Entry<Long, List<Map<String, Object>>> itemMap : itemResultMapTemp.entrySet()) {
                Long itemId = itemMap.getKey();
                List<Map<String, Object>> itemResultList = itemMap.getValue();
                // Every detail row is also kept per retro person in the shared personItemEntryMap,
                // alongside the summed value.
                List<Map<String, Object>> itemList = personItemEntryMap.computeIfAbsent(retroPerson, single -> new ArrayList<>(10));
                itemList.addAll(itemResultList);
                Long itemType = itemTypeMap.get(itemId);
                Long retroTaskId = retroPersonTaskMap.get(retroPerson);
                Pair<Long, String> retroTaskCurrency = retroTaskCurrencyMap.get(retroTaskId);
                BigDecimal itemValue = BigDecimal.ZERO;
                for (Map<String, Object> item : itemResultList) {
                    // Each row's difference is first converted from its source item's currency to
                    // the target item's when both items have differing output currencies. Null
                    // results are skipped in the sum.
                    BigDecimal diffValue = srcItemToTargetItem(itemId, item, retroTaskCurrency, itemType, curTaskCurrencyMap);
                    if (diffValue != null) {
                        itemValue = itemValue.add(diffValue);
                    }
                }
                Map<String, Object> itemInfo = itemInfoMap.get(itemId);
                // Amount items without their own output currency are then converted once, from the
                // retro task's group currency to the current task's calculation currency. Any
                // conversion failure is logged and rethrown as KDBizException with the original
                // message.
                if (DataTypeEnum.AMOUNT.getDbId() == itemType && itemInfo.get("outputcurrency") == null) {
                    try {
                        itemValue = getExrateValue(curTaskCurrencyMap, itemValue, retroTaskCurrency, exrateCacheMap);
                    } catch (Exception exception) {
                        logger.error("assemblePersonItemEntryMap getExrateValue error", exception);
                        throw new KDBizException(exception.getMessage());
                    }
                }
                // Results are keyed by unique code, so two target items sharing a code add up
                // under one key.
                String itemCode = targetItemUniquecodeMap.get(itemId);
                BigDecimal value = itemResultMap.get(itemCode);
                if (value != null) {
                    value = value.add(itemValue);
                } else {
                    value = itemValue;
                }
                // 按项目精度和舍入方式处理
                int scale = (Integer) itemInfo.get("scale");
                // The running total is rounded after each item is added, using the item's scale
                // and the rounding mode mapped from its dataround id. For example, 1.23 plus 0.456
                // at scale 2 under half-up becomes 1.69.
                Long dataRoundId = (Long) itemInfo.get("dataround");
                value = value.setScale(scale, ItemDataUtils.getRoundingMode(dataRoundId));
                itemResultMap.put(itemCode, value);
            }
        }
        return personItemResult;
    }

    /**
     * Converts one row's difference when source and target items are both amount items with
     * differing output currencies. Non-amount types, a missing config map, missing items and equal
     * currencies return the value unchanged. A missing diffValue returns zero.
     */
    private BigDecimal srcItemToTargetItem(Long targetItemId, Map<String, Object> itemResultMap, Pair<Long, String> retroTaskCurrency,
                                           Long itemType, Map<String, Object> curTaskCurrencyMap) {
        Object diffValue = itemResultMap.get("diffValue");
        if (diffValue == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal value = (BigDecimal) diffValue;
        if (DataTypeEnum.AMOUNT.getDbId() != itemType) {
            return value;
        }
        Long srcItemId = (Long) itemResultMap.get("srcItemId");
        if (retroCfgItemMap == null) {
            return value;
        }
        DynamicObject srcItem = retroCfgItemMap.get(srcItemId);
        DynamicObject targetItem = retroCfgItemMap.get(targetItemId);
        if (srcItem == null || targetItem == null) {
            return value;
        }
        // A currency id of 0 is treated below as an item without output currency.
        long srcItemCurrencyId = srcItem.getLong("outputcurrency.id");
        String srcItemCurrencyName = srcItem.getString("outputcurrency.name");
        long targetItemCurrencyId = targetItem.getLong("outputcurrency.id");
        String targetItemCurrencyName = targetItem.getString("outputcurrency.name");
        if (srcItemCurrencyId == targetItemCurrencyId) {
            return value;
        }
        // 币别取“回溯任务与币别对应关系”
        if (srcItemCurrencyId == 0) {
            // A side without output currency takes the retro task's group currency. Example: a
            // source item with no currency in a task paid in currency A, and a target item in B,
            // convert from A to B.
            srcItemCurrencyId = retroTaskCurrency.getKey();
            srcItemCurrencyName = retroTaskCurrency.getValue();
        }
        if (targetItemCurrencyId == 0) {
            targetItemCurrencyId = retroTaskCurrency.getKey();
            targetItemCurrencyName = retroTaskCurrency.getValue();
        }
        // The current task's rate table and rate date are used here as in getExrateValue, so both
        // conversions use rates for the same date.
        Long exratetableId = MapUtils.getLong(curTaskCurrencyMap, "exratetableId");
        Date exratedate = null;
        try {
            exratedate = SWCDateTimeUtils.parseDate((String) curTaskCurrencyMap.get("exratedate"), "yyyy-MM-dd");
        } catch (ParseException ex) {
            logger.error("srcItemToTargetItem error", ex);
            throw new KDBizException(ex.getMessage());
        }
        ExchangeRateInfo info = ExchangeRateHelper.getExchangeRateInfo(srcItemCurrencyId, targetItemCurrencyId, exratetableId, exratedate);
        if (null == info) {
            throw new KDBizException(ResManager.loadKDString("币种“{0}”与币种“{1}”未维护汇率值，请处理。", "RetroService_8",
                    "swc-hscs-business", new Object[]{srcItemCurrencyName, targetItemCurrencyName}));
        }
        // The same quote type rule as getExrateValue applies: for example, 10 with rate 7 becomes
        // 70 when multiplied, or 1.42857… when divided, rounded down at the maximum scale.
        if (info.getQuoteType()) {
            value = value.divide(info.getExchangeRate(), CalUtils.getMaxScale(), RoundingMode.DOWN);
        } else {
            value = value.multiply(info.getExchangeRate());
        }
        return value;
    }

    /**
     * 解析项目差额值
     * @param fileRetroReasonMap  档案和回溯原因ID对应关系
     * @param personItemEntryMapTemp 回溯核算结果，Key-回溯核算人员ID；value：项目与差额列表
     * @param fileId 档案ID
     * @param retroItemId 回溯项目
     * @param targetItemId 本期规则项目
     * @param retroPersonId 回溯核算人员ID
     * @param srcItemResult 原核算结果
     * @param retroItemResult 回溯核算结果
     */
    public void assembleSingleItemResult(Map<Long, Long> fileRetroReasonMap,
                                          Map<Long, Map<Long, List<Map<String, Object>>>> personItemEntryMapTemp,
                                          Long fileId, Long retroItemId, Long targetItemId, Long retroPersonId,
                                          Map<Long, BigDecimal> srcItemResult, Map<Long, BigDecimal> retroItemResult) {
        // Rows accumulate per retro person and target item. Several source items configured for
        // the same target each add a row, and these rows are summed later.
        Map<Long, List<Map<String, Object>>> itemEntryMap = personItemEntryMapTemp.computeIfAbsent(retroPersonId, single -> new HashMap<>(16));
        List<Map<String, Object>> itemEntryList = itemEntryMap.computeIfAbsent(targetItemId, single -> new ArrayList<>(10));
        Map<String, Object> item = new HashMap<>(16);
        itemEntryList.add(item);
        item.put("itemId", targetItemId);
        item.put("srcItemId", retroItemId);
        item.put("retroReasonId", fileRetroReasonMap.get(fileId));
        // A side without a value counts as zero. Retro 1200 with original missing gives diff 1200,
        // and retro 1200 with original 1000 gives 200.
        BigDecimal retroItemValue = retroItemResult != null && retroItemResult.get(retroItemId) != null ? retroItemResult.get(retroItemId) : BigDecimal.ZERO;
        BigDecimal srcItemValue = srcItemResult != null && srcItemResult.get(retroItemId) != null ? srcItemResult.get(retroItemId) : BigDecimal.ZERO;
        BigDecimal diffValue = retroItemValue.subtract(srcItemValue);
        item.put("srcCalValue", srcItemValue);
        item.put("retroCalValue", retroItemValue);
        item.put("diffValue", diffValue);
    }

    /**
     * Swaps the outer two keys from task, file, item to file, task, item. Tasks with null or empty
     * file maps are dropped, and the inner item maps are shared, not copied.
     */
    private Map<Long, Map<Long, Map<Long, BigDecimal>>> convertToFileTaskItemResult(
            Map<Long, Map<Long, Map<Long, BigDecimal>>> srcTaskFileItemResult) {
        Map<Long /*fileId*/, Map<Long /*taskId*/, Map<Long /*ItemId*/, BigDecimal /*ItemValue*/>>> fileTaskItemResult = new HashMap<>(16);
        for (Entry<Long, Map<Long, Map<Long, BigDecimal>>> taskFileItemResult : srcTaskFileItemResult.entrySet()) {
            Long taskId = taskFileItemResult.getKey();
            Map<Long, Map<Long, BigDecimal>> fileItemResult = taskFileItemResult.getValue();
            if (fileItemResult == null || fileItemResult.size() == 0) {
                continue;
            }
            for (Entry<Long, Map<Long, BigDecimal>> itemResult : fileItemResult.entrySet()) {
                Long fileId = itemResult.getKey();
                Map<Long, BigDecimal> itemData = (Map) itemResult.getValue();
                Map<Long, Map<Long, BigDecimal>> fileTaskItem = fileTaskItemResult.computeIfAbsent(fileId, single -> new HashMap<>(0));
                fileTaskItem.put(taskId, itemData);
            }
        }
        return fileTaskItemResult;
    }

    /**
     * Retro task id to the id and name of the task's payroll group currency. This is the source
     * currency for task-level conversion and the fallback for items without output currency.
     */
    private Map<Long, Pair<Long, String>> queryRetroTaskCurrencyMap(Collection<Long> retroTaskSet) {
        Map<Long, Pair<Long, String>> retroTaskCurrencyMap = new HashMap<>(16);
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter filter = new QFilter("id", "in", retroTaskSet);
        DynamicObjectCollection taskObjs = taskHelper.queryOriginalCollection(
                "payrollgroupv.currency.id,payrollgroupv.currency.name,id", new QFilter[]{filter});
        if (!SWCListUtils.isEmpty(taskObjs)) {
            Pair<Long, String> obj = null;
            for (DynamicObject taskObj : taskObjs) {
                obj = new Pair<>(taskObj.getLong("payrollgroupv.currency.id"), taskObj.getString("payrollgroupv.currency.name"));
                retroTaskCurrencyMap.put(taskObj.getLong("id"), obj);
            }
        }
        return retroTaskCurrencyMap;
    }

    /**
     * The map stays empty when the task is not found. Callers then get nulls for every key.
     */
    private Map<String, Object> queryCurTaskCurrencyMap(Long curTaskId) {
        Map<String, Object> curTaskCurrencyMap = new HashMap<>(16);
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject taskObj = taskHelper.queryOriginalOne(
                "payrollgroupv.currency.id,payrollgroupv.currency.name,payrollgroupv.exratetable.id,"
                        + "exratedate,payrollgroupv.currency.amtprecision", curTaskId);
        if (taskObj != null) {
            curTaskCurrencyMap.put("calCurrencyId", taskObj.getLong("payrollgroupv.currency.id"));
            curTaskCurrencyMap.put("exratetableId", taskObj.getLong("payrollgroupv.exratetable.id"));
            // The rate date is stored as a yyyy-MM-dd string, which getExrateValue and
            // srcItemToTargetItem parse back with the same pattern.
            curTaskCurrencyMap.put("exratedate", SWCDateTimeUtils.format(taskObj.getDate("exratedate"), "yyyy-MM-dd"));
            curTaskCurrencyMap.put("amtprecision", taskObj.getInt("payrollgroupv.currency.amtprecision"));
            curTaskCurrencyMap.put("calCurrencyName", taskObj.getString("payrollgroupv.currency.name"));
        }
        return curTaskCurrencyMap;
    }

    /**
     * Fills both output maps from one salary item query. Items that are not found stay absent, so
     * later lookups for them return null.
     */
    private void assembleItemUniquecodeAndType(Collection<Long> itemIds, Map<Long, String> targetItemUniquecodeMap,
                                               Map<Long, Long> itemTypeMap) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryitem");
        QFilter filter = new QFilter("id", "in", itemIds);
        DynamicObjectCollection itemObjs = helper.queryOriginalCollection("id,uniquecode,datatype.id", new QFilter[]{filter});
        for (DynamicObject itemObj : itemObjs) {
            Long itemId = itemObj.getLong("id");
            targetItemUniquecodeMap.put(itemId, itemObj.getString("uniquecode"));
            itemTypeMap.put(itemId, itemObj.getLong("datatype.id"));
        }
    }

    /**
     * 组装回溯核算任务中档案各个项目的结果
     *
     * @param retroTaskIdList 回溯任务ID
     * @param responseList    回溯核算响应结果
     * @param retroItemIdSet  薪酬核算规则配置的回溯项目
     * @param retroPersonFileMap  回溯核算人员和档案ID的映射关系
     * @return 档案各个项目的结果
     */
    private Map<Long /*TaskId*/, Map<Long /*档案ID*/, Map<Long/*ItemId*/, BigDecimal /*itemValue*/>>>
        assembleRetroTaskFileItemResult(List<Long> retroTaskIdList, List<Map<String, Object>> responseList,
                                        Set<Long> retroItemIdSet, Map<Long, Long> retroPersonFileMap) {
        Map<Long /*TaskId*/, Map<Long /*档案ID*/, Map<Long/*ItemId*/, BigDecimal /*itemValue*/>>> retroTaskFileItemResult = new HashMap<>(16);
        // Each retro task's own start and end date. Only item rows for exactly that span are taken
        // from the responses.
        Map<Long, Pair<Date, Date>> retroTaskDateMap = assembleRetroTaskDateMap(retroTaskIdList);
        for (Map<String, Object> response : responseList) {
            Long calTaskId = (Long) response.get("calTaskId");
            Pair<Date, Date> datePair = retroTaskDateMap.get(calTaskId);
            Date startDate = datePair.getKey();
            Date endDate = datePair.getValue();
            // Every response task gets an entry, even if its data list is empty.
            Map<Long, Map<Long, BigDecimal>> fileItemResult = retroTaskFileItemResult.computeIfAbsent(calTaskId, single -> new HashMap<>(16));
            List<Map<String, Object>> dataList = (List<Map<String, Object>>) response.get("data");
            if (SWCListUtils.isEmpty(dataList)) {
                continue;
            }
            for (Map<String, Object> dataMap : dataList) {
                Long calPersonId = (Long) dataMap.get("calPersonId");
                // Persons not in retroPersonFileMap, the persons this run placed on retro tasks,
                // are ignored.
                Long salaryFileId = retroPersonFileMap.get(calPersonId);
                if (salaryFileId == null) {
                    continue;
                }
                Map<Long, BigDecimal> itemResult = fileItemResult.computeIfAbsent(salaryFileId, single -> new HashMap<>(16));
                List<Map<String, Object>> itemList = (List<Map<String, Object>>) dataMap.get("itemList");
                if (SWCListUtils.isEmpty(itemList)) {
                    continue;
                }
                for (Map<String, Object> itemData : itemList) {
                    Long itemId = (Long) itemData.get("salaryItemId");
                    // dataType is parsed from its string form, so both a number and a numeric
                    // string work.
                    Long dataType = Long.parseLong(itemData.get("dataType") + "");
                    Object sDate = itemData.get("startDate");
                    Object eDate = itemData.get("endDate");
                    // Rows without both dates as Date objects, or with dates that differ from the
                    // task's, are skipped. For example, a task for 1 to 31 Mar ignores a row for 1
                    // to 15 Mar.
                    if (!(sDate instanceof Date) || !(eDate instanceof Date)) {
                        continue;
                    }
                    Date end = (Date) eDate;
                    Date start = (Date) sDate;
                    if (start.compareTo(startDate) != 0 || end.compareTo(endDate) != 0) {
                        continue;
                    }
                    // 只取回溯项目中金额和数值类型的结果
                    if (!retroItemIdSet.contains(itemId) || !(DataTypeEnum.AMOUNT.getDbId() == dataType || DataTypeEnum.NUMBERIC.getDbId() == dataType)) {
                        continue;
                    }
                    // Only configured retro items of amount or number type reach here. A later row
                    // for the same item overwrites an earlier one.
                    itemResult.put(itemId, (BigDecimal) itemData.get("itemValue"));
                }
            }
        }
        return retroTaskFileItemResult;
    }

    /**
     * Task id to its start and end date. Tasks that are not found are absent.
     */
    private Map<Long, Pair<Date, Date>> assembleRetroTaskDateMap(List<Long> retroTaskIdList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter filter = new QFilter("id", "in", retroTaskIdList);
        DynamicObjectCollection taskObjs = helper.queryOriginalCollection("id,startdate,enddate", filter.toArray());
        Map<Long, Pair<Date, Date>> retroTaskDateMap = new HashMap<>(16);
        for (DynamicObject taskObj : taskObjs) {
            retroTaskDateMap.put(taskObj.getLong("id"), new Pair<>(taskObj.getDate("startdate"), taskObj.getDate("enddate")));
        }
        return retroTaskDateMap;
    }

    /**
     * 组装原核算任务的项目结果
     *
     * @param srcPersonResultIdMap  原核算人员和核算结果的对应关系，Key-核算人员ID；value-核算结果ID
     * @param srcFilePersonMap 原核算任务、档案和人员映射关系
     * @param retroItemIdSet  薪酬核算规则配置的回溯项目
     * @return 原任务的档案和项目的映射关系
     */
    private Map<Long, Map<Long, Map<Long, BigDecimal>>> assembleSrcTaskFileItemResult(Map<Long, Long> srcPersonResultIdMap,
            Map<Long, Map<Long, Long>> srcFilePersonMap, Set<Long> retroItemIdSet) {
        // Reads the stored results of the comparison-side persons and turns them into per-task,
        // per-file item values for the configured retro items.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        QFilter filter = new QFilter("id", "in", srcPersonResultIdMap.values());
        // Restricts the query to the configured retro items and to entries with slprorationindex
        // 0.
        filter.and("hsas_caltableentry.salaryitem.id", "in", retroItemIdSet);
        filter.and("hsas_caltableentry.slprorationindex", "=", 0);
        String calTableFields = "id,calpersonid,hsas_caltableentry.salaryitem.id,hsas_caltableentry.salaryitem.datatype.id,"
                + "hsas_caltableentry.calamountvalue,hsas_caltableentry.numvalue,hsas_caltableentry.slprorationindex,hsas_caltableentry.diffvalue";
        DynamicObjectCollection calTableList = helper.queryOriginalCollection(calTableFields, new QFilter[]{filter});
        Map<Long /*核算人员id*/, Map<Long /*薪酬项目id*/, BigDecimal /*薪酬项目值*/>> personItemResultMap = new HashMap<>(16);
        for (DynamicObject caltable : calTableList) {
            Long personId = caltable.getLong("calpersonid");
            Long itemId = caltable.getLong("hsas_caltableentry.salaryitem.id");
            Long itemDataType = caltable.getLong("hsas_caltableentry.salaryitem.datatype.id");
            BigDecimal itemResult = BigDecimal.ZERO;
            BigDecimal calAmountValue = caltable.getBigDecimal("hsas_caltableentry.calamountvalue");
            BigDecimal numValue = caltable.getBigDecimal("hsas_caltableentry.numvalue");
            BigDecimal diffValue = caltable.getBigDecimal("hsas_caltableentry.diffvalue");
            // The comparable value is the calculated value minus any stored diffvalue. For
            // example, calamountvalue 5000 with diffvalue 300 gives 4700, and without diffvalue it
            // stays 5000. Other data types stay zero.
            if (DataTypeEnum.AMOUNT.getDbId() == itemDataType) {
                itemResult =  diffValue == null ? calAmountValue : calAmountValue.subtract(diffValue);
            } else if (DataTypeEnum.NUMBERIC.getDbId() == itemDataType) {
                itemResult =  diffValue == null ? numValue : numValue.subtract(diffValue);
            }
            Map<Long, BigDecimal> itemResultMap = personItemResultMap.computeIfAbsent(personId, single -> new HashMap<>(16));
            itemResultMap.put(itemId, itemResult);
        }
        // 原核算任务的档案和各个项目的结果
        Map<Long, Map<Long, Map<Long, BigDecimal>>> srcTaskFileItemResult = new HashMap<>(16);
        // Re-keys the results by comparison task and file.
        for (Entry<Long, Map<Long, Long>> entry : srcFilePersonMap.entrySet()) {
            Long taskId = entry.getKey();
            Map<Long, Map<Long, BigDecimal>> personItemResult = srcTaskFileItemResult.computeIfAbsent(taskId, single -> new HashMap<>(16));
            Map<Long, Long> filePersonMap = entry.getValue();
            for (Entry<Long, Long> personEntry : filePersonMap.entrySet()) {
                Long personId = personEntry.getValue();
                Long fileId = personEntry.getKey();
                Map<Long, BigDecimal> itemResult = personItemResultMap.get(personId);
                // A person without loaded results stores a null item map. Later checks treat that
                // as no values on this side.
                personItemResult.put(fileId, itemResult);
            }
        }
        return srcTaskFileItemResult;
    }

    /**
     * For each file, pairs every retro task with its comparison task and records the persons and
     * result ids on those tasks. It also records the file's person on the current task. References
     * are loaded newest version first and pruned. With one finished version for a file, that
     * version is compared with the original task. With several, the newest is compared with the
     * next one.
     */
    private void assembleCurAndSrcFilePerson(Map<Long, Long> srcPersonResultIdMap,
                                             Map<Long, Map<Long, Long>> fileRetroSrcTaskMap, Long curTaskId,
                                             List<Long> retroTaskIdList, List<Long> fileIdList,
                                             Map<Long, Long> curFilePersonMap, Map<Long, Map<Long, Long>> srcFilePersonMap) {
        // 回溯任务对应的原任务
        SWCDataServiceHelper retroTaskRefHelper = new SWCDataServiceHelper("hsas_retrotaskref");
        // Reference rows link each retro task to the current task that created it and to its
        // original task.
        DynamicObjectCollection retroTaskRefObjs = retroTaskRefHelper.queryOriginalCollection(
                "retrotask.id,curtask.id,srctask.id", new QFilter[]{new QFilter("retrotask.id", "in", retroTaskIdList)});
        if (SWCListUtils.isEmpty(retroTaskRefObjs)) {
            return;
        }
        // All references of the same original tasks are loaded next, including those created by
        // other current tasks, sorted by versionno descending. That order is what puts the newest
        // version first in each list below.
        Set<Long> srcTaskIdSet = retroTaskRefObjs.stream().map(single -> single.getLong("srctask.id")).collect(Collectors.toSet());
        // 同一原任务的所有回溯任务，按版本号降序
        DynamicObjectCollection srcTaskRefObjs = retroTaskRefHelper.queryOriginalCollection(
                "retrotask.id,curtask.id,srctask.id,versionno", new QFilter[]{new QFilter("srctask.id", "in", srcTaskIdSet)},
                "versionno desc");
        // 去除无效的回溯任务引用
        removeInvalidRetroTask(srcTaskRefObjs, curTaskId);
        // Remaining retro tasks after removing versions newer than this task's own and references
        // made by later-starting tasks.
        Set<Long> retroTaskIdSet = srcTaskRefObjs.stream().map(single -> single.getLong("retrotask.id")).collect(Collectors.toSet());
        // <档案ID--<已核算的回溯任务ID>>
        Map<Long, List<Long>> fileCaledRetroTaskMap = assembleFileCaledRetroTaskMap(fileIdList, retroTaskIdSet);
        // Maps each file to the retro tasks where its person is fully calculated with a result id.
        // Versions not finished for a file are never chosen for it.
        logger.info("fileCaledRetroTaskMap：{}", fileCaledRetroTaskMap.toString());
        // 回溯核算任务分组
        Set<Long> caledRetroTaskSet = new HashSet<>(16);
        for (List<Long> retroTasks : fileCaledRetroTaskMap.values()) {
            caledRetroTaskSet.addAll(retroTasks);
        }
        Map<Long /*srcTaskId*/, List<Long> /*retroTaskId*/> srcTaskGroupMap = new HashMap<>(16);
        List<Long> fileTaskIdList = new ArrayList<>(10);
        // Groups finished retro tasks under their original task, keeping the newest-first order.
        for (DynamicObject srcTaskRefObj : srcTaskRefObjs) {
            Long srcTaskId = srcTaskRefObj.getLong("srctask.id");
            Long retroTaskVerId = srcTaskRefObj.getLong("retrotask.id");
            // 去除未核算完成的回溯核算任务
            if (!caledRetroTaskSet.contains(retroTaskVerId)) {
                continue;
            }
            // The list for an original task keeps the descending versionno order of
            // srcTaskRefObjs.
            List<Long> list = srcTaskGroupMap.computeIfAbsent(srcTaskId, single -> new ArrayList<>(10));
            list.add(retroTaskVerId);
            // Both retro and original task ids go into one list, so a single person query covers
            // every task a file might be compared against.
            fileTaskIdList.add(retroTaskVerId);
            fileTaskIdList.add(srcTaskId);
        }
        logger.info("srcTaskGroupMap:{}", srcTaskGroupMap.size());
        // File to task to calculation person row, for all those tasks.
        Map<Long, Map<Long, DynamicObject>> fileExistTaskPersonMap = assembleFileExistTaskMap(fileIdList, fileTaskIdList);
        // 档案--原任务--回溯核算任务
        for (Entry<Long, Map<Long, DynamicObject>> fileRetroTaskEntry : fileExistTaskPersonMap.entrySet()) {
            Long fileId = fileRetroTaskEntry.getKey();
            // 注意，这里存的是回溯核算任务，不是回溯任务
            List<Long> fileCaledRetroIdList = fileCaledRetroTaskMap.get(fileId);
            Map<Long, DynamicObject> taskPersonMap = fileRetroTaskEntry.getValue();
            for (Entry<Long /*原核算任务*/, List<Long> /*回溯任务*/> srcTaskEntry : srcTaskGroupMap.entrySet()) {
                Long srcTaskId = srcTaskEntry.getKey();
                List<Long> retroTaskList = srcTaskEntry.getValue();
                List<Long> tempRetroTaskList = new ArrayList<>(retroTaskList);
                // If the file has no finished version at all, the list is left unfiltered. The
                // check against taskPersonMap below still requires the file to have a person on
                // each kept task.
                if (!SWCListUtils.isEmpty(tempRetroTaskList) && !SWCListUtils.isEmpty(fileCaledRetroIdList)) {
                    tempRetroTaskList.removeIf(single -> !fileCaledRetroIdList.contains(single));
                }
                if (SWCListUtils.isEmpty(tempRetroTaskList)) {
                    continue;
                }
                List<Long> tempTaskList = new ArrayList<>(10);
                for (Long taskId : tempRetroTaskList) {
                    if (taskPersonMap.containsKey(taskId)) {
                        tempTaskList.add(taskId);
                    }
                }
                if (SWCListUtils.isEmpty(tempTaskList)) {
                    continue;
                }
                Map<Long, Long> retroSrcTaskMap = fileRetroSrcTaskMap.computeIfAbsent(fileId, single ->  new HashMap<>(0));
                // Example: only V1 finished for file F of original S gives V1 compared with S.
                // Finished V3 and V2 give V3 compared with V2, with any older versions ignored.
                if (tempTaskList.size() == 1) {
                    retroSrcTaskMap.put(tempTaskList.get(0), srcTaskId);
                    continue;
                }
                // The first two entries are the newest and the next-newest version for this file,
                // because the list keeps the descending order.
                Long firstRetroTask = tempTaskList.get(0);
                Long secRetroTask = tempTaskList.get(1);
                retroSrcTaskMap.put(firstRetroTask, secRetroTask);
            }
        }
        // 组装原核算任务的档案和核算人员
        for (Entry<Long, Map<Long, Long>> fileRetroSrcMap : fileRetroSrcTaskMap.entrySet()) {
            // Only the comparison task's person is recorded here. The retro task's own person
            // comes from assembleRetroTaskFilePerson.
            Long fileId = fileRetroSrcMap.getKey();
            Map<Long, Long> retroSrcMap = fileRetroSrcMap.getValue();
            for (Entry<Long, Long> entry : retroSrcMap.entrySet()) {
                Long srcTaskId = entry.getValue();
                Map<Long, DynamicObject> taskPersonObjMap = fileExistTaskPersonMap.get(fileId);
                DynamicObject personObj = taskPersonObjMap.get(srcTaskId);
                if (personObj == null) {
                    continue;
                }
                Map<Long, Long> filePersonMap = srcFilePersonMap.computeIfAbsent(srcTaskId, single -> new HashMap<>(16));
                Long personId = personObj.getLong("id");
                filePersonMap.put(personObj.getLong("salaryfile.id"), personId);
                // calresultid links the person to its stored calculation table, which
                // assembleSrcTaskFileItemResult reads.
                srcPersonResultIdMap.put(personId, personObj.getLong("calresultid"));
            }
        }
        // The current task's person for each file. assemblePersonItemResultAndSave iterates over
        // exactly these persons.
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter srcPersonFilter = new QFilter("caltask.id", "=", curTaskId);
        srcPersonFilter.and("salaryfile.id", "in", fileIdList);
        DynamicObjectCollection srcPersonObjs = personHelper.queryOriginalCollection(
                "id,salaryfile.id,caltask.id,calresultid", srcPersonFilter.toArray());
        for (DynamicObject personObj : srcPersonObjs) {
            Long personId = personObj.getLong("id");
            curFilePersonMap.put(personObj.getLong("salaryfile.id"), personId);
        }
    }

    /**
     * File to retro tasks where the file's person is in ALL_CALED status with a positive
     * calresultid. Files without such a person are absent from the map.
     */
    private Map<Long, List<Long>> assembleFileCaledRetroTaskMap(List<Long> fileIdList, Set<Long> retroTaskIdSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("salaryfile.id", "in", fileIdList);
        filter.and("caltask.id", "in", retroTaskIdSet);
        filter.and("calstatus", "=", CalStateEnum.ALL_CALED.getCode());
        filter.and("calresultid", ">", 0L);
        DynamicObjectCollection personObjs = helper.queryOriginalCollection("salaryfile.id,caltask.id", filter.toArray());
        return personObjs.stream().collect(Collectors.groupingBy(single -> single.getLong("salaryfile.id"),
                Collectors.mapping(single -> single.getLong("caltask.id"), Collectors.toList())));
    }

    /**
     * 根据档案ID和回溯原核算任务的最新版本，查询档案在最新版本的回溯原核算任务的核算人员集合
     *
     * @param fileIdList       档案ID集合
     * @param retroTaskVerList 回溯原核算任务的最新版本ID
     * @return 档案在最新版本的回溯原核算任务的核算人员集合
     */
    private Map<Long /*档案ID*/, Map<Long /*核算任务ID*/, DynamicObject>> assembleFileExistTaskMap(
            List<Long> fileIdList, List<Long> retroTaskVerList) {
        // Builds file to task to person row. An empty query result returns the empty map, and the
        // caller's later loops then find nothing to pair.
        Map<Long, Map<Long, DynamicObject>> fileExistRetroTaskMap = new HashMap<>(16);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("caltask.id", "in", retroTaskVerList);
        filter.and("salaryfile.id", "in", fileIdList);
        DynamicObjectCollection personObjs = helper.queryOriginalCollection("id,salaryfile.id,caltask.id,calresultid", filter.toArray());
        if (SWCListUtils.isEmpty(personObjs)) {
            return fileExistRetroTaskMap;
        }
        // 档案--原任务--回溯核算任务
        for (DynamicObject personObj : personObjs) {
            Long fileId = personObj.getLong("salaryfile.id");
            Long taskId = personObj.getLong("caltask.id");
            Map<Long, DynamicObject> taskPersonMap = fileExistRetroTaskMap.computeIfAbsent(fileId, single -> new HashMap<>(0));
            // If a file has several persons on one task, the last row read replaces the earlier
            // ones.
            taskPersonMap.put(taskId, personObj);
        }
        return fileExistRetroTaskMap;

    }

    /**
     * 去除无效的回溯任务引用：版本号高于当前任务所引用版本的，以及引用任务开始日期晚于当前任务开始日期的
     *
     * @param srcTaskRefObjs 核算任务、核算任务V版本和回溯核算任务引用关系数据
     * @param curTaskId      当前核算任务ID
     */
    private void removeInvalidRetroTask(DynamicObjectCollection srcTaskRefObjs, Long curTaskId) {
        List<Long> srcCurTaskIdList = (List<Long>) srcTaskRefObjs.stream().map(
                single -> single.getLong("curtask.id")).collect(Collectors.toList());
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // If the current task is not found, no reference is kept and the collection is emptied.
        DynamicObject curTaskObj = taskHelper.queryOriginalOne("startdate,id", curTaskId);
        if (curTaskObj == null) {
            srcTaskRefObjs.clear();
            return;
        }
        Date curTaskStartDate = curTaskObj.getDate("startdate");
        logger.info("curTaskStartDate:{}", SWCDateTimeUtils.format(curTaskStartDate, "yyyy-MM-dd"));
        // References created by tasks starting on or before this task's start are kept. For
        // example, a reference created by a task starting next month is removed.
        QFilter srcRetroFilter = new QFilter("id", "in", srcCurTaskIdList);
        srcRetroFilter.and("startdate", "<=", curTaskStartDate);
        DynamicObjectCollection srcRetroTaskObjs = taskHelper.queryOriginalCollection("id", new QFilter[]{srcRetroFilter});
        if (SWCListUtils.isEmpty(srcRetroTaskObjs)) {
            srcTaskRefObjs.clear();
            return;
        }
        // The version of the reference this task created for each original task is the upper bound
        // for that original task. For example, if this task made V2 for original S, a V3 made by
        // another task is removed while V1 and V2 stay.
        Map<Long, Integer> curSrcRetroVersonMap = srcTaskRefObjs.stream().filter(
                single -> curTaskId.compareTo(single.getLong("curtask.id")) == 0).collect(Collectors.toMap(
                v1 -> v1.getLong("srctask.id"), v2 -> v2.getInt("versionno")));
        List<Long> validCurTaskIdList = srcRetroTaskObjs.stream().map(single -> single.getLong("id")).collect(Collectors.toList());
        logger.info("validCurTaskIdList:{}", validCurTaskIdList);
        // Removal happens in place through the iterator, so the caller's collection is pruned
        // directly.
        Iterator<DynamicObject> iterator = srcTaskRefObjs.iterator();
        while (iterator.hasNext()) {
            DynamicObject retroTaskFef = iterator.next();
            Long refCurTaskId = retroTaskFef.getLong("curtask.id");
            Long refSrcTaskId = retroTaskFef.getLong("srctask.id");
            Integer verNo = retroTaskFef.getInt("versionno");
            Integer validVerNo = curSrcRetroVersonMap.get(refSrcTaskId);
            if (verNo > validVerNo) {
                iterator.remove();
                continue;
            }
            if (!validCurTaskIdList.contains(refCurTaskId)) {
                iterator.remove();
            }
        }
    }

    /**
     * 从核算人员Id中提取回溯核算任务ID和档案ID的映射关系
     *
     * @param retroTaskPersonMap 回溯核算任务对应的核算人员列表
     * @param retroTaskIdList    回溯核算任务列表
     * @param fileIdList         档案ID集合
     * @param retroFilePersonMap 回溯核算任务和核算人员的映射关系
     * @param retroPersonFileMap 回溯核算人员和档案ID的映射关系
     */
    private void assembleRetroTaskFilePerson(Map<Long, List<Pair<Long, Long>>> retroTaskPersonMap, List<Long> retroTaskIdList,
                                             List<Long> fileIdList, Map<Long, Map<Long, Long>> retroFilePersonMap, Map<Long, Long> retroPersonFileMap) {
        for (Entry<Long, List<Pair<Long, Long>>> retroTaskPerson : retroTaskPersonMap.entrySet()) {
            Long retroTaskId = retroTaskPerson.getKey();
            retroTaskIdList.add(retroTaskId);
            List<Pair<Long, Long>> retroPersonFileList = retroTaskPerson.getValue();
            for (Pair<Long, Long> retroPersonFile : retroPersonFileList) {
                Long retroPersonId = retroPersonFile.getKey();
                Long fileId = retroPersonFile.getValue();
                // One file entry is added per retro person, so a file rerun in two tasks appears
                // twice. The list is only used in "in" filters, where repeats do not change the
                // result.
                fileIdList.add(fileId);
                Map<Long, Long> filePersonMap = retroFilePersonMap.computeIfAbsent(retroTaskId, single -> new HashMap<>(16));
                filePersonMap.put(fileId, retroPersonId);
                retroPersonFileMap.put(retroPersonId, fileId);
            }
        }

    }

    /**
     * 根据薪酬核算规则和回溯配置获取回溯配置的需要被回溯的项目
     *
     * @param ruleVid       薪酬核算规则版本
     * @param retroCfgId    回溯配置
     * @return 回溯配置的需要被回溯的项目
     */
    private Map<Long, Long> assembleRetroItemRefMap(Long ruleVid, Long retroCfgId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_retrocfg");
        QFilter filter = new QFilter("id", "=", retroCfgId);
        // Only the first configuration row is used. Its item entries hold pairs of source salary
        // item and target item.
        DynamicObject[] retroCfgObjs = helper.query("id,itementry,targetitem.id,salaryitem.id", new QFilter[]{filter});
        if (retroCfgObjs == null || retroCfgObjs.length == 0) {
            return new HashMap<>(0);
        }
        DynamicObjectCollection itemEntry = retroCfgObjs[0].getDynamicObjectCollection("itementry");
        // 查询薪资核算规则版本
        SWCDataServiceHelper ruleHelper = new SWCDataServiceHelper("hsas_calrule");
        // Loads the full rule version to read its item entries. Entries with no salary item (id 0)
        // are skipped.
        DynamicObject calRulev = ruleHelper.queryOne(ruleVid);
        if (calRulev == null || SWCListUtils.isEmpty(calRulev.getDynamicObjectCollection("calruleitementry"))) {
            return new HashMap<>(0);
        }
        DynamicObjectCollection calRuleItemEntry = calRulev.getDynamicObjectCollection("calruleitementry");
        List<Long> ruleItemList = calRuleItemEntry.stream().filter(single -> single.getLong("salaryitem.id") > 0)
                .map(single -> single.getLong("salaryitem.id")).collect(Collectors.toList());
        Map<Long /*回溯项目ID*/, Long/*目标项目*/> retroItemRefMap = new HashMap<>(16);
        // A pair survives only if its target item is in the rule. Rows A to X and B to Y with only
        // X in the rule give {A=X}. Two rows with the same source item keep the last one.
        for (DynamicObject itemObj : itemEntry) {
            Long targetItemId = itemObj.getLong("targetitem.id");
            if (ruleItemList.contains(targetItemId)) {
                retroItemRefMap.put(itemObj.getLong("salaryitem.id"), targetItemId);
            }
        }
        return retroItemRefMap;
    }

    /**
     * Salary item id to name for the rule version's item entries, skipping entries without an
     * item. A missing or empty rule yields an empty map, and the same item listed twice would make
     * toMap throw.
     */
    public Map<Long, String> assembleRuleItemMap(Long ruleId) {
        SWCDataServiceHelper ruleHelper = new SWCDataServiceHelper("hsas_calrule");
        DynamicObject calRulev = ruleHelper.queryOne(ruleId);
        if (calRulev == null || SWCListUtils.isEmpty(calRulev.getDynamicObjectCollection("calruleitementry"))) {
            return new HashMap<>(0);
        }
        DynamicObjectCollection calRuleItemEntry = calRulev.getDynamicObjectCollection("calruleitementry");
        Map<Long, String> ruleItemMap = calRuleItemEntry.stream().filter(single -> single.getLong("salaryitem.id") > 0)
                .collect(Collectors.toMap(v1 -> v1.getLong("salaryitem.id"), v2 -> v2.getString("salaryitem.name")));
        return ruleItemMap;
    }


    /**
     * 执行回溯的核算任务，调用RetroCalTaskService.doRetroCal
     * @param responseList 响应结果，用于处理失败的核算结果
     * @param recordId 核算记录ID
     * @param retroTaskPersonMap 含有需要回算的回溯人员
     * @param retroTaskRecordMap 回溯核算任务与核算记录的映射关系
     */
    public void executeRetroCal(List<Map<String, Object>> responseList, String recordId,
                                Map<Long, List<Pair<Long, Long>>> retroTaskPersonMap, Map<Long, Long> retroTaskRecordMap) {
        // Runs the retro tasks one after another in getTaskObjList's order, each rerun appending
        // to responseList. Task ids the query does not return are not run.
        DynamicObject[] taskObjList = getTaskObjList(retroTaskPersonMap.keySet());
        logger.info("retro cal task:{}", retroTaskPersonMap.keySet());
        RetroCalTaskService retroCalTaskService = new RetroCalTaskService();
        // Each task gets only the person and file pairs created for it in this run.
        for (DynamicObject taskObj : taskObjList) {
            Long taskId = taskObj.getLong("id");
            List<Pair<Long, Long>> personFilePair = retroTaskPersonMap.get(taskId);
            retroCalTaskService.doRetroCal(responseList, recordId, retroTaskRecordMap, taskObj, personFilePair);
        }
    }

    /**
     * Loads the task fields handed to the rerun.
     */
    private DynamicObject[] getTaskObjList(Set<Long> taskIdSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        String selPros = "id,number,taskstatus, name, startdate, enddate, ishandleproration,taxitemschemev,"
                + "country,org,calrulev,calversionno,tasktype,payrollgroupv.currency.amtprecision,islimitadd,tasktype";
        QFilter filter = new QFilter("id", "in", taskIdSet);
        // Sorted by start date, then task type, so earlier periods are recalculated before later
        // ones.
        DynamicObject[] taskObjs = helper.query(selPros, new QFilter[]{filter}, "startdate asc,tasktype asc");
        return taskObjs;
    }

    /**
     * 提取人员和核算文件ID的映射关系，同时创建回溯任务，保存数据库
     * @param reteroPersonFileMap 核算人员和核算文件ID的映射关系
     * @param needReetroTaskFileMap 含有需要回算的回溯人员
     * @param curTaskObj 当前核算任务
     * @return 回溯任务与核算人员的映射关系
     */
    private Map<Long, List<Pair<Long, Long>>> createRetroTaskAndAddPerson(Map<Long, Long> reteroPersonFileMap,
                                                                   Map<Long, List<Long>> needReetroTaskFileMap, DynamicObject curTaskObj) {
        // Under a lock on the current task, reuses or creates one retro task per original task and
        // adds the files to it. The created persons are reported back through reteroPersonFileMap.
        Map<Long, List<Long>> needAddFileMap = new HashMap<>(16);
        List<Long> needCreateRetroTaskList = new ArrayList<>(10);
        Map<Long, List<Pair<Long, Long>>> retroTaskPersonFileMap = new HashMap<>(16);
        Long curTaskId = curTaskObj.getLong("id");
        // The lock key is per current task, so two runs for the same task cannot both find a retro
        // task missing and create it twice. Runs for different tasks do not block each other.
        String lockKey = "_swcSaveCalRecord_" + curTaskId;
        DLock lock = DLock.create(lockKey);
        try {
            // If the lock is not obtained within the tryLock wait, nothing is created or added,
            // and an empty map is returned.
            if (lock.tryLock(30000)) {
                // A retro task already created by this current task for the same original task is
                // reused. Repeated runs therefore add files to the same hidden task instead of
                // creating new versions.
                Map<Long, Long> existRetroTaskMap = assembleExistRetroTaskMap(needReetroTaskFileMap.keySet(), curTaskId);
                for (Entry<Long, List<Long>> entry : needReetroTaskFileMap.entrySet()) {
                    Long taskId = entry.getKey();
                    List<Long> fileIdList = entry.getValue();
                    Long retroTaskId = existRetroTaskMap.get(taskId);
                    // Existing retro tasks receive the files at once. Original tasks without one
                    // are collected for creation.
                    if (retroTaskId != null) {
                        // 回溯核算任务ID和档案ID的映射关系
                        needAddFileMap.put(retroTaskId, fileIdList);
                    } else {
                        needCreateRetroTaskList.add(taskId);
                    }
                }
                // Missing retro tasks are created in their own transaction. Their new ids, with
                // the original task's file list, are added to needAddFileMap, and then every task
                // in that map gets its persons.
                if (!SWCListUtils.isEmpty(needCreateRetroTaskList)) {
                    // 创建回溯任务
                    createRetroTask(needReetroTaskFileMap, needAddFileMap, needCreateRetroTaskList, curTaskId);
                }
                /* 往回溯任务上添加相应的人
                 * key-- 回溯核算任务ID
                 * value-- 核算人员ID和档案ID的对应关系
                 */
                retroTaskPersonFileMap = addFileToRetroTask(needAddFileMap);
                // 记录回溯核算任务对应的核算人员和档案ID的映射关系
                for (List<Pair<Long, Long>> retroPersonFile : retroTaskPersonFileMap.values()) {
                    for (Pair<Long, Long> personFile : retroPersonFile) {
                        reteroPersonFileMap.put(personFile.getKey(), personFile.getValue());
                    }
                }
            }
        } catch (Exception ex) {
            logger.error("createRetroTaskAndAddPerson error.", ex);
            // Any failure inside the lock, including one from a nested transaction, is logged and
            // rethrown as KDBizException carrying the original cause.
            throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
        } finally {
            lock.unlock();
            lock.close();
        }
        return retroTaskPersonFileMap;
    }

    public void createRetroTask(Map<Long, List<Long>> needReetroTaskFileMap, Map<Long, List<Long>> needAddFileMap,
                                List<Long> needCreateRetroTaskList, Long curTaskId) {
        // Creating the tasks and saving their references share one new transaction. Any exception
        // marks it for rollback, so neither the tasks nor the references are kept, and it is
        // rethrown.
        TXHandle txHandle = TX.requiresNew();
        try {
            Map<Long, Pair<Long, Integer>> createRetroTaskMap = createRetroTask(needCreateRetroTaskList);
            createRetroTaskRef(createRetroTaskMap, curTaskId);
            for (Entry<Long, Pair<Long, Integer>> entry : createRetroTaskMap.entrySet()) {
                Long taskId = entry.getKey();
                Pair<Long, Integer> retroTaskPair = entry.getValue();
                // The file list is keyed by the new retro task id, which is what
                // addFileToRetroTask expects.
                needAddFileMap.put(retroTaskPair.getKey(), needReetroTaskFileMap.get(taskId));
            }
        } catch (Exception ex) {
            txHandle.markRollback();
            logger.error("createRetroTask error", ex);
            throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
        } finally {
            txHandle.close();
        }
    }

    /**
     * Saves one reference row per new retro task, linking the current, retro and original task
     * with the version from assembleRetroTaskName. assembleExistRetroTaskMap,
     * assembleCurAndSrcFilePerson and assembleRetroTaskName all read these rows.
     */
    private void createRetroTaskRef(Map<Long, Pair<Long, Integer>> createRetroTaskMap, Long curTaskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_retrotaskref");
        List<DynamicObject> retroTaskRefObjList = new ArrayList<>(10);
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        for (Entry<Long, Pair<Long, Integer>> retroTask : createRetroTaskMap.entrySet()) {
            Long srcTaskId = retroTask.getKey();
            Pair<Long, Integer> retroTaskPair = retroTask.getValue();
            DynamicObject retroTaskRefObj = helper.generateEmptyDynamicObject();
            retroTaskRefObj.set("curtask", curTaskId);
            retroTaskRefObj.set("retrotask", retroTaskPair.getKey());
            retroTaskRefObj.set("srctask", srcTaskId);
            retroTaskRefObj.set("versionno", retroTaskPair.getValue());
            retroTaskRefObj.set("creator", currUserId);
            retroTaskRefObj.set("modifier", currUserId);
            retroTaskRefObj.set("createtime", now);
            retroTaskRefObj.set("modifytime", now);
            retroTaskRefObjList.add(retroTaskRefObj);
        }
        helper.save(retroTaskRefObjList.toArray(new DynamicObject[retroTaskRefObjList.size()]));
    }

    /**
     * 把档案需要回溯的人员，添加到相应的任务上
     * @param needAddFileMap key:回溯的任务ID，value:人员档案ID集合
     * @return 保存成功后的回溯任务和人员映射关系
     */
    public Map<Long, List<Pair<Long, Long>>> addFileToRetroTask(Map<Long, List<Long>> needAddFileMap) {
        // The persons AddCalPersonHelper reports for these tasks form the starting map. Newly
        // added persons are appended to each task's list.
        Map<Long /*回溯任务ID*/, List<Pair<Long /*核算人员ID*/, Long/*核算文件ID*/>>> existTaskPersonMap =
                AddCalPersonHelper.assembleExistFileId(needAddFileMap);
        // Nothing to add returns the helper's map without opening a transaction.
        if (needAddFileMap.size() == 0) {
            return existTaskPersonMap;
        }
        TXHandle txHandle = TX.requiresNew();
        try {
            for (Entry<Long, List<Long>> entry : needAddFileMap.entrySet()) {
                Long taskId = entry.getKey();
                List<Long> fileIdList = entry.getValue();
                // All tasks share one new transaction, so a failure on any task marks it for
                // rollback and undoes the additions for all of them.
                List<Pair<Long, Long>> personIds = addSingleTaskFile(taskId, fileIdList);
                List<Pair<Long, Long>> personIdList = existTaskPersonMap.computeIfAbsent(
                        taskId, single -> new ArrayList<>(10));
                personIdList.addAll(personIds);
            }
        } catch (Exception ex) {
            txHandle.markRollback();
            logger.error("addFileToRetroTask error", ex);
            throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
        } finally {
            txHandle.close();
        }
        return existTaskPersonMap;
    }

    /**
     * Task fields loaded before the task is handed to CalAddPersonService.
     */
    private String getTaskSelectProp() {
        return "id,tasktype,startdate,enddate,calrulev.id,calrulev.opentaxcal,payrolldate,"
                + "period,period.id,period.name,paydate,exratedate,calfrequency.id,calcount,"
                + "payrollgroup.id,payrollgroupv.id,payrollgroupv.islssuepayslip,ishandleproration,"
                + "payrollscene.id,taxstartdate,taxenddate";
    }

    private List<Pair<Long, Long>> addSingleTaskFile(Long calTaskId, List<Long> fileIdList) {
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject task = taskHelper.queryOne(getTaskSelectProp(), calTaskId);
        // Resolves each file to its version valid within the task's dates. Files without such a
        // version are not added.
        List<Long> salaryFileVidList = getEXCFileVids(task, fileIdList);
        CalAddPersonService service = new CalAddPersonService(task, salaryFileVidList, new HashMap<>(0), false);
        // 将人员数据插入到核算人员表
        service.setExc(Boolean.TRUE);
        // Inserts the calculation persons, then refreshes the task's person count.
        service.batchAddCalPerson();
        // 更新核算任务上的人数
        PayrollTaskHelper.updateCalpayrollTaskPersonCount(calTaskId);
        // Reads back the task's persons for the files as (person id, file id) pairs, including any
        // that were there before.
        return getCalPersonIdsByTaskAndSalaryFile(calTaskId, fileIdList);
    }

    /**
     * 查询任务期间内有效的薪资档案历史版本ID，每个档案取生效日期最新的版本
     * @param taskDy 核算任务
     * @param validSalaryFileIdList 档案ID集合
     * @return 档案版本ID集合
     */
    private List<Long> getEXCFileVids(DynamicObject taskDy, List<Long> validSalaryFileIdList) {
        SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter filter = new QFilter("boid", "in", validSalaryFileIdList);
        BaseDataHisHelper.addHisVerFilter(filter);
        filter.and("datastatus", "in", SWCHisBaseConstants.getValidStatus());
        filter.and(getDateFilter(taskDy.getDate("startdate"), taskDy.getDate("enddate")));
        Set<Long> fileIds = new HashSet<>(validSalaryFileIdList.size());
        List<Long> fileVids = new ArrayList<>(validSalaryFileIdList.size());
        // Sorted by boid, then bsed descending, so the first row of each file is its latest
        // version overlapping the task. Set.add returning false skips the older ones. For example,
        // versions starting 1 Jan and 1 Mar that both overlap a March task give the 1 Mar version.
        try (DataSet dataSet = fileHelper.queryDataSet("getSalaryFileVid", "id,boid,bsed", filter.toArray(),
            "boid asc,bsed desc")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                if (fileIds.add(row.getLong("boid"))) {
                    fileVids.add(row.getLong("id"));
                }
            }
        } catch (Exception exception) {
            logger.error("getEXCFileVids error", exception);
            throw new KDBizException(exception, new ErrorCode("", exception.getMessage()));
        }
        return fileVids;

    }

    /**
     * Overlap test: the version starts on or before the task end and ends on or after the task
     * start, with a null bsled counting as open-ended. For example, a version from 1 Feb with no
     * end overlaps a March task.
     */
    private static QFilter getDateFilter(Date startDate, Date endDate) {
        QFilter brledFilter = new QFilter("bsled", ">=", startDate);
        QFilter filter = new QFilter("bsed", "<=", endDate);
        brledFilter.or(QFilter.isNull("bsled"));
        filter.and(brledFilter);
        return filter;
    }

    /**
     * 根据薪资核算任务ID和档案查询出核算人员
     * @param taskId 薪资核算任务ID
     * @param salaryFileIdList 档案ID集合
     * @return 核算人员和档案的映射关系集合
     */
    public List<Pair<Long, Long>> getCalPersonIdsByTaskAndSalaryFile(Long taskId, List<Long> salaryFileIdList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("caltask", "=", taskId);
        filter.and("salaryfile.id", "in", salaryFileIdList);
        DynamicObjectCollection datas = helper.queryOriginalCollection("id,salaryfile.id", new QFilter[]{filter});
        List<Pair<Long, Long>> list = new ArrayList<>(10);
        for (DynamicObject data : datas) {
            list.add(new Pair<>(data.getLong("id"), data.getLong("salaryfile.id")));
        }
        return list;
    }

    /**
     * 创建回溯任务
     *
     * @param needCreateRetroTaskList 核算任务的ID
     * @return 原核算任务与回溯核算任务的映射关系，key-原核算任务；value-回溯核算的<taskId, 版本>
     */
    private Map<Long,  Pair<Long, Integer>> createRetroTask(List<Long> needCreateRetroTaskList) {
        Map<Long, Pair<Long, Integer>> taskMap = new HashMap<>(16);
        // 核算任务
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // Full task objects are loaded by id and copied with type 1, which skips the version
        // lookups in createTaskForRetro. taskMap is filled with the new id and version by
        // assembleRetroTaskName.
        DynamicObject[] taskObjs = helper.query(needCreateRetroTaskList.toArray());
        for (DynamicObject taskObj : taskObjs) {
            createTaskForRetro(taskObj, "1", taskMap);
        }
        return taskMap;
    }

    /**
     * 查询当前核算任务的已存在的且对应原核算任务的回溯核算任务
     *
     * @param taskIdSet   核算任务ID
     * @param curTaskId 当前核算任务
     * @return 核算任务与其对应回溯核算任务关系
     */
    private Map<Long, Long> assembleExistRetroTaskMap(Set<Long> taskIdSet, Long curTaskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_retrotaskref");
        QFilter filter = new QFilter("curtask.id", "=", curTaskId);
        filter.and("srctask.id", "in", taskIdSet);
        DynamicObjectCollection retroTaskRefObjs = helper.queryOriginalCollection(
                "retrotask.id,srctask.id", new QFilter[]{filter});
        if (SWCListUtils.isEmpty(retroTaskRefObjs)) {
            return new HashMap<>(0);
        }
        // Original task to retro task, for references created by this current task only.
        return retroTaskRefObjs.stream().collect(Collectors.toMap(v1 -> v1.getLong("srctask.id"), v2 -> v2.getLong("retrotask.id")));
    }

    /**
     * Names the copy as the original name cut to its first 92 characters, plus the localized retro
     * marker, plus "V" and the version. The version is one more than the highest versionno of any
     * reference for the original task across all current tasks. (new task id, version) is recorded
     * in taskMap under the original task id.
     */
    private String assembleRetroTaskName(String taskName, Long taskId, Map<Long, Pair<Long, Integer>> taskMap,
                                         DynamicObject taskObj, Long srcTaskId) {
        // 算法：核算任务名称-回溯-V版本
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_retrotaskref");
        QFilter filter = new QFilter("srctask.id", "=", srcTaskId);
        DynamicObjectCollection retroTaskRefObjs = helper.queryOriginalCollection("versionno,retrotask.id,srctask.id",
                new QFilter[]{filter}, "versionno desc");
        String tempName = (taskName.length() > 92) ? taskName.substring(0, 92) : taskName;
        tempName = tempName + ResManager.loadKDString("-回溯-", "RetroService_0", "swc-hscs-business", new Object[0]);
        int newVerNo = 1;
        // Example: existing references with versions 1 and 2 give version 3. With none the version
        // is 1.
        if (!SWCListUtils.isEmpty(retroTaskRefObjs)) {
            DynamicObject retroTaskRef = retroTaskRefObjs.get(0);
            int versionNo = retroTaskRef.getInt("versionno");
            newVerNo = versionNo + 1;
        }
        // setScale(1, 4) uses rounding mode 4 (ROUND_HALF_UP) only to print one decimal, so
        // version 3 is written as V3.0.
        tempName = tempName + "V" + new BigDecimal(newVerNo).setScale(1, 4);
        // 回溯任务和版本映射
        taskMap.put(taskId, new Pair<>(taskObj.getLong("id"), newVerNo));
        return tempName;
    }


    /**
     * 组装本次任务上的档案需要回溯的原核算任务
     *
     * @param retroSceneSet       本次任务的回溯的场景ID集合
     * @param periodSrcTaskMap    <大期间ID,原核算任务ID>
     * @param curTaskObj          当前核算任务
     * @param personRetroEvents  档案ID和最早生效的回溯事件
     * @return 原核算任务ID和档案ID的对应关系
     */
    public Map<Long, List<Long>> assembleFileNeedRetroTaskMap(Set<Long> retroSceneSet,
                                                               Map<Long, Long> periodSrcTaskMap,
                                                               DynamicObject curTaskObj,
                                                               Collection<Pair<Long, DynamicObject>> personRetroEvents) {
        // Works out, per file, the rerun range and the earlier calculated tasks whose periods fall
        // in it. It returns original task to files, and fills periodSrcTaskMap for the caller.
        Map<Long /*档案*/, List<Long> /* 核算任务ID*/> fileNeedRetroTaskMap = new HashMap<>(16);
        Date taskRetroDate = curTaskObj.getDate("retrodate");
        String retroTaskType = curTaskObj.getString("retrotasktype");
        Date taskDate = null;
        // retrotasktype 2 ends the range at the task start; any other value ends it at the task
        // end.
        if ("2".equals(retroTaskType)) {
            taskDate = curTaskObj.getDate("startdate");
        } else {
            taskDate = curTaskObj.getDate("enddate");
        }
        Long periodTypeId = curTaskObj.getLong("periodtype.id");
        Map<Long, Date> fileRetroDateMap = new HashMap<>(16);
        for (Pair<Long, DynamicObject> pair : personRetroEvents) {
            Long fileId = pair.getKey();
            DynamicObject eventObj = pair.getValue();
            // Each file's range starts at the later of its earliest event's retro date and the
            // task's retro date. For example, an event dated 1 Jan with a task retro date of 1 Mar
            // gives 1 Mar.
            Date retrodate = eventObj.getDate("retrodate");
            // 档案ID与事件生效日期和回溯日期最大一个日期的映射关系
            Date fileRetroDate = retrodate.before(taskRetroDate) ? taskRetroDate : retrodate;
            fileRetroDateMap.put(fileId, fileRetroDate);
        }
        // Next, the period types of the source scenes plus the current task's type give the
        // periods ending within each file's range. Separately, the file's earlier calculated tasks
        // of those scenes and types are loaded.
        logger.info("fileRetroDateMap:{}",fileRetroDateMap.size());
        // 回溯场景期间类型
        Set<Long> retroPeriodTypeIdSet = getCalPeriodTypeBySceneId(retroSceneSet);
        // 加入当前任务的期间类型
        retroPeriodTypeIdSet.add(periodTypeId);
        // 任务期间类型下每个在档案回溯时间所在的期间
        Map<Long, List<Long>> fileRetroPeriodMap = assembleRetroPeriodMap(taskDate, fileRetroDateMap, retroPeriodTypeIdSet);
        logger.info("fileRetroPeriodMap:{}",fileRetroPeriodMap.toString());
        // 互斥期间与原核算任务关系
        Map<Long /*档案*/, List<Pair<Long/* 原核算任务*/, Long /* 期间*/>>> fileExistPeriodMap = assembleFileExistPeriodMap(
                retroSceneSet, curTaskObj, fileRetroDateMap.keySet(), retroPeriodTypeIdSet);
        logger.info("fileExistPeriodMap:{}",fileExistPeriodMap.size());
        // If no file has an earlier calculated task, there is nothing to rerun and an empty map is
        // returned.
        if (fileExistPeriodMap.size() == 0) {
            return new HashMap<>(16);
        }
        for (Entry<Long, List<Long>> entry : fileRetroPeriodMap.entrySet()) {
            Long fileId = entry.getKey();
            List<Long> periodIdList = entry.getValue();      // 档案要回溯的期间
            List<Pair<Long, Long>> existPeriodIds = fileExistPeriodMap.get(fileId);   // 已经核算过的期间
            if (SWCListUtils.isEmpty(existPeriodIds)) {
                logger.info("file not in existPeriod, file : {}", entry.getKey());
                continue;
            }
            List<Long> retainTaskList = fileNeedRetroTaskMap.computeIfAbsent(fileId, single -> new ArrayList<>(10));
            // 存在期间
            for (Pair<Long, Long> pair : existPeriodIds) {
                // Only earlier tasks whose period lies in the file's range are kept.
                // periodSrcTaskMap is shared by all files, so the task written last is kept for a
                // period.
                if (periodIdList.contains(pair.getValue())) {
                    periodSrcTaskMap.put(pair.getValue(), pair.getKey());
                    retainTaskList.add(pair.getKey());
                }
            }
        }
        // 组装需要哪些档案被回溯，key:taskId
        Map<Long /* 核算任务ID*/, List<Long> /* 档案ID*/> taskFileMap = new HashMap<>(16);
        // Inverts to original task to files, the grouping createRetroTaskAndAddPerson uses. A file
        // appears once per matching person row.
        for (Entry<Long, List<Long>> entry : fileNeedRetroTaskMap.entrySet()) {
            Long fileId = entry.getKey();
            List<Long> taskIds = entry.getValue();
            for (Long taskId : taskIds) {
                List<Long> fileIdList = taskFileMap.computeIfAbsent(taskId, single -> new ArrayList<>(10));
                fileIdList.add(fileId);
            }
        }
        return taskFileMap;
    }

    /**
     * 根据当前任务回溯场景查询出对应的期间类型
     * @param retroSceneSet 场景ID集合
     * @return 场景对应的期间类型集合
     */
    private Set<Long> getCalPeriodTypeBySceneId(Set<Long> retroSceneSet) {
        // Period types of the scenes that supplied retro events. The caller adds the current
        // task's type to the returned set.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollscene");
        QFilter filter = new QFilter("id", "in", retroSceneSet);
        DynamicObjectCollection dataList = helper.queryOriginalCollection("id,periodtype.id", new QFilter[]{filter});
        return dataList.stream().map(obj -> obj.getLong("periodtype.id")).collect(Collectors.toSet());
    }


    /**
     * 档案ID和档案已经核算过的期间
     * @param retroSceneSet 回溯核算场景ID集合
     * @param curTaskObj 当前核算任务
     * @param fileIdSet 档案集合
     * @param retroPeriodTypeIdSet 回溯场景期间类型集合
     * @return 档案和已经核算过的期间的对应关系
     */
    private Map<Long, List<Pair<Long, Long>>> assembleFileExistPeriodMap(Set<Long> retroSceneSet,
                                                                         DynamicObject curTaskObj,
                                                                         Set<Long> fileIdSet,
                                                                         Set<Long> retroPeriodTypeIdSet) {
        // Finds, per file, the earlier calculated tasks that may need a rerun, as (task, period)
        // pairs.
        Map<Long /*档案*/, List<Pair< Long /*原核算任务*/, Long /*期间*/>> /* 存在期间*/> fileExistPeriodMap = new HashMap<>(16);
        Long payrollGrpId = curTaskObj.getLong("payrollgroup.id");       // 原核算任务与当前任务属于同一个薪资核算组
        Long taskId = curTaskObj.getLong("id");
        Date taskRetroDate = curTaskObj.getDate("retrodate");
        Date taskEndDate = curTaskObj.getDate("enddate");
        String retroTaskType = curTaskObj.getString("retrotasktype");
        List<String> taskTypeList = new ArrayList<>(2);
        // retrotasktype 2 looks only at tasks of type 0, 3 only at type 1, and any other value at
        // both.
        if ("2".equals(retroTaskType)) {
            taskTypeList.add("0");
        } else if ("3".equals(retroTaskType)) {
            taskTypeList.add("1");
        } else {
            taskTypeList.add("0");
            taskTypeList.add("1");
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        // 查询档案在回溯范围内已核算的核算人员
        QFilter filter = new QFilter("salaryfile.id", "in", fileIdSet);
        // Candidates are persons on other, non-retro tasks of the same payroll group, in a source
        // scene and a relevant period type. Their tasks must overlap the span from the task's
        // retro date to its end, and their calstatus must be one of the audit or approval states
        // listed below.
        filter.and("caltask.id", "!=", taskId);
        filter.and("caltask.payrollgroup.id", "=", payrollGrpId);
        filter.and("caltask.payrollscene.id", "in", retroSceneSet);
        filter.and("caltask.periodtype.id", "in", retroPeriodTypeIdSet);
        filter.and("caltask.tasktype", "in", taskTypeList);
        filter.and("caltask.isretrotask", "=", "0");
        filter.and("caltask.enddate", ">=", taskRetroDate);
        filter.and("caltask.startdate", "<=", taskEndDate);
        List<String> validStatusList = Arrays.asList(new String[]{CalStateEnum.AUDIT.getCode(),
                CalStateEnum.WAIT_APPROVALED.getCode(),
                CalStateEnum.APPROVALING.getCode(),
                CalStateEnum.APPROVALED_NOT_PASS.getCode(),
                CalStateEnum.APPROVAL.getCode(),
                CalStateEnum.APPROVALED.getCode()});
        filter.and("calstatus", "in", validStatusList);
        String fields = "id,salaryfile.id,caltask.id,caltask.period.id";
        long now = System.currentTimeMillis();
        DynamicObjectCollection existPersonObjs = helper.queryOriginalCollection(fields, new QFilter[]{filter});
        logger.info("query fileid exist calperson cost:{} ms", System.currentTimeMillis() - now);
        if (SWCListUtils.isEmpty(existPersonObjs)) {
            return fileExistPeriodMap;
        }
        // A file on several tasks gets one (task, period) pair per person row.
        for (DynamicObject personObj : existPersonObjs) {
            Long fileId = personObj.getLong("salaryfile.id");
            Long task = personObj.getLong("caltask.id");
            Long periodId = personObj.getLong("caltask.period.id");
            List<Pair<Long, Long>> periodIdList = fileExistPeriodMap.computeIfAbsent(fileId, single -> new ArrayList<>(10));
            periodIdList.add(new Pair<>(task, periodId));
        }
        return fileExistPeriodMap;
    }

    /**
     * 回溯的时候，需要回溯的期间
     * @param taskDate 当前核算任务的回溯截至日期，可能是开始，可能是结束
     * @param fileRetroDateMap 任务上档案回溯的时间
     * @param retroPeriodTypeIdSet 回溯场景期间类型
     * @return 档案需要回溯的期间
     */
    private Map<Long, List<Long>> assembleRetroPeriodMap(Date taskDate, Map<Long, Date> fileRetroDateMap,
                                                         Set<Long> retroPeriodTypeIdSet) {
        Map<Long /*档案Id*/, List<Long> /*期间*/> fileRetroPeriodMap = new HashMap<>(16);
        // 期间上至下排序
        Map<Date, List<Long>> typePeriodMap = queryTypePeriodMap(retroPeriodTypeIdSet);
        // Without periods no file gets a range, and the caller finds nothing to rerun.
        if (typePeriodMap.isEmpty()) {
            return fileRetroPeriodMap;
        }
        for (Entry<Long, Date> entry : fileRetroDateMap.entrySet()) {
            Long fileId = entry.getKey();
            Date retroDate = entry.getValue();
            List<Long> periodList = fileRetroPeriodMap.computeIfAbsent(fileId, single -> new ArrayList<>(10));
            // Every file gets an entry, even one with no matching period. A period is selected
            // when its end date falls between the file's retro date and taskDate inclusive. For
            // example, retro date 1 Jan and taskDate 31 Mar select monthly periods ending 31 Jan,
            // 28 Feb and 31 Mar, but not 31 Dec.
            for (Entry<Date, List<Long>> periodEntry : typePeriodMap.entrySet()) {
                Date periodEndDate = periodEntry.getKey();
                // 期间的结束日期大于等于最小回溯日期，小于等于任务最大结束日期的所有期间
                if (periodEndDate.compareTo(retroDate) >= 0 && periodEndDate.compareTo(taskDate) <= 0) {
                    periodList.addAll(periodEntry.getValue());
                }
            }
        }
        return fileRetroPeriodMap;
    }

    /**
     * Type 1 handles a finished calculation: files whose persons are partly or fully calculated
     * get the task's period recorded for the task's scene. Any other type handles a cancellation:
     * files whose persons are back to uncalculated get that scene's period cleared.
     */
    public void checkAndUpdateCalTimeRecord(Collection<Long> calPersonIdList, Long taskId, String type) {
        List<String> statusList = new ArrayList<>(2);
        if (SWCStringUtils.equals("1", type)) {
            statusList.add(CalStateEnum.PARTIAL_CALED.getCode());
            statusList.add(CalStateEnum.ALL_CALED.getCode());
        } else {
            statusList.add(CalStateEnum.UNCAL.getCode());
        }
        // Only files whose persons are in the chosen states are touched. Persons in other states
        // leave their file's record as it is.
        List<Long> successSalaryFileIds = querySuccessSalaryFileIds(calPersonIdList, statusList);
        DynamicObject taskObj = querySceneAndPeriodByTaskId(taskId);
        if (SWCStringUtils.equals("1", type)) {
            createOrUpdateCalTimeRecordForCal(successSalaryFileIds, taskObj);
        } else {
            updateCalTimeRecordForCancelCal(successSalaryFileIds, taskObj);
        }
    }

    /**
     * 撤销核算时清空核算时间记录中当前场景的核算期间
     * @param salaryFileIds 档案Id集合
     * @param taskObj 核算task
     */
    private void updateCalTimeRecordForCancelCal(List<Long> salaryFileIds, DynamicObject taskObj) {
        Long sceneId = taskObj.getLong("payrollscene.id");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltimerecord");
        QFilter filter = new QFilter("salaryfile.id", "in", salaryFileIds);
        DynamicObject[] calTimeRecordObjs = helper.query("salaryfile.id,sceneentity,sceneentity.payrollscene,"
                + "sceneentity.curcalperiod,curchangetime", new QFilter[]{filter});
        if (calTimeRecordObjs != null && calTimeRecordObjs.length > 0) {
            for (DynamicObject calTimeRecordObj : calTimeRecordObjs) {
                DynamicObjectCollection sceneEntity = calTimeRecordObj.getDynamicObjectCollection("sceneentity");
                if (SWCListUtils.isEmpty(sceneEntity)) {
                    continue;
                }
                // Only the entry of the task's scene is cleared, and other scenes' periods on the
                // same record stay. Two entries for the same scene on one record would make toMap
                // throw.
                Map<Long, DynamicObject> sceneMap = sceneEntity.stream().collect(
                        Collectors.toMap(v1 -> v1.getLong("payrollscene.id"), Function.identity()));
                DynamicObject entryObj = sceneMap.get(sceneId);
                if (entryObj != null) {
                    entryObj.set("curcalperiod", null);
                    entryObj.set("curchangetime", null);
                }
            }
            // All loaded records are saved back, including those without an entry for this scene.
            helper.update(calTimeRecordObjs);
        }
    }

    /**
     * Existing records get their scene entry set to the task's period, with curchangetime cleared,
     * or get a new scene entry. Files without any record get a new record with one scene entry.
     */
    private void createOrUpdateCalTimeRecordForCal(List<Long> salaryFileIds, DynamicObject taskObj) {
        Long sceneId = taskObj.getLong("payrollscene.id");
        Long periodId = taskObj.getLong("period.id");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltimerecord");
        QFilter filter = new QFilter("salaryfile.id", "in", salaryFileIds);
        DynamicObject[] calTimeRecordObjs = helper.query("salaryfile.id,sceneentity,sceneentity.payrollscene,"
                + "sceneentity.curcalperiod,curchangetime", new QFilter[]{filter});
        Set<Long> existSalaryFileIdSet = new HashSet<>(16);
        if (calTimeRecordObjs != null && calTimeRecordObjs.length > 0) {
            for (DynamicObject calTimeRecordObj : calTimeRecordObjs) {
                Long salaryFileId = calTimeRecordObj.getLong("salaryfile.id");
                existSalaryFileIdSet.add(salaryFileId);
                DynamicObjectCollection sceneEntity = calTimeRecordObj.getDynamicObjectCollection("sceneentity");
                if (SWCListUtils.isEmpty(sceneEntity)) {
                    DynamicObject entryEntityObj = helper.generateEmptyEntryDynamicObject(calTimeRecordObj, "sceneentity");
                    entryEntityObj.set("payrollscene", sceneId);
                    entryEntityObj.set("curcalperiod", periodId);
                    sceneEntity.add(entryEntityObj);
                } else {
                    Map<Long, DynamicObject> sceneMap = sceneEntity.stream().collect(
                            Collectors.toMap(v1 -> v1.getLong("payrollscene.id"), Function.identity()));
                    DynamicObject entryObj = sceneMap.get(sceneId);
                    if (entryObj != null) {
                        entryObj.set("curcalperiod", periodId);
                        entryObj.set("curchangetime", null);
                    } else {
                        DynamicObjectCollection entryEntity = calTimeRecordObj.getDynamicObjectCollection("sceneentity");
                        DynamicObject entryEntityObj = helper.generateEmptyEntryDynamicObject(calTimeRecordObj, "sceneentity");
                        entryEntityObj.set("payrollscene", sceneId);
                        entryEntityObj.set("curcalperiod", periodId);
                        entryEntity.add(entryEntityObj);
                    }
                }
            }
            helper.update(calTimeRecordObjs);
        }
        // salaryFileIds is changed in place, so the list passed in loses the files that already
        // had a record.
        salaryFileIds.removeAll(existSalaryFileIdSet);
        if (SWCListUtils.isEmpty(salaryFileIds)) {
            return;
        }
        List<DynamicObject> createRecordObjList = new ArrayList<>(salaryFileIds.size());
        for (Long salaryFileId : salaryFileIds) {
            DynamicObject object = helper.generateEmptyDynamicObject();
            // 设置主表字段
            initCalTimeRecordObj(object, salaryFileId);
            DynamicObjectCollection entryEntity = object.getDynamicObjectCollection("sceneentity");
            DynamicObject entryEntityObj = helper.generateEmptyEntryDynamicObject(object, "sceneentity");
            entryEntityObj.set("payrollscene", sceneId);
            entryEntityObj.set("curcalperiod", periodId);
            entryEntity.add(entryEntityObj);
            createRecordObjList.add(object);
        }
        helper.save(createRecordObjList.toArray(new DynamicObject[createRecordObjList.size()]));
    }

    /**
     * Sets status C, enable 1, creator, modifier and both timestamps, plus the file. The caller
     * adds the scene entry.
     */
    private void initCalTimeRecordObj(DynamicObject object, Long salaryFileId) {
        Date nowDate = new Date();
        long userId = RequestContext.get().getCurrUserId();
        object.set("status", "C");
        object.set("createtime", nowDate);
        object.set("modifytime", nowDate);
        object.set("creator", userId);
        object.set("modifier", userId);
        object.set("enable", "1");
        object.set("salaryfile", salaryFileId);
    }

    private List<Long> querySuccessSalaryFileIds(Collection<Long> personIdList, List<String> statusList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", personIdList);
        filter.and("calstatus", "in", statusList);
        DynamicObjectCollection detailObjs = helper.queryOriginalCollection("salaryfile.id", new QFilter[]{filter});
        if (SWCListUtils.isEmpty(detailObjs)) {
            return new ArrayList<>(0);
        }
        // One file id is returned per matching person, so a file can repeat. The empty case
        // returns a new list that createOrUpdateCalTimeRecordForCal can still modify.
        return detailObjs.stream().map(single -> single.getLong("salaryfile.id")).collect(Collectors.toList());

    }

    private DynamicObject querySceneAndPeriodByTaskId(Long taskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        return helper.queryOriginalOne("payrollscene.id,period.id", taskId);
    }

    /**
     * 查询期间类型下的期间，按期间开始日期降序排序
     * @param retroPeriodTypeIdSet 期间类型ID集合
     * @return 期间结束日期-期间ID列表
     */
    private Map<Date, List<Long>> queryTypePeriodMap(Set<Long> retroPeriodTypeIdSet) {
        // LinkedHashMap keeps the start-date-descending order of the period query. Periods of
        // different types with the same end date share one key; for example, a monthly and a
        // quarterly period both ending 31 Mar land in one list.
        Map<Date, List<Long>> periodMap = new LinkedHashMap<>(16);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_calperiodtype");
        QFilter filter = new QFilter("id", "in", retroPeriodTypeIdSet);
        DynamicObject[] typeObjArray = helper.query("id,entryentity,entrytity.startdate,entrytity.enddate", new QFilter[]{filter});
        if (typeObjArray == null) {
            return periodMap;
        }
        List<Long> periodIdList = new ArrayList<>(10);
        DynamicObjectCollection periodObjs = null;
        for (DynamicObject typeObj : typeObjArray) {
            periodObjs = typeObj.getDynamicObjectCollection("entryentity");
            if (!SWCListUtils.isEmpty(periodObjs)) {
                periodIdList.addAll(periodObjs.stream().map(single -> single.getLong("id")).collect(Collectors.toList()));
            }
        }
        SWCDataServiceHelper periodHelper = new SWCDataServiceHelper("hsbs_calperiod");
        QFilter periodFilter = new QFilter("id", "in", periodIdList);
        DynamicObjectCollection dynamicObjects = periodHelper.queryOriginalCollection(
                "id,startdate,enddate", new QFilter[]{periodFilter}, "startdate desc");
        List<Long> tempPeriodList = null;
        for (DynamicObject periodObj : dynamicObjects) {
            // The period list is keyed by end date, which assembleRetroPeriodMap compares against
            // each file's range.
            tempPeriodList = periodMap.computeIfAbsent(periodObj.getDate("enddate"), k -> new ArrayList<>(10));
            tempPeriodList.add(periodObj.getLong("id"));
        }
        return periodMap;
    }

    /**
     * 组装人员档案对应的需要更新状态的回溯基础事件
     * @param fileCurPersonMap 档案和当前核算人员的对应关系
     * @param fileRetroReasonMap 档案和回溯原因ID对应关系
     * @param personFileEventMap 查询每一个核算人员--档案和相关的基础事件
     * @param needUpdateStateEventMap 需要更新状态的元素事件
     * @return 核算人员--事件的对应关系，一个人员最多只有一个事件
     */
    private Map<Long /*人员*/, Pair<Long /*档案*/, DynamicObject /*事件*/>> assemblePersonEventMap(Map<Long, Long> fileCurPersonMap,
                                                                                                   Map<Long, Long> fileRetroReasonMap,
                                                                                                   Map<Long, Pair<Long, List<DynamicObject>>> personFileEventMap,
                                                                                                   Map<Long, Map<Long, DynamicObject>> needUpdateStateEventMap) {
        Map<Long, Pair<Long, DynamicObject>> personRetroEventMap = new HashMap<>(16);
        // 取档案上最早一条生效的事件数据作为回溯触发特征
        for (Entry<Long, Pair<Long, List<DynamicObject>>> personEvent : personFileEventMap.entrySet()) {
            Long personId = personEvent.getKey();
            Pair<Long, List<DynamicObject>> eventPair = personEvent.getValue();
            Long fileId = eventPair.getKey();
            // The entry is created before the empty check, so every person gets one, possibly
            // empty. The file to person link is likewise recorded for every person.
            Map<Long, DynamicObject> eventMap = needUpdateStateEventMap.computeIfAbsent(personId, single -> new HashMap<>(16));
            fileCurPersonMap.put(fileId, personId);
            List<DynamicObject> eventLists = eventPair.getValue();
            if (SWCListUtils.isEmpty(eventLists)) {
                continue;
            }
            // Sorts the caller's event list in place by retro date. The earliest event sets the
            // file's range start and retro reason; for example, events on 1 Mar and 1 Feb make 1
            // Feb the trigger.
            eventLists.sort(Comparator.comparing(val -> val.getDate("retrodate")));
            DynamicObject eventObj = eventLists.get(0);
            personRetroEventMap.put(personId, new Pair<>(fileId, eventObj));
            fileRetroReasonMap.put(eventObj.getLong("salaryfile.id"), eventObj.getLong("retroreason.id"));
            // All of the person's events, not only the earliest, are queued to be marked
            // referenced.
            for (DynamicObject event : eventLists) {
                eventMap.put(event.getLong("id"), event);
            }
        }
        return personRetroEventMap;
    }

    /**
     * Copies every field of the source task except name into a new hidden retro task, then saves
     * it. The copy gets a fresh id, a retro name and version from assembleRetroTaskName, and a
     * number from the code rule. Retro is switched off and the retro date cleared. Type 2 also
     * replaces the group, scene, list view and rule versions with currently valid ones.
     */
    public Long createTaskForRetro(DynamicObject sourceTaskDyObj, String type, Map<Long, Pair<Long, Integer>> taskMap) {
        SWCDataServiceHelper calTaskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObjectType entityType = EntityMetadataCache.getDataEntityType("hsas_calpayrolltask");
        DynamicObject calTask = (DynamicObject) entityType.createInstance();
        Long taskId = sourceTaskDyObj.getLong("id");
        String taskName = sourceTaskDyObj.getString("name");
        Set<String> ignoreFields = new HashSet<>(1);
        ignoreFields.add("name");
        SWCEntityServiceHelper.transferDynamicObject(sourceTaskDyObj, calTask, ignoreFields, null);
        // Type 2 looks up the versions valid today for the group and scene. It picks the rule
        // version for the period end date, and returns null without saving when no rule version is
        // found.
        if (SWCStringUtils.equals("2", type)) {
            DynamicObject grpVObj = queryDyVObjById(calTask.getLong("payrollgroup.id"), "hsas_payrollgrp", "id,name,org,country.id");
            DynamicObject sceneVObj = queryDyVObjById(calTask.getLong("payrollscene.id"), "hsas_payrollscene",
                    "id,callistview.id,periodtype.id,calrule.id,callistrule.id,aftercal, "
                            + "isenableatt, matchattperiod,islimitadd");
            // 按期间结束日期查询薪资核算规则版本
            Date endDate = calTask.getDate("period.enddate");
            DynamicObject[] calRuleVArr = PayrollTaskHelper.queryCalRuleVersionArr(sceneVObj.getLong("calrule.id"), endDate);
            if (calRuleVArr.length == 0 || calRuleVArr[0].getLong("id") == 0L) {
                return null;
            }
            DynamicObject ruleVObj = queryDyVObjById(calRuleVArr[0].getLong("boid"), "hsas_calrule", "id,name");
            long calListViewId = sceneVObj.getLong("callistview.id");
            DynamicObject calListViewVObj = queryDyObjById(calListViewId, "hsas_callistview", "id,name");
            calTask.set("payrollgroupv", grpVObj);
            calTask.set("payrollscenev", sceneVObj);
            calTask.set("callistviewv", calListViewVObj);
            calTask.set("calrulev", ruleVObj);
        }
        // The id is generated before the name, so assembleRetroTaskName can record the new id in
        // taskMap.
        Long payrollTaskId = DB.genLongId("hsas_calpayrolltask");
        calTask.set("id", payrollTaskId);
        calTask.set("name", assembleRetroTaskName(taskName, taskId, taskMap, calTask, sourceTaskDyObj.getLong("id")));
        calTask.set("hide", Boolean.TRUE);
        calTask.set("isretrotask", "1");
        calTask.set("isautoaddperson", Boolean.FALSE);
        calTask.set("creator", RequestContext.get().getCurrUserId());
        calTask.set("modifier", RequestContext.get().getCurrUserId());
        calTask.set("createtime", new Date());
        calTask.set("modifytime", new Date());
        // With retro switched off and no retro date, the copy does not trigger retro processing of
        // its own.
        calTask.set("isenableretro", "0");     // 回溯核算任务不开启回溯
        calTask.set("retrodate", null);
        String number = CodeRuleHelper.getNumber(calTask, null);
        calTask.set("number", number);
        calTaskHelper.saveOne(calTask);
        return payrollTaskId;
    }

    /**
     * Finds the version of the given boid with datastatus 1 whose end date is today or later,
     * which is a version still valid today.
     */
    private DynamicObject queryDyVObjById(Long objVid, String entity, String fields) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entity);
        QFilter filterId = new QFilter("boid", "=", objVid);
        QFilter validFilter = new QFilter("datastatus", "=", "1");
        validFilter.and("bsled", ">=", SWCDateTimeUtils.getTodayDateWithoutTime());
        BaseDataHisHelper.addHisVerFilter(validFilter);
        return helper.queryOne(fields, new QFilter[]{filterId, validFilter});
    }

    private DynamicObject queryDyObjById(Long objId, String entity, String fields) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entity);
        QFilter filterId = new QFilter("id", "=", objId);
        return helper.queryOne(fields, new QFilter[]{filterId});
    }

    /**
     * 手动刷新回溯时，获取任务下档案已经处理的回溯消息事件
     * @param taskId 核算任务ID
     * @param salaryFileIdList 档案ID集合
     * @return 已经刷新过的回溯事件ID
     */
    public List<Long> getTaskRefRetroEvent(Long taskId, List<Long> salaryFileIdList) {
        List<Long> refRetroEventIdList = new ArrayList<>(10);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_eventtaskref");
        QFilter filter = new QFilter("curtask.id", "=", taskId);
        filter.and("salaryfile.id", "in", salaryFileIdList);
        DynamicObject[] taskEventRefObjs = helper.query("id,curtask.id,mulretroevent,mulretroevent.basedata", new QFilter[]{filter});
        if (taskEventRefObjs == null || taskEventRefObjs.length == 0) {
            return refRetroEventIdList;
        }
        for (DynamicObject taskEventRefObj : taskEventRefObjs) {
            DynamicObjectCollection mulRetroEventObjs = taskEventRefObj.getDynamicObjectCollection("mulretroevent");
            for (DynamicObject obj : mulRetroEventObjs) {
                // Reads back the event ids that saveRetroEventTaskRefData stored in fbasedataid.
                // These form the kind of list assemblePersonFileEventMap accepts as
                // taskRefEventList, where events with refstatus 2 count only if listed.
                refRetroEventIdList.add((Long) obj.getDynamicObject("fbasedataid").getPkValue());
            }
        }
        return refRetroEventIdList;
    }
}
