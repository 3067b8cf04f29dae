/*
 * Merges a batch of item results into the hsas_calbcentry collection of a calculation table.
 * Results are sorted by end date, grouped by item id and matched to existing rows by item id plus
 * date-range text. A match is overwritten in place and marked block 2; otherwise a new row is
 * appended with the next seq and a proration index. For the afterTaxCal type all rows are then
 * renumbered, and only numeric, date and text values are written.
 */
package kd.swc.hscs.business.cal.result.calitemhandle;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.swc.hsbp.business.formula.enums.SaveDataTypeEnum;
import kd.swc.hsbp.common.enums.CalResultItemEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.common.vo.CalResultItem;

public class CalBCHandle extends BaseCalItemHandle {

    public CalBCHandle(CalResultItemEnum itemEnum) {
        super(itemEnum);
    }

    /**
     * 批量插入BC表数据
     */
    @Override
    protected void addEntryData(DynamicObject calTable, List<CalResultItem> itemResultList) {
        if (SWCListUtils.isEmpty(itemResultList)) {
            return;
        }
        DynamicObject task = super.getTask();
        // Text of the whole task period; a result whose own range gives the same text counts as
        // full-period and gets index 0.
        String periodDateRange = CalUtils.getDataRange(task.getDate("startdate"),
            task.getDate("enddate"));
        // 计算结果按截至日期升序排序
        itemResultList = itemResultList.stream().sorted(Comparator.comparing(CalResultItem::getEndDate))
            .collect(Collectors.toList());
        // Since the list was sorted first, each group keeps ascending end-date order, which the
        // proration counter relies on.
        Map<Long, List<CalResultItem>> itemResulMap =
            itemResultList.stream().collect(Collectors.groupingBy(CalResultItem::getItemId));

        DynamicObjectCollection bcEntryList = calTable.getDynamicObjectCollection("hsas_calbcentry");
        if (bcEntryList == null) {
            bcEntryList = new DynamicObjectCollection();
        }

        //已存在的bc数据
        Map<Long, Map<String, DynamicObject>> bcEntryMap = getExistFtEntryMap(bcEntryList);
        Map<String, DynamicObject> existBsDataMap = null;
        DynamicObject entry = null;
        // Numbering continues after the existing rows: with 3 rows present, the first new row gets
        // seq 4.
        int seq = bcEntryList.size() + 1;
        Boolean isSucess = Boolean.TRUE;
        CalResultItem item = null;
        String dateRange = null;
        for (Map.Entry<Long, List<CalResultItem>> itemEntry : itemResulMap.entrySet()) {
            // bcEntryMap was built once before the loop and is never updated in it, so two results
            // in this batch with the same item and range both become new rows.
            existBsDataMap = bcEntryMap.getOrDefault(itemEntry.getKey(), new HashMap<>(16));
            // Advanced only for new rows of this item that do not span the full period, so indexes
            // restart at 1 for each item and matched rows leave it unchanged.
            int prorationIndex = 0;
            int size = itemEntry.getValue().size();
            for (int index = 0; index < size; index++) {
                item = itemEntry.getValue().get(index);
                dateRange = CalUtils.getDataRange(item.getStartDate(), item.getEndDate());
                entry = existBsDataMap.get(dateRange);
                // A row for this item and range already exists: its block becomes 2 and its value
                // is rewritten, while its other fields are kept.
                if (entry != null) {
                    // 迭代计算
                    entry.set("bccalblock", "2");
                    setItemValue(item, entry);
                } else {
                    entry = bcEntryList.addNew();
                    entry.set("seq", seq);
                    entry.set("fetchitem", item.getItemId());
                    // 计算区块
                    if (SWCStringUtils.isEmpty(item.getCalBlock())) {
                        entry.set("bccalblock", SaveCalItemHelper.getCalBlock(super.getCalType()));
                    } else {
                        entry.set("bccalblock", item.getCalBlock());
                    }
                    entry.set("bcstartdate", item.getStartDate());
                    entry.set("bcenddate", item.getEndDate());
                    entry.set("ftprorationindex", item.getProrationIndex());
                    // Example: results for the first half, second half and whole period get 1, 2
                    // and 0; both branches replace the index copied from the result just above.
                    if (dateRange.equals(periodDateRange)) {
                        entry.set("ftprorationindex", 0);
                    } else {
                        prorationIndex++;
                        entry.set("ftprorationindex", prorationIndex);
                    }
                    setItemValue(item, entry);
                    seq++;
                }
            }
        }

        //税后计算生成的数据，需要重新校正按期间汇总的索引
        if ("afterTaxCal".equals(super.getCalType())) {
            // Renumbers old and new rows of each item together, since the loop above counted only
            // new rows; the indexes are set on the row objects that bcEntryList holds.
            this.resetProrationIndex(bcEntryList, periodDateRange);
        }

        // Needed when the table had no collection and a fresh one was built above.
        calTable.set("hsas_calbcentry", bcEntryList);
    }

