/*
 * Builds and keeps up to date the proration segments for the persons of one calculation task. The
 * task's payroll group and scene lead to a proration generation rule, and events of type "0"
 * inside the task period are selected by that rule. These events are cut into dated segments per
 * person and per salary item of the task's calculation rule. Segments are then filtered against
 * usable salary file versions and saved together with event-to-person relation rows. The same
 * build step runs without saving in checkUpdate and checkAndRefreshProrationBackup, which compare
 * the rebuilt segments with the stored ones. Most methods read the mutable fields calPersonList
 * and salaryFileIdList, so callers set them before building and call deleteProration before
 * regenerating for the same persons.
 */
package kd.swc.hscs.business.addperson.service;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Instances hold state: several public entry points overwrite calPersonList and salaryFileIdList,
 * and only checkAndRefreshProrationBackup restores them afterwards.
 */
public class ProrationGenerateService {

    public final Log log = LogFactory.getLog(ProrationGenerateService.class);

    /**
     * Working set of calculation persons, each read through "id" and "salaryfile".
     * checkProrationResult and reloadProrationEvent replace it for good;
     * checkAndRefreshProrationBackup replaces it only for the length of the call.
     */
    private List<DynamicObject> calPersonList;

    /**
     * Used as the "in" filter of queryProrationEvent and as a capacity in getItemProrationInfoMap,
     * so it must be non-null before either runs; the constructor leaves it null when given an
     * empty person list.
     */
    private List<Long> salaryFileIdList;

    /**
     * Supplies the period dates, calculation rule, payroll group, payroll scene and task id that
     * every generated row is built from.
     */
    private DynamicObject calTask;

    /**
     * Together with endDate this bounds the events taken: startDate < prorationdate <= endDate.
     * The last segment of each item is closed at endDate.
     */
    private Date startDate;

    private Date endDate;

    /**
     * Salary item ids of the task's calculation rule; segments are built only for these items,
     * whatever other items an event lists.
     */
    private Set<Long> calItemIdSet;

    public ProrationGenerateService(DynamicObject calTask, List<DynamicObject> calPersonList) {
        this.calTask = calTask;
        this.calPersonList = calPersonList;
        this.startDate = calTask.getDate("startdate");
        this.endDate = calTask.getDate("enddate");
        // An empty or null list leaves salaryFileIdList null; generateProration returns before
        // anything reads it in that case.
        if (!CollectionUtils.isEmpty(calPersonList)) {
            this.salaryFileIdList = calPersonList.stream().map(calPerson -> calPerson.getLong("salaryfile"))
                    .collect(Collectors.toList());
        }
        // Runs once per instance, so every later build filters items by the same rule entries.
        collectCalItem();
    }

    private void collectCalItem() {
        // The rule is read by the calrulev id stored on the task, and only the salary item of each
        // calruleitementry row is needed.
        Long calRuleId = calTask.getLong("calrulev.id");
        SWCDataServiceHelper calRuleHelper = new SWCDataServiceHelper("hsas_calrule");
        DynamicObject calRule = calRuleHelper.queryOne("salaryitem.id", calRuleId);
        DynamicObjectCollection entrys = calRule.getDynamicObjectCollection("calruleitementry");
        this.calItemIdSet = new HashSet<>(entrys.size());
        for (DynamicObject entry : entrys) {
            this.calItemIdSet.add(entry.getLong("salaryitem.id"));
        }
    }

    /**
     * 生成分段事件关系数据
     */
    public void generateProration() {
        // Null means no id restriction, so every matching event of the period is used.
        this.generateProration(null);
    }

    /**
     * 生成分段事件关系数据
     */
    public void generateProration(Set<Long> prorationEventIdSet) {
        // With no persons there is nothing to build; this also guards against the null
        // salaryFileIdList left by the constructor.
        if (CollectionUtils.isEmpty(this.calPersonList)) {
            return;
        }
        this.generateItemProration(prorationEventIdSet);
    }

    /**
     * 删除计算人员的分段事件关系记录和分段记录，不再被引用的分段事件恢复为未引用状态
     */
    public static void deleteProration(Set<Long> calPersonIdSet) {
        // A null or empty set does nothing, so the queries below never run with an empty "in"
        // list.
        if (CollectionUtils.isEmpty(calPersonIdSet)) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calprorationrel");
        // The same filter is used again at the end against hsas_slprorationrecord, so relation
        // rows and segment rows are both selected by calpersonid.
        QFilter[] filters = new QFilter[] {new QFilter("calpersonid", "in", calPersonIdSet)};
        DynamicObject[] calProrationRels = helper.queryOriginalArray("id,prorationevent.id", filters);
        if (calProrationRels == null || calProrationRels.length == 0) {
            return;
        }
        // Collects relation keys for deletion and the events they point to. An event linked to
        // several of these persons appears more than once in eventIds.
        Object[] pks = new Object[calProrationRels.length];
        List<Long> eventIds = new LinkedList<>();
        for (int index = 0; index < calProrationRels.length; index++) {
            pks[index] = calProrationRels[index].get("id");
            eventIds.add(calProrationRels[index].getLong("prorationevent.id"));
        }
        // Relations are deleted first, so the next query only finds links held by persons outside
        // calPersonIdSet.
        helper.delete(pks);

        // Any row still found means its event is still referenced elsewhere, so that event keeps
        // its status.
        DynamicObjectCollection existRels = helper.queryOriginalCollection("prorationevent.id",
                new QFilter[] {new QFilter("prorationevent.id", "in", eventIds)});
        Set<Long> existEventIdSet = existRels.stream().map(existRel -> existRel.getLong("prorationevent.id"))
                .collect(Collectors.toSet());
        if (!CollectionUtils.isEmpty(existEventIdSet)) {
            // removeAll also drops repeated occurrences, leaving only events with no remaining
            // relation.
            eventIds.removeAll(existEventIdSet);
        }
        if (!CollectionUtils.isEmpty(eventIds)) {
            // The helper is switched to another entity and reused; from here on it no longer
            // targets hsas_calprorationrel.
            helper.setEntityName("hsas_prorationevent");
            // Full event objects are loaded by key so that referencestatus can be changed and
            // written back.
            DynamicObject[] prorationEvents = helper.query(eventIds.toArray());
            for (DynamicObject prorationEvent : prorationEvents) {
                prorationEvent.set("referencestatus", "1");
            }
            helper.update(prorationEvents);
        }

        // Segment records are removed last and filtered by calpersonid only, so this removes such
        // records of these persons for any task.
        helper.setEntityName("hsas_slprorationrecord");
        helper.deleteByFilter(filters);
    }