    /**
     * 税后计算重置按期间汇总的索引
     * @param bcEntryList
     * @param periodDateRange
     * @return
     */
    private DynamicObjectCollection resetProrationIndex(DynamicObjectCollection bcEntryList, String periodDateRange) {
        // Sorting by end date before grouping makes the indexes follow the timeline rather than
        // seq order.
        List<DynamicObject> list =
                bcEntryList.stream().sorted(Comparator.comparing(obj -> obj.getDate("bcenddate")))
                        .collect(Collectors.toList());

        // 分组按项目ID
        Map<Long, List<DynamicObject>> resultMap = new HashMap<>(list.size());
        List<DynamicObject> tempList = null;
        long itemId = 0L;
        for (DynamicObject temp : list) {
            // Falls back to the field's own long value when the id path gives 0, so rows whose
            // fetchitem was set to a bare id still group with their item.
            itemId = temp.getLong("fetchitem.id");
            if (itemId == 0) {
                itemId = temp.getLong("fetchitem");
            }
            tempList = resultMap.get(itemId);
            if (tempList == null) {
                tempList = new ArrayList<>();
                resultMap.put(itemId, tempList);
            }
            tempList.add(temp);
        }

        DynamicObjectCollection entryList = new DynamicObjectCollection();
        String dateRange = null;
        // Full-period rows get 0 and the item's other rows get 1, 2, 3 in end-date order, counting
        // rows that existed before this call as well.
        for (Map.Entry<Long, List<DynamicObject>> item : resultMap.entrySet()) {
            int prorationIndex = 0;
            for (DynamicObject obj : item.getValue()) {
                dateRange =
                    CalUtils.getDataRange(obj.getDate("bcstartdate"), obj.getDate("bcenddate"));
                if (dateRange.equals(periodDateRange)) {
                    obj.set("ftprorationindex", 0);
                } else {
                    prorationIndex++;
                    obj.set("ftprorationindex", prorationIndex);
                }
                entryList.add(obj);
            }
        }
        return entryList;
    }

    /**
     * 获取当前已存在的ft数据
     *
     * @param bcEntryList
     * @return key为取数项ID，value为在该项目下按日期截取生成的map，value中的key为日期描述
     */
    private Map<Long, Map<String, DynamicObject>> getExistFtEntryMap(DynamicObjectCollection bcEntryList) {
        // Keyed by fetchitem id, then by date-range text; when two rows share both keys, the later
        // one in the collection wins.
        Map<Long, Map<String, DynamicObject>> ftEntryMap = new HashMap<>(bcEntryList.size());
        if (bcEntryList.size() == 0) {
            return ftEntryMap;
        }
        Map<String, DynamicObject> tempMap = null;
        for (DynamicObject obj : bcEntryList) {
            long itemId = obj.getLong("fetchitem.id");
            if (itemId == 0) {
                itemId = obj.getLong("fetchitem");
            }
            tempMap = ftEntryMap.getOrDefault(itemId,
                    new HashMap<>(16));
            tempMap.put(CalUtils.getDataRange(obj.getDate("bcstartdate"),
                    obj.getDate("bcenddate")), obj);
            ftEntryMap.put(itemId, tempMap);
        }
        return ftEntryMap;
    }

    /**
     * 为bcEntry实体赋值
     *
     * @param itemParam 计算结果 CalItemResultParam
     * @param entry     目标 DynamicObject
     */
    private void setItemValue(CalResultItem itemParam, DynamicObject entry) {
        SaveDataTypeEnum dataType = SaveDataTypeEnum.getDataType(itemParam.getDataShowType());
        // NUM values are converted without saveScale; data types other than NUM, DATE and TEXT
        // write nothing.
        switch (dataType) {
            case NUM:
                entry.set("bcnumvalue", SaveCalItemHelper.getNoDealItemBigDecimalResult(itemParam.getItemResult()));
                //不需要赋值数据类型，出现这种类型肯定就是数字类型呀
                break;
            case DATE:
                entry.set("bcdatevalue", SaveCalItemHelper.getItemDateResult(itemParam.getItemResult()));
                break;
            case TEXT:
                entry.set("bctextvalue", SaveCalItemHelper.getItemStringResult(itemParam.getItemResult()));
                break;
            default:
                break;
        }
    }
}