    /**
     * Full save path. It queries the events, writes one relation row per event, builds the
     * segments and saves them. It then flags the persons that received segments and the events
     * that ended up inside a saved segment. Relation rows are saved before the segment check, so
     * they remain even when no segment survives the salary file version filter.
     */
    private void generateItemProration(Set<Long> prorationEventIdSet) {
        log.info("开始处理项目分段。");
        Date startHandleDate = new Date();
        // A null result means the payroll group has no rule row for the task's scene; an empty
        // array means no event matched.
        DynamicObject[] itemProrationEvents = queryProrationEvent("0", prorationEventIdSet);
        if (itemProrationEvents == null || itemProrationEvents.length == 0) {
            log.info("项目分段提前结束，无需分段");
            return;
        }
        Date date = new Date();
        // The same user and time stamp creator, modifier and both timestamps on every row of this
        // run.
        Long userId = RequestContext.get().getCurrUserId();
        // Several persons can share one salary file; each group keeps the order of calPersonList.
        Map<Long, List<DynamicObject>> calPersonMap = calPersonList.stream().collect(Collectors.groupingBy(calPerson -> {
            return calPerson.getLong("salaryfile");
        }));
        DynamicObjectType calProrationRelType = EntityMetadataCache.getDataEntityType("hsas_calprorationrel");
        // Each relation points at the first person grouped under the event's salary file. The
        // events were queried by salaryFileIdList, so every event's file has a group when that
        // list was built from the same persons.
        List<DynamicObject> calProrationRelList =
            createCalProrationRel(calProrationRelType, calPersonMap, itemProrationEvents, userId, date);
        new SWCDataServiceHelper("hsas_calprorationrel").save(calProrationRelList.toArray(new DynamicObject[0]));
        log.info("生成分段事件关系记录数{}条。", calProrationRelList.size());

        // The returned segments have already been reduced to those overlapping a usable salary
        // file version.
        List<DynamicObject> slProrationRecordList =
            batchCreateSlProrationRecord(itemProrationEvents, calPersonMap, userId, date);
        if (CollectionUtils.isEmpty(slProrationRecordList)) {
            log.info("项目分段提前结束，无需分段");
            return;
        }

        new SWCDataServiceHelper("hsas_slprorationrecord").save(slProrationRecordList.toArray(new DynamicObject[0]));

        // Only persons and events present in saved segments are updated. Events whose segments
        // were dropped keep their status, as do events that add no boundary because an earlier one
        // in the same item's list shares their date.
        Set<Long> prorationCalPersonIdSet = new HashSet<>(calPersonList.size());
        Set<Long> usedEventIdSet = new HashSet<>(itemProrationEvents.length);
        for (DynamicObject slProrationRecord : slProrationRecordList) {
            prorationCalPersonIdSet.add(slProrationRecord.getLong("calpersonid"));
            DynamicObjectCollection events = slProrationRecord.getDynamicObjectCollection("prorationevent");
            for (DynamicObject event : events) {
                // A segment's prorationevent is a multi-basedata collection whose rows hold the
                // event under fbasedataid.
                usedEventIdSet.add(event.getDynamicObject("fbasedataid").getLong("id"));
            }
        }
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        // Persons are queried again with only id and isproration, so only that flag is written
        // back.
        DynamicObject[] calPersons = calPersonHelper.query("id,isproration",
            new QFilter[] {new QFilter("id", "in", prorationCalPersonIdSet)});
        for (DynamicObject calPerson : calPersons) {
            calPerson.set("isproration", "1");
        }
        calPersonHelper.update(calPersons);

        // Only events from this run's query are candidates; referencestatus is already loaded
        // because it is in the query's field list.
        List<DynamicObject> updateEvents = new ArrayList<>(itemProrationEvents.length);
        for (DynamicObject itemProrationEvent : itemProrationEvents) {
            if (usedEventIdSet.contains(itemProrationEvent.getLong("id"))) {
                itemProrationEvent.set("referencestatus", "2");
                updateEvents.add(itemProrationEvent);
            }
        }
        if (!CollectionUtils.isEmpty(updateEvents)) {
            new SWCDataServiceHelper("hsas_prorationevent").update(updateEvents.toArray(new DynamicObject[0]));
        }
        Date endHandleTime = new Date();
        log.info("项目分段处理结束，耗时{}秒，生成分段事件关系记录数{}条。", SWCDateTimeUtils.secondsTo(endHandleTime.getTime() - startHandleDate.getTime()),
            slProrationRecordList.size());
    }

    /**
     * Build-only step shared by the save paths and the comparison paths. It reads
     * this.calPersonList, this.salaryFileIdList and calItemIdSet, so callers set those fields
     * first. userId and date may be null when the records are only compared and never saved.
     * calPersonMap contributes only its key set, used for the version check.
     */
    private List<DynamicObject> batchCreateSlProrationRecord(DynamicObject[] itemProrationEvents,
        Map<Long, List<DynamicObject>> calPersonMap, Long userId, Date date) {
        log.info("开始批量创建项目分段记录");
        // Event lists inside this map keep the query order (prorationdate ascending, then
        // createtime descending), which createSlProrationRecord relies on.
        Map<Long, Map<Long, List<DynamicObject>>> prorationInfoMap = getItemProrationInfoMap(itemProrationEvents);
        List<DynamicObject> slProrationRecordList = new LinkedList<>();
        // The loop runs over persons rather than over the map, so two persons sharing a salary
        // file each get their own segments.
        for (DynamicObject calPerson : calPersonList) {
            Long salaryFileId = calPerson.getLong("salaryfile");
            Long calPersonId = calPerson.getLong("id");
            Map<Long, List<DynamicObject>> itemInfo = prorationInfoMap.get(salaryFileId);
            // A person whose salary file has no event in the period gets no segments at all.
            if (itemInfo == null) {
                continue;
            }
            for (Entry<Long, List<DynamicObject>> entry : itemInfo.entrySet()) {
                Long salaryItemId = entry.getKey();
                List<DynamicObject> prorationEventList = entry.getValue();
                // Items outside the task's calculation rule are skipped even though the event
                // names them.
                if (!this.calItemIdSet.contains(salaryItemId) || CollectionUtils.isEmpty(prorationEventList)) {
                    continue;
                }
                // One slot more than the event count, because a head segment from the period start
                // can come before the first event.
                List<DynamicObject> newProrationRecordList = new ArrayList<>(prorationEventList.size() + 1);
                createSlProrationRecord(prorationEventList, newProrationRecordList, calPersonId, salaryItemId, userId,
                    date);
                if (!CollectionUtils.isEmpty(newProrationRecordList)) {
                    // createSlProrationRecord leaves the last segment open, and it is closed at
                    // the task end here. Example: with the period ending on day 31 and the last
                    // event on day 20, the last segment runs from day 20 to day 31.
                    newProrationRecordList.get(newProrationRecordList.size() - 1).set("enddate", endDate);
                }
                slProrationRecordList.addAll(newProrationRecordList);
            }
        }
        // Runs once over every person's segments and removes, in place, each segment that has no
        // overlapping salary file version.
        checkSalaryFilev(slProrationRecordList, calPersonMap.keySet());
        return slProrationRecordList;
    }

    /**
     * Turns one person's event list for one item into consecutive segments without gaps. Example:
     * the period starts on day 1 and events E1 and E2 fall on day 10 and day 20. E1 adds a head
     * segment starting on day 1, closes it on day 9 and tags it with E1, then adds a segment
     * starting on day 10 tagged E1. E2 closes that segment on day 19, tags it with E2, and adds a
     * segment starting on day 20. The caller closes the last segment.
     */
    private void createSlProrationRecord(List<DynamicObject> prorationEventList,
        List<DynamicObject> newProrationRecordList, Long calPersonId, Long salaryItemId, Long userId, Date date) {
        DynamicObjectType slProrationRecordType = EntityMetadataCache.getDataEntityType("hsas_slprorationrecord");
        Set<Date> dateSet = new HashSet<>(prorationEventList.size());
        for (DynamicObject prorationEvent : prorationEventList) {
            Date prorationDate = prorationEvent.getDate("prorationdate");
            // Only the first event seen on a date creates a boundary. With the query order this is
            // the most recently created event of that date; later events on the same date add
            // nothing to this item.
            if (dateSet.contains(prorationDate)) {
                continue;
            }
            dateSet.add(prorationDate);
            List<Long> eventIdList = new ArrayList<>(1);
            eventIdList.add(prorationEvent.getLong("id"));
            // The head segment is added only for the first boundary, and only when that boundary
            // lies after the period start. Queried events always meet the date condition because
            // the query excludes the start date. The head then gets its end date and event from
            // the branch below in the same iteration.
            if (CollectionUtils.isEmpty(newProrationRecordList) && prorationDate.after(startDate)) {
                DynamicObject headRecord =
                    generateSlProrationRecord(slProrationRecordType, calPersonId, salaryItemId, startDate, userId, date);
                newProrationRecordList.add(headRecord);
            }

            DynamicObject slProrationRecord = generateSlProrationRecord(slProrationRecordType, calPersonId,
                salaryItemId, prorationDate, userId, date);
            // The new segment is tagged with the event that starts it.
            SWCEntityServiceHelper.setMulBaseDataFieldValue(slProrationRecord, "prorationevent", eventIdList);

            if (!CollectionUtils.isEmpty(newProrationRecordList)) {
                // The previous segment ends the day before this event's date, so adjacent segments
                // never overlap.
                Date lastEndDate = SWCDateTimeUtils.addDay(prorationDate, -1L);
                DynamicObject lastProrationRecord = newProrationRecordList.get(newProrationRecordList.size() - 1);
                lastProrationRecord.set("enddate", lastEndDate);

                // The previous segment is also tagged with this event, so the segments on both
                // sides of a boundary refer to the event that created it.
                SWCEntityServiceHelper.setMulBaseDataFieldValue(lastProrationRecord, "prorationevent", eventIdList);
            }
            // Appended only after the previous segment is closed, so the last element is always
            // the one still open.
            newProrationRecordList.add(slProrationRecord);
        }
    }

    /**
     * Drops segments of persons who have no usable salary file version overlapping the segment's
     * dates. All versions are read in one query over the salary file boids. The query keeps only
     * current history versions with paystatus "1", status "C", enable "1" and datastatus "0", "1"
     * or "2".
     */
    private void checkSalaryFilev(List<DynamicObject> slProrationRecordList, Set<Long> salaryFileIdSet) {
        log.info("开始校验档案版本");
        SWCDataServiceHelper salaryFileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter filter = new QFilter("boid", "in", salaryFileIdSet);
        filter.and(new QFilter("paystatus", "=", "1"));
        filter.and(BaseDataHisHelper.getHisVerFilter());
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("enable", "=", "1"));
        filter.and("datastatus", "in", Arrays.asList(new String[] {"0", "1", "2"}));
        // Sorting by bsed ascending lets the loop below stop at the first version that starts
        // after the segment ends.
        DynamicObjectCollection salaryFiles = salaryFileHelper.queryOriginalCollection("boid,bsed,bsled",
            new QFilter[] {filter}, "bsed asc");
        Map<Long, List<DynamicObject>> salaryFileMap =
            salaryFiles.stream().collect(Collectors.groupingBy(salaryFile -> salaryFile.getLong("boid")));
        // Maps segment person ids back to salary files; Collectors.toMap throws
        // IllegalStateException if calPersonList holds the same id twice.
        Map<Long, Long> salaryFileIdMap = this.calPersonList.stream().collect(Collectors.toMap(
            calPerson -> calPerson.getLong("id"), calPerson -> calPerson.getLong("salaryfile")));
        Iterator<DynamicObject> iterator = slProrationRecordList.iterator();
        while (iterator.hasNext()) {
            DynamicObject record = iterator.next();
            Date prorationStartDate = record.getDate("startdate");
            Date prorationEndDate = record.getDate("enddate");
            Long calPersonId = record.getLong("calpersonid");
            List<DynamicObject> salaryFilevList = salaryFileMap.get(salaryFileIdMap.get(calPersonId));
            // A person whose file has no qualifying version loses every segment.
            if (CollectionUtils.isEmpty(salaryFilevList)) {
                iterator.remove();
                continue;
            }
            // A segment is kept when some version has bsed <= segment end and either a null bsled
            // or bsled >= segment start. Example: a segment from day 10 to day 19 and a version
            // from day 1 to day 12 overlap, so the segment is kept. A version ending on day 9
            // would not overlap.
            boolean isFail = true;
            for (DynamicObject salaryFilev : salaryFilevList) {
                Date bsed = salaryFilev.getDate("bsed");
                Date bsled = salaryFilev.getDate("bsled");
                // Versions without a start date never count as overlapping.
                if (bsed == null) {
                    continue;
                }
                // Every later version starts even later, so none of them can overlap.
                if (bsed.after(prorationEndDate)) {
                    break;
                }
                // An open-ended version (null bsled) passes this test.
                if (bsled != null && bsled.before(prorationStartDate)) {
                    continue;
                }
                isFail = false;
                break;
            }
            if (isFail) {
                iterator.remove();
            }
        }
    }

    /**
     * Creates an unsaved segment. The startDate parameter hides the field of the same name, so the
     * value passed in is written, not the task start. enddate and prorationevent are left for
     * createSlProrationRecord and its caller.
     */
    private DynamicObject generateSlProrationRecord(DynamicObjectType slProrationRecordType, Long calPersonId,
        Long salaryItemId, Date startDate, Long userId, Date date) {
        DynamicObject slProrationRecord = (DynamicObject)slProrationRecordType.createInstance();
        slProrationRecord.set("calpersonid", calPersonId);
        slProrationRecord.set("salaryitem", salaryItemId);
        slProrationRecord.set("startdate", startDate);
        slProrationRecord.set("creator", userId);
        slProrationRecord.set("modifier", userId);
        slProrationRecord.set("createtime", date);
        slProrationRecord.set("modifytime", date);
        // caltaskid ties the record to this task, although deleteProration selects records by
        // calpersonid alone.
        slProrationRecord.set("caltaskid", this.calTask.getLong("id"));
        return slProrationRecord;
    }

    /**
     * Builds one unsaved relation row per event, pointing at the first person grouped under the
     * event's salary file. If a salary file has no entry in calPersonMap, get returns null and the
     * chained call throws; saveProrationWithEvents filters its events first so this cannot happen
     * there.
     */
    private List<DynamicObject> createCalProrationRel(DynamicObjectType calProrationRelType,
        Map<Long, List<DynamicObject>> calPersonMap, DynamicObject[] itemProrationEvents, Long userId, Date date) {
        Long calTaskId = calTask.getLong("id");
        List<DynamicObject> newCalProrationRelList = new LinkedList<DynamicObject>();
        for (DynamicObject prorationEvent : itemProrationEvents) {
            DynamicObject calProrationRel = (DynamicObject)calProrationRelType.createInstance();
            calProrationRel.set("prorationevent", prorationEvent.getLong("id"));
            calProrationRel.set("caltask", calTaskId);
            calProrationRel.set("calpersonid",
                calPersonMap.get(prorationEvent.getLong("salaryfile.id")).get(0).getLong("id"));
            calProrationRel.set("creator", userId);
            calProrationRel.set("modifier", userId);
            calProrationRel.set("createtime", date);
            calProrationRel.set("modifytime", date);
            newCalProrationRelList.add(calProrationRel);
        }
        return newCalProrationRelList;
    }

    /**
     * Indexes events as salary file id to salary item id to event list. An event that lists
     * several salary items goes into each item's list, and list order follows the input array.
     */
    private Map<Long, Map<Long, List<DynamicObject>>>
        getItemProrationInfoMap(DynamicObject[] itemProrationEvents) {
        if (itemProrationEvents == null || itemProrationEvents.length == 0) {
            return new HashMap<>(0);
        }
        // salaryFileIdList serves only as the initial capacity here, but it must not be null.
        Map<Long, Map<Long, List<DynamicObject>>> proratinInfoMap = new HashMap<>(this.salaryFileIdList.size());
        for (DynamicObject proratinEvent : itemProrationEvents) {
            Long salaryFileId = proratinEvent.getLong("salaryfile.id");
            DynamicObjectCollection salaryItems = proratinEvent.getDynamicObjectCollection("salaryitem");
            Map<Long, List<DynamicObject>> itemInfo =
                proratinInfoMap.computeIfAbsent(salaryFileId, key -> new HashMap<>(16));
            for (DynamicObject salaryItem : salaryItems) {
                // salaryitem is a multi-basedata collection; the item id sits under fbasedataid.
                Long salaryItemId = salaryItem.getDynamicObject("fbasedataid").getLong("id");
                List<DynamicObject> eventList = itemInfo.computeIfAbsent(salaryItemId, key -> new LinkedList<>());
                eventList.add(proratinEvent);
            }
        }
        return proratinInfoMap;
    }

    /**
     * 根据发薪组和发薪组使用的发薪场景，若有对应的分段生成规则，则查询生成分段的事件
     */
    private DynamicObject[] queryProrationEvent(String prorationType, Set<Long> prorationEventIdSet) {
        // Uses two queries. The payroll group row for the task's group and scene gives the
        // proration generation rule, and the events are then selected by that rule. Only the first
        // returned row is used. The method returns null when no such row exists and an empty array
        // when no event matches, so callers check both.
        Long payrollGrpId = calTask.getLong("payrollgroupv.id");
        Long payrollScenevId = calTask.getLong("payrollscene.id");
        SWCDataServiceHelper payrollGrpHelper = new SWCDataServiceHelper("hsas_payrollgrp");
        QFilter filter = new QFilter("id", "=", payrollGrpId);
        filter.and(new QFilter("payrollsceneentry.payrollscene", "=", payrollScenevId));
        DynamicObjectCollection payrollGrps = payrollGrpHelper.queryOriginalCollection(
            "payrollsceneentry.prorationgenrule.id", new QFilter[] {filter});
        if (CollectionUtils.isEmpty(payrollGrps)) {
            return null;
        }
        SWCDataServiceHelper prorationEventHelper = new SWCDataServiceHelper("hsas_prorationevent");
        // Events are limited to salaryFileIdList, so that field must match the persons the results
        // will be built for.
        filter = new QFilter("salaryFile", "in", this.salaryFileIdList);
        filter.and(new QFilter("prorationtype", "=", prorationType));
        // The period bound is half-open: an event on the start date is excluded and one on the end
        // date is included.
        filter.and(new QFilter("prorationdate", "<=", this.endDate));
        filter.and(new QFilter("prorationdate", ">", this.startDate));
        filter.and(new QFilter("prorationgenrule", "=",
            payrollGrps.get(0).getLong("payrollsceneentry.prorationgenrule.id")));
        // Only events with eventstatus "1" take part.
        filter.and(new QFilter("eventstatus", "=", "1"));
        // An empty set is treated like null, so no id restriction is applied.
        if (prorationEventIdSet != null && prorationEventIdSet.size() > 0) {
            filter.and(new QFilter("id", "in", prorationEventIdSet));
        }
        // Ordering by date and then newest creation first is what makes createSlProrationRecord
        // keep the latest event for each date.
        DynamicObject[] proratinEvents =
            prorationEventHelper.query("id,salaryitem.id,prorationdate,salaryfile.id,createtime,referencestatus",
                filter.toArray(), "prorationdate asc,createtime desc");
        return proratinEvents;
    }

    /**
     * 检查新计算人员的分段结果与原有数据是否发生变更，有变更的档案版本id加入updateIdsCache
     */
    public void checkUpdate(DynamicObjectCollection newCalPersons, DynamicObject[] oldCalPersons,
        Set<Long> updateIdsCache) {
        // Pairs oldCalPersons[i] with newCalPersons.get(i) by position, so both must be in the
        // same order and newCalPersons must be at least as long. Pairs whose new salaryfilev.id is
        // already in updateIdsCache are skipped. The remaining pairs are first checked for events
        // not yet linked to the old person, then by rebuilding segments and comparing their dates.
        // Any change adds the new salaryfilev.id to updateIdsCache, which serves as both input and
        // output.
        log.info("开始校验分段更新");
        // 预先为新计算人员生成id
        long[] ids = DB.genLongIds("t_hsas_calperson", newCalPersons.size());
        // New persons get their ids here, before they are saved, so rebuilt segments and
        // calPersonIdMap can be keyed on them.
        for (int index = 0; index < newCalPersons.size(); index++) {
            newCalPersons.get(index).set("id", ids[index]);
        }
        List<DynamicObject> waitToCheckNewCalPersons = new ArrayList<>(oldCalPersons.length);
        List<Long> oldCalPersonIdList = new LinkedList<>();
        Map<Long, Long> calPersonIdMap = new HashMap<>(oldCalPersons.length);
        // salaryFileIdList is replaced with the old persons' files for queryProrationEvent and is
        // not restored afterwards.
        this.salaryFileIdList = new ArrayList<>(oldCalPersons.length);
        for (int index = 0; index < oldCalPersons.length; index++) {
            DynamicObject oldCalPerson = oldCalPersons[index];
            DynamicObject newCalPerson = newCalPersons.get(index);
            // Salary file versions already marked for update need no further check.
            if (!updateIdsCache.contains(newCalPerson.getLong("salaryfilev.id"))) {
                waitToCheckNewCalPersons.add(newCalPerson);
                oldCalPersonIdList.add(oldCalPerson.getLong("id"));
                this.salaryFileIdList.add(oldCalPerson.getLong("salaryfile.id"));
                // Maps a new person id to its old counterpart, which is needed to find the old
                // person's stored segments.
                calPersonIdMap.put(newCalPerson.getLong("id"), oldCalPerson.getLong("id"));
            }
        }
        // Nothing is left to check when every pair was already marked.
        if (CollectionUtils.isEmpty(oldCalPersonIdList)) {
            return;
        }
        // The whole period is queried here, without any id restriction.
        DynamicObject[] itemProrationEvents = queryProrationEvent("0", null);
        if (itemProrationEvents == null || itemProrationEvents.length == 0) {
            log.info("项目分段更新检测提前结束，无需分段");
            return;
        }

        // 校验分段事件有无变更
        checkEventChange(itemProrationEvents, oldCalPersonIdList, waitToCheckNewCalPersons, updateIdsCache,
            calPersonIdMap);
        // checkEventChange removes the persons it marked, so the date comparison runs only on the
        // rest.
        if (!CollectionUtils.isEmpty(waitToCheckNewCalPersons)) {
            // 检测分段结果是否发生变化
            checkProrationResult(itemProrationEvents, oldCalPersonIdList, waitToCheckNewCalPersons, calPersonIdMap,
                updateIdsCache);
        }
        log.info("校验分段更新结束");
    }

    /**
     * 根据重新计算分段的结果判断数据是否有变更
     */
    private void checkProrationResult(DynamicObject[] itemProrationEvents, List<Long> oldCalPersonIdList,
        List<DynamicObject> waitToCheckNewCalPersons, Map<Long, Long> calPersonIdMap, Set<Long> updateIdsCache) {
        // Builds two maps of the same shape, person id to salary item id to a list of
        // "yyyy-MM-dd_yyyy-MM-dd" strings. One comes from the old persons' stored segments; the
        // other comes from segments rebuilt for the new persons without saving. The rebuilt map is
        // keyed by new person ids, and checkDateValid matches them to old ids through
        // calPersonIdMap.
        log.info("开始检查分段备份结果是否变化");
        // 先查询旧计算人员的分段备份记录
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_slprorationrecord");
        // Sorted by startdate so each stored list lines up position by position with the rebuilt
        // list, which is already in segment order.
        DynamicObjectCollection oldRecords = helper.queryOriginalCollection(
            "salaryitem.id,calpersonid,startdate,enddate",
            new QFilter[] {new QFilter("calpersonid", "in", oldCalPersonIdList)}, "startdate asc");
        Map<Long, Map<Long, List<String>>> oldItemInfoMap = new HashMap<>(oldCalPersonIdList.size());
        for (DynamicObject slProrationRecord : oldRecords) {
            // 表格:计算人员->项目->时间序列
            Map<Long, List<String>> itemInfo = oldItemInfoMap.computeIfAbsent(slProrationRecord.getLong("calpersonid"),
                key -> new HashMap<>(16));
            List<String> itemList = itemInfo.computeIfAbsent(slProrationRecord.getLong("salaryitem.id"),
                key -> new ArrayList<>(10));
            // Dates are compared as day-precision text, so only the day of each bound matters.
            itemList.add(SWCDateTimeUtils.format(slProrationRecord.getDate("startdate"), "yyyy-MM-dd") + '_'
                + SWCDateTimeUtils.format(slProrationRecord.getDate("enddate"), "yyyy-MM-dd"));
        }
        // batchCreateSlProrationRecord reads this.calPersonList in its version check, so the field
        // is pointed at the persons being checked; it is not restored.
        this.calPersonList = waitToCheckNewCalPersons;
        Map<Long, List<DynamicObject>> calPersonMap = waitToCheckNewCalPersons.stream()
            .collect(Collectors.groupingBy(calPerson -> calPerson.getLong("salaryfile")));
        // Null user and time are fine here because these records are only compared, never saved.
        List<DynamicObject> slProrationRecordList =
            batchCreateSlProrationRecord(itemProrationEvents, calPersonMap, null, null);

        // 表格:计算人员->项目->时间序列
        Map<Long, Map<Long, List<String>>> itemInfoMap = new HashMap<>(waitToCheckNewCalPersons.size());
        for (DynamicObject slProrationRecord : slProrationRecordList) {
            Map<Long, List<String>> itemInfo = itemInfoMap.computeIfAbsent(slProrationRecord.getLong("calpersonid"),
                key -> new HashMap<>(16));
            List<String> itemList =
                itemInfo.computeIfAbsent(slProrationRecord.getLong("salaryitem"), key -> new ArrayList<>(10));
            itemList.add(SWCDateTimeUtils.format(slProrationRecord.getDate("startdate"), "yyyy-MM-dd") + '_'
                + SWCDateTimeUtils.format(slProrationRecord.getDate("enddate"), "yyyy-MM-dd"));
        }
        // Collectors.toMap needs unique new person ids, which the ids generated in checkUpdate
        // provide.
        Map<Long, DynamicObject> calPersonMapWithId = waitToCheckNewCalPersons.stream()
            .collect(Collectors.toMap(calPerson -> calPerson.getLong("id"), calPerson -> calPerson));
        // Only new persons that produced at least one segment are compared here.
        for (Entry<Long, Map<Long, List<String>>> itemInfo : itemInfoMap.entrySet()) {
            checkDateValid(itemInfo, oldItemInfoMap, calPersonIdMap, updateIdsCache, calPersonMapWithId);
        }
    }

    /**
     * 校验迭代个时间序列值是否一致，有任意一个项目的时间序列不一致均视为存在变更
     */
    private void checkDateValid(Entry<Long, Map<Long, List<String>>> itemInfo,
        Map<Long, Map<Long, List<String>>> oldItemInfoMap, Map<Long, Long> calPersonIdMap, Set<Long> updateIdsCache,
        Map<Long, DynamicObject> calPersonMapWithId) {
        // Marks the person's salaryfilev.id as changed when the old person has no stored segments
        // at all. It is also marked when a rebuilt salary item has a different number of segments,
        // or a different start_end string at some position. Items found only in the stored data
        // are not examined. The first difference ends the check for this person.
        Long newCalPersonId = itemInfo.getKey();
        Map<Long, List<String>> oldItemInfo = oldItemInfoMap.get(calPersonIdMap.get(newCalPersonId));
        if (oldItemInfo == null) {
            updateIdsCache.add(calPersonMapWithId.get(newCalPersonId).getLong("salaryfilev.id"));
            return;
        }
        for (Entry<Long, List<String>> itemEntry : itemInfo.getValue().entrySet()) {
            List<String> oldItemList = oldItemInfo.get(itemEntry.getKey());
            List<String> newItemList = itemEntry.getValue();
            if (CollectionUtils.isEmpty(oldItemList) || oldItemList.size() != newItemList.size()) {
                updateIdsCache.add(calPersonMapWithId.get(newCalPersonId).getLong("salaryfilev.id"));
                break;
            }
            boolean isDiffernt = false;
            for (int index = 0; index < newItemList.size(); index++) {
                log.info(MessageFormat.format("compare proration item:{0}, new:{1}, old:{2}", itemEntry.getKey(),
                    newItemList.get(index), oldItemList.get(index)));
                if (!SWCStringUtils.equals(newItemList.get(index), oldItemList.get(index))) {
                    isDiffernt = true;
                    break;
                }
            }
            if (isDiffernt) {
                updateIdsCache.add(calPersonMapWithId.get(newCalPersonId).getLong("salaryfilev.id"));
                break;
            }
        }
    }

    /**
     * 通过分段关系记录表关联的事件id判断是否有未关联的分段事件，有则视为数据有变更
     */
    private void checkEventChange(DynamicObject[] itemProrationEvents, List<Long> oldCalPersonIdList,
        List<DynamicObject> newCalPersons, Set<Long> updateIdsCache, Map<Long, Long> calPersonIdMap) {
        // Looks for events from the current query that no relation row of the old persons points
        // to; such an unlinked event means the segment source has changed. Each waiting new person
        // whose salary file owns one of these events is marked in updateIdsCache. That person is
        // also removed from both working lists, so checkProrationResult skips them.
        log.info("开始校验分段事件变更");
        // 原分段事件id做为筛选基集合
        Map<Long, DynamicObject> eventMap = Arrays.stream(itemProrationEvents)
            .collect(Collectors.toMap(event -> event.getLong("id"), event -> event));
        SWCDataServiceHelper calProrationRelHelper = new SWCDataServiceHelper("hsas_calprorationrel");
        DynamicObjectCollection calProrationRels = calProrationRelHelper.queryOriginalCollection(
            "id,prorationevent.id", new QFilter[] {new QFilter("calpersonid", "in", oldCalPersonIdList)});
        // Events still in the map after this loop are linked to none of the old persons.
        for (DynamicObject calProrationRel : calProrationRels) {
            eventMap.remove(calProrationRel.getLong("prorationevent.id"));
        }
        if (eventMap.size() == 0) {
            log.info("未发生分段事件变更");
            return;
        }

        // Change is decided per salary file, not per event: one unlinked event marks every waiting
        // person of that file.
        Set<Long> salaryFileIdSet =
            eventMap.values().stream().map(event -> event.getLong("salaryfile.id")).collect(Collectors.toSet());
        Iterator<DynamicObject> iterator = newCalPersons.iterator();
        while (iterator.hasNext()) {
            DynamicObject calPerson = iterator.next();
            if (salaryFileIdSet.contains(calPerson.getLong("salaryfile"))) {
                updateIdsCache.add(calPerson.getLong("salaryfilev.id"));
                iterator.remove();
                // calPersonIdMap.get returns a Long, so List.remove(Object) is chosen and that id
                // value is removed rather than an index.
                oldCalPersonIdList.remove(calPersonIdMap.get(calPerson.getLong("id")));
            }
        }
        log.info("校验分段事件变更校验结束");
    }

    /**
     * 重新加载分段事件数据
     * 
     * @deprecated 使用{@link #reloadProrationEvent(List, boolean)}替换
     */
    @Deprecated
    public void reloadProrationEvent(List<Long> calPersonIdList) {
        reloadProrationEvent(calPersonIdList, true);
    }

    /**
     * 重新加载分段事件数据
     * 
     * @param calPersonIdList 重算人员id集合
     * @param isUseAll true:全量更新，否则增量更新
     */
    public void reloadProrationEvent(List<Long> calPersonIdList, boolean isUseAll) {
        // Finds which of the given persons' salary files need their segments rebuilt, deletes
        // their relations and segments, and regenerates them through generateProration. In full
        // mode a file qualifies when a matching event of the period is not yet linked to these
        // persons, and all events are used again. Otherwise a file qualifies when one of its
        // already linked events still exists, and generation is limited to the linked events. The
        // working fields are replaced and not restored.
        log.info("reloadProrationEvent start");
        // Keyed by salary file id; when two persons share a file, only the last one read is kept
        // and reloaded.
        Map<Long, DynamicObject> calPersonMap = getCalPersonDataMap(calPersonIdList);
        // 事件表数据id集合
        Set<Long> prorationEventIdSet = getCalProrationRelEventIdSet(calPersonIdList);
        // 查找有更新的事件数据
        Set<Long> hasNewEventFileIdSet = getNewProrationEventData(calPersonMap, prorationEventIdSet, isUseAll);
        if (hasNewEventFileIdSet.size() == 0) {
            return; // 数据无变化
        }
        List<Long> fileIdList = new ArrayList<>(10);
        DynamicObjectCollection calPersonDataList = new DynamicObjectCollection();
        Set<Long> delCalPersonIdSet = new HashSet<>(16);
        DynamicObject calPerson = null;
        DynamicObject tempObj = null;
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_calperson");
        for (Long salaryFileId : hasNewEventFileIdSet) {
            calPerson = calPersonMap.get(salaryFileId);
            if (calPerson == null) {
                continue;
            }
            delCalPersonIdSet.add(calPerson.getLong("id"));
            fileIdList.add(salaryFileId);
            // Only id and salaryfile are set, which is all that generateProration and the methods
            // it calls read from a person.
            tempObj = (DynamicObject)type.createInstance();
            tempObj.set("id", calPerson.getLong("id"));
            tempObj.set("salaryfile", salaryFileId);
            calPersonDataList.add(tempObj);
        }
        // salaryFileIdList now holds only the files being rebuilt, so the event query is limited
        // to them.
        this.salaryFileIdList = fileIdList;
        this.calPersonList = calPersonDataList;

        // Old relations and segments are removed before regenerating; events left with no relation
        // are set back to referencestatus "1" before being linked again.
        deleteProration(delCalPersonIdSet);
        if (isUseAll) {
            // Full mode drops the id restriction so that events not linked before are picked up
            // too.
            prorationEventIdSet = null;
        }

        generateProration(prorationEventIdSet);
        log.info("reloadProrationEvent end");
    }

    /**
     * 查询增量/全量的的新的分段事件数据
     * 
     * @param calPersonMap key:档案id value:计算人员的dao
     * @param prorationEventIdSet 分段事件关系表里关联的增量分段事件的id集合
     * @param isUseAll True:全量处理
     * @return 增量/全量的新的分段事件数据(档案id集合)
     */
    private Set<Long> getNewProrationEventData(Map<Long, DynamicObject> calPersonMap, Set<Long> prorationEventIdSet,
        boolean isUseAll) {
        // Returns the salary file ids that have qualifying events; an empty set means nothing is
        // reloaded. The payroll group lookup is repeated here, so when the task's scene has no
        // rule row nothing is reloaded in either mode.
        Long payrollGrpId = calTask.getLong("payrollgroupv.id");
        Long payrollScenevId = calTask.getLong("payrollscene.id");
        SWCDataServiceHelper payrollGrpHelper = new SWCDataServiceHelper("hsas_payrollgrp");
        QFilter filter = new QFilter("id", "=", payrollGrpId);
        filter.and(new QFilter("payrollsceneentry.payrollscene", "=", payrollScenevId));
        DynamicObjectCollection payrollGrps = payrollGrpHelper.queryOriginalCollection(
            "payrollsceneentry.prorationgenrule.id", new QFilter[] {filter});
        if (CollectionUtils.isEmpty(payrollGrps)) {
            return new HashSet<>(0);
        }
        SWCDataServiceHelper prorationEventHelper = new SWCDataServiceHelper("hsas_prorationevent");
        filter = new QFilter("salaryFile", "in", calPersonMap.keySet());
        if (isUseAll) {
            filter.and(new QFilter("prorationdate", "<=", this.endDate));
            filter.and(new QFilter("prorationdate", ">", this.startDate));
            filter.and(new QFilter("prorationgenrule", "=",
                payrollGrps.get(0).getLong("payrollsceneentry.prorationgenrule.id")));
            filter.and(new QFilter("eventstatus", "=", "1"));
            // Full mode uses the same period, rule and status conditions as queryProrationEvent,
            // but keeps only events not yet linked to these persons.
            filter.and(new QFilter("id", "not in", prorationEventIdSet));
        } else {
            // Incremental mode only checks that linked events still exist for these files; period,
            // rule and status are not applied here.
            filter.and(new QFilter("id", "in", prorationEventIdSet));
        }
        DynamicObjectCollection proratinEvents =
            prorationEventHelper.queryOriginalCollection("id,salaryfile.id", filter.toArray());
        return proratinEvents.stream().map(obj -> obj.getLong("salaryfile.id")).collect(Collectors.toSet());
    }

    /**
     * 根据重算人员id集合， 获取分段事件关系表里关联的事件id集合
     */
    private Set<Long> getCalProrationRelEventIdSet(List<Long> calPersonIdList) {
        // Collects the distinct event ids linked to any of the given persons; calpersonid is
        // queried but not used.
        SWCDataServiceHelper relHelper = new SWCDataServiceHelper("hsas_calprorationrel");
        QFilter filter = new QFilter("calpersonid", "in", calPersonIdList);
        DynamicObjectCollection calProrationRelList =
            relHelper.queryOriginalCollection("calpersonid,prorationevent.id", new QFilter[] {filter});
        return calProrationRelList.stream().map(obj -> obj.getLong("prorationevent.id")).collect(Collectors.toSet());
    }

    /**
     * 返回 key:档案id value:计算人员的dao
     * 
     * @param calPersonIdList 重算人员id集合
     */
    private Map<Long, DynamicObject> getCalPersonDataMap(List<Long> calPersonIdList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", calPersonIdList);
        String fields = "id,salaryfile.id";
        DynamicObjectCollection calPersonData = helper.queryOriginalCollection(fields, new QFilter[] {filter});
        Map<Long, DynamicObject> calPersonMap = new HashMap<>(16);
        for (DynamicObject obj : calPersonData) {
            // A later row with the same salary file replaces the earlier one.
            calPersonMap.put(obj.getLong("salaryfile.id"), obj);
        }
        return calPersonMap;
    }

    /**
     * 检查新计算人员的分段备份与重新处理后的分段备份结果是否不同，若不同则删除重新备份
     * 
     * @param updateCalPersonList 待校验的新计算人员列表(需包含DB已生成的id、salaryfile等字段)
     * @return 有分段变更的计算人员列表，无变更返回空集合
     */
    public List<DynamicObject> checkAndRefreshProrationBackup(List<DynamicObject> updateCalPersonList) {
        // Rebuilds segments for persons whose ids are already stored and compares them with the
        // stored segments under the same ids. A person counts as changed when a current event of
        // their salary file has no relation to any of the given persons, or when their segment
        // dates differ. Changed persons have their relations and segments deleted and saved again.
        // The working fields are restored in finally however the method exits.
        log.info("checkAndRefreshProrationBackup start, calPersonList size:{}",
            updateCalPersonList == null ? 0 : updateCalPersonList.size());
        if (updateCalPersonList == null || updateCalPersonList.isEmpty()) {
            return Collections.emptyList();
        }

        // 保存现有成员变量，方法结束时恢复
        List<Long> savedSalaryFileIdList = this.salaryFileIdList;
        List<DynamicObject> savedCalPersonList = this.calPersonList;
        try {
            // 根据新计算人员提取薪资档案id列表
            this.salaryFileIdList = updateCalPersonList.stream().map(calPerson -> calPerson.getLong("salaryfile"))
                .collect(Collectors.toList());

            // 重新查询分段事件
            DynamicObject[] itemProrationEvents = queryProrationEvent("0", null);
            // The events are queried once for all the given files and then reused both for
            // comparing and for saving.
            if (itemProrationEvents == null || itemProrationEvents.length == 0) {
                log.info("checkAndRefreshProrationBackup 提前结束，无匹配的分段事件");
                return Collections.emptyList();
            }

            // 收集计算人员id
            List<Long> calPersonIdList = updateCalPersonList.stream().map(calPerson -> calPerson.getLong("id"))
                .collect(Collectors.toList());

            // 查询旧的分段备份数据（变更前已有的），key:计算人员id -> 项目 -> 时间序列
            SWCDataServiceHelper slRecordHelper = new SWCDataServiceHelper("hsas_slprorationrecord");
            // Sorted by startdate so stored lists line up by position with rebuilt ones.
            DynamicObjectCollection oldRecords = slRecordHelper.queryOriginalCollection(
                "salaryitem.id,calpersonid,startdate,enddate",
                new QFilter[] {new QFilter("calpersonid", "in", calPersonIdList)}, "startdate asc");
            Map<Long, Map<Long, List<String>>> oldItemInfoMap =
                buildProrationInfoMap(oldRecords, "calpersonid", "salaryitem.id");

            // 基于新计算人员重新计算分段（仅计算，不保存）
            this.calPersonList = updateCalPersonList;
            // The version check inside batchCreateSlProrationRecord reads this.calPersonList,
            // which is why it was set just above.
            Map<Long, List<DynamicObject>> calPersonMapBySalaryFile =
                updateCalPersonList.stream().collect(Collectors.groupingBy(calPerson -> calPerson.getLong("salaryfile")));
            // Null user and time are fine because these records are only compared;
            // saveProrationWithEvents builds new ones later.
            List<DynamicObject> newSlProrationRecordList =
                batchCreateSlProrationRecord(itemProrationEvents, calPersonMapBySalaryFile, null, null);

            // 构建新的分段信息map（同样使用 calPersonId 作 key，与 oldItemInfoMap 结构对齐）
            Map<Long, Map<Long, List<String>>> newItemInfoMap =
                buildProrationInfoMap(newSlProrationRecordList, "calpersonid", "salaryitem");

            // 检查是否存在未与计算人员关联的分段事件
            Set<Long> changedCalPersonIdSet = checkEventCountChange(itemProrationEvents, updateCalPersonList);

            // 比对新旧分段信息
            changedCalPersonIdSet.addAll(collectChangedCalPersonIds(oldItemInfoMap, newItemInfoMap,
                new HashSet<>(changedCalPersonIdSet)));

            // Both sources of change are merged before this check. The set handed to
            // collectChangedCalPersonIds is a copy holding only the event-based ids, which that
            // method skips.
            if (changedCalPersonIdSet.isEmpty()) {
                log.info("checkAndRefreshProrationBackup: 无分段备份差异，无需更新");
                return Collections.emptyList();
            }
            log.info("checkAndRefreshProrationBackup: 发现 {} 个名单存在分段备份差异", changedCalPersonIdSet.size());

            // 删除旧的分段备份
            deleteProration(changedCalPersonIdSet);

            // 根据 id 映射到 updateCalPersonList 中的 DynamicObject，并保存新备份
            Map<Long, DynamicObject> calPersonMapById =
                updateCalPersonList.stream().collect(Collectors.toMap(cp -> cp.getLong("id"), cp -> cp));
            // Changed ids with no matching person in the given list are dropped by the null filter
            // before saving.
            List<DynamicObject> changedCalPersonList =
                changedCalPersonIdSet.stream().map(calPersonMapById::get).filter(Objects::nonNull).collect(Collectors.toList());
            // Both fields are narrowed to the changed persons so saveProrationWithEvents and the
            // builder see only them.
            this.calPersonList = changedCalPersonList;
            this.salaryFileIdList = changedCalPersonList.stream().map(calPerson -> calPerson.getLong("salaryfile"))
                .collect(Collectors.toList());

            // Reuses the events queried above; saveProrationWithEvents filters them down to the
            // changed persons' files.
            saveProrationWithEvents(itemProrationEvents);
            log.info("checkAndRefreshProrationBackup end, changedCalPersonList size:{}", changedCalPersonList.size());
            return changedCalPersonList;
        } finally {
            // Restores the caller's working set even after an early return or an exception.
            this.salaryFileIdList = savedSalaryFileIdList;
            this.calPersonList = savedCalPersonList;
        }
    }

    /**
     * 构建分段信息 Map，用于快速比对
     * 
     * @param records 分段记录
     * @param personIdField 人员ID字段名
     * @param salaryItemField 薪资项目字段名
     * @return Map<人员ID, Map<薪资项目ID, 时间序列列表>>
     */
    private Map<Long, Map<Long, List<String>>> buildProrationInfoMap(Iterable<DynamicObject> records,
        String personIdField, String salaryItemField) {
        // Works for both stored query rows and rebuilt records because the caller names the person
        // and item fields. Each segment becomes a "yyyy-MM-dd_yyyy-MM-dd" string appended in
        // record order, so records must be sorted by start date for a position-wise comparison to
        // work.
        Map<Long, Map<Long, List<String>>> infoMap = new HashMap<>(16);
        for (DynamicObject record : records) {
            Long calPersonId = record.getLong(personIdField);
            Long salaryItemId = record.getLong(salaryItemField);
            String startDateStr = SWCDateTimeUtils.format(record.getDate("startdate"), "yyyy-MM-dd");
            String endDateStr = SWCDateTimeUtils.format(record.getDate("enddate"), "yyyy-MM-dd");
            infoMap.computeIfAbsent(calPersonId, k -> new HashMap<>(16))
                .computeIfAbsent(salaryItemId, k -> new ArrayList<>(10))
                .add(startDateStr + '_' + endDateStr);
        }
        return infoMap;
    }

    /**
     * 收集所有新旧分段信息不一致导致变更的人员ID集合
     *
     * @param oldItemInfoMap 变更前的分段信息
     * @param newItemInfoMap 变更后的分段信息
     * @param changedCalPersonIdSet 已有的变更人员ID集合（来自事件数量校验），同时用于跳过无需比对的数据
     * @return 分段有变更的人员ID集合
     */
    private Set<Long> collectChangedCalPersonIds(Map<Long, Map<Long, List<String>>> oldItemInfoMap,
        Map<Long, Map<Long, List<String>>> newItemInfoMap, Set<Long> changedCalPersonIdSet) {
        // Returns only the ids found here, never the ids it was told to skip. A person who has
        // stored segments but no rebuilt ones is reported by the second loop, whether or not they
        // are in the skip set.
        Set<Long> changedIdSet = new HashSet<>();

        for (Entry<Long, Map<Long, List<String>>> newEntry : newItemInfoMap.entrySet()) {
            Long calPersonId = newEntry.getKey();
            Map<Long, List<String>> oldItemInfo = oldItemInfoMap.get(calPersonId);

            // 事件数量变更的数据新的比对无需再比对
            if (changedCalPersonIdSet.contains(calPersonId)) {
                continue;
            }

            // A person with rebuilt segments but no stored ones is also reported as changed,
            // through isProrationChanged.
            if (isProrationChanged(calPersonId, newEntry.getValue(), oldItemInfo)) {
                changedIdSet.add(calPersonId);
            }
        }

        // 旧备份中有但新备份中无的人员，分段信息已全部删除，标记为变更
        for (Long calPersonId : oldItemInfoMap.keySet()) {
            if (!newItemInfoMap.containsKey(calPersonId)) {
                log.info("collectChangedCalPersonIds: calPersonId:{} 分段备份被完全消除，标记为变更", calPersonId);
                changedIdSet.add(calPersonId);
            }
        }

        return changedIdSet;
    }

    /**
     * 比对单个人员的新旧分段信息是否有变更
     *
     * @param calPersonId 计算人员ID
     * @param newItemInfo 新的薪资项目分段信息
     * @param oldItemInfo 旧的薪资项目分段信息
     * @return true表示有变更
     */
    private boolean isProrationChanged(Long calPersonId, Map<Long, List<String>> newItemInfo,
        Map<Long, List<String>> oldItemInfo) {
        // Compares item by item over the rebuilt items only. Example: a stored list [day1_day9,
        // day10_day31] against a rebuilt list [day1_day9, day10_day19, day20_day31] differs in
        // size, so the result is true. Equal sizes with one differing string also give true. Items
        // found only in the stored data do not count.
        if (oldItemInfo == null) {
            log.info("isProrationChanged: calPersonId:{} 旧备份无记录，视为新增", calPersonId);
            return true;
        }
        for (Entry<Long, List<String>> itemEntry : newItemInfo.entrySet()) {
            Long salaryItemId = itemEntry.getKey();
            List<String> newItemList = itemEntry.getValue();
            List<String> oldItemList = oldItemInfo.get(salaryItemId);
            if (CollectionUtils.isEmpty(oldItemList) || oldItemList.size() != newItemList.size()) {
                log.info("isProrationChanged: calPersonId:{} salaryItemId:{} 分段数量变化 old:{} new:{}",
                    calPersonId, salaryItemId,
                    oldItemList == null ? 0 : oldItemList.size(), newItemList.size());
                return true;
            }
            for (int index = 0; index < newItemList.size(); index++) {
                String newVal = newItemList.get(index);
                String oldVal = oldItemList.get(index);
                log.debug("isProrationChanged: calPersonId:{} item:{} index:{} new:{} old:{}", calPersonId,
                    salaryItemId, index, newVal, oldVal);
                if (!SWCStringUtils.equals(newVal, oldVal)) {
                    log.info("isProrationChanged: calPersonId:{} salaryItemId:{} 第{}段日期不一致 new:{} old:{}",
                        calPersonId, salaryItemId, index, newVal, oldVal);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 保存新的分段备份和事件状态（不会删除旧备份，调用前需先 deleteProration）
     * 
     * @param itemProrationEvents 分段事件列表
     */
    private void saveProrationWithEvents(DynamicObject[] itemProrationEvents) {
        // Save path for a pre-queried event array, following the same steps as
        // generateItemProration. Unlike that path, the used events are queried again by id before
        // their referencestatus is written, so events outside the given array are never touched.
        if (CollectionUtils.isEmpty(this.calPersonList)) {
            return;
        }
        log.info("saveProrationWithEvents start");
        Date date = new Date();
        Long userId = RequestContext.get().getCurrUserId();
        Map<Long, List<DynamicObject>> calPersonMap = this.calPersonList.stream()
            .collect(Collectors.groupingBy(calPerson -> calPerson.getLong("salaryfile")));

        // 过滤出属于 calPersonList 的事件
        DynamicObject[] filteredEvents = Arrays.stream(itemProrationEvents)
            .filter(event -> calPersonMap.containsKey(event.getLong("salaryfile.id")))
            .toArray(DynamicObject[]::new);
        // Filtering first ensures createCalProrationRel never looks up a salary file that has no
        // person in calPersonMap.
        if (filteredEvents.length == 0) {
            log.info("saveProrationWithEvents: 过滤后无匹配分段事件，提前结束");
            return;
        }
        log.info("saveProrationWithEvents: 全量事件数={}, 过滤后事件数={}", itemProrationEvents.length, filteredEvents.length);

        // 创建分段事件关系记录
        DynamicObjectType calProrationRelType = EntityMetadataCache.getDataEntityType("hsas_calprorationrel");
        List<DynamicObject> calProrationRelList =
            createCalProrationRel(calProrationRelType, calPersonMap, filteredEvents, userId, date);
        // As in generateItemProration, relations are saved even when no segment survives below.
        new SWCDataServiceHelper("hsas_calprorationrel").save(calProrationRelList.toArray(new DynamicObject[0]));

        // 批量创建分段备份记录
        List<DynamicObject> slProrationRecordList =
            batchCreateSlProrationRecord(filteredEvents, calPersonMap, userId, date);
        if (CollectionUtils.isEmpty(slProrationRecordList)) {
            log.info("saveProrationWithEvents: 无需保存分段备份记录");
            return;
        }

        new SWCDataServiceHelper("hsas_slprorationrecord").save(slProrationRecordList.toArray(new DynamicObject[0]));

        // 更新计算人员的分段状态，和实际使用的分段事件的引用状态
        Set<Long> prorationCalPersonIdSet = new HashSet<>(this.calPersonList.size());
        Set<Long> usedEventIdSet = new HashSet<>(filteredEvents.length);
        for (DynamicObject record : slProrationRecordList) {
            prorationCalPersonIdSet.add(record.getLong("calpersonid"));
            DynamicObjectCollection events = record.getDynamicObjectCollection("prorationevent");
            for (DynamicObject event : events) {
                usedEventIdSet.add(event.getDynamicObject("fbasedataid").getLong("id"));
            }
        }

        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObject[] calPersons = calPersonHelper.query("id,isproration",
            new QFilter[] {new QFilter("id", "in", prorationCalPersonIdSet)});
        for (DynamicObject calPerson : calPersons) {
            calPerson.set("isproration", "1");
        }
        calPersonHelper.update(calPersons);

        // Events referenced only by segments that were dropped keep their status.
        if (!CollectionUtils.isEmpty(usedEventIdSet)) {
            SWCDataServiceHelper prorationEventHelper = new SWCDataServiceHelper("hsas_prorationevent");
            DynamicObject[] usedEvents = prorationEventHelper.query("id,referencestatus",
                new QFilter[] {new QFilter("id", "in", usedEventIdSet)});
            for (DynamicObject event : usedEvents) {
                event.set("referencestatus", "2");
            }
            prorationEventHelper.update(usedEvents);
            log.info("saveProrationWithEvents: 已将 {} 个分段事件状态更新为已引用", usedEvents.length);
        }
        log.info("saveProrationWithEvents end, saved {} records", slProrationRecordList.size());
    }

    /**
     * 校验分段事件是否有变更：基准分段事件中存在未被分段事件关系表关联的事件时，对应档案的计算人员视为有变更
     * 
     * @param itemProrationEvents 基准分段事件集合
     * @param calPersonList 计算人员集合
     * @return 有变更的计算人员id集合
     */
    private Set<Long> checkEventCountChange(DynamicObject[] itemProrationEvents, List<DynamicObject> calPersonList) {
        // Applies the same unlinked-event test as checkEventChange, but returns the affected
        // person ids and leaves the given list unchanged; the parameter hides the field of the
        // same name. An empty result means every current event is linked to at least one of the
        // given persons.
        log.info("开始校验分段事件变更");
        Set<Long> calPersonIdSet =
            calPersonList.stream().map(calPerson -> calPerson.getLong("id")).collect(Collectors.toSet());
        // 基准分段事件集合
        Map<Long, DynamicObject> eventMap = Arrays.stream(itemProrationEvents)
            .collect(Collectors.toMap(event -> event.getLong("id"), event -> event));
        SWCDataServiceHelper calProrationRelHelper = new SWCDataServiceHelper("hsas_calprorationrel");
        DynamicObjectCollection calProrationRels = calProrationRelHelper.queryOriginalCollection(
            "id,prorationevent.id", new QFilter[] {new QFilter("calpersonid", "in", calPersonIdSet)});
        for (DynamicObject calProrationRel : calProrationRels) {
            eventMap.remove(calProrationRel.getLong("prorationevent.id"));
        }
        if (eventMap.size() == 0) {
            log.info("未发生分段事件变更");
            return new HashSet<>(0);
        }
        Set<Long> changeCalPersonIdSet = new HashSet<>(calPersonList.size());
        Set<Long> salaryFileIdSet =
            eventMap.values().stream().map(event -> event.getLong("salaryfile.id")).collect(Collectors.toSet());
        Iterator<DynamicObject> iterator = calPersonList.iterator();
        while (iterator.hasNext()) {
            DynamicObject calPerson = iterator.next();
            // A person is reported when their salary file owns any unlinked event, even if the
            // file's other events are linked.
            if (salaryFileIdSet.contains(calPerson.getLong("salaryfile"))) {
                changeCalPersonIdSet.add(calPerson.getLong("id"));
            }
        }
        log.info("校验分段事件变更校验结束");
        return changeCalPersonIdSet;
    }
}
