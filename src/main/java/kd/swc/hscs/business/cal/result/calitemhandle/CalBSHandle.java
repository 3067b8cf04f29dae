/*
 * Merges a batch of item results into the hsas_calbsentry collection of a calculation table.
 * Results are sorted by end date, grouped by item id and matched to existing rows by bizitem id
 * plus date-range text. A matched row is overwritten and marked block 2; an unmatched result
 * becomes a new row carrying item type, prorate type, dates, block and a proration index. For
 * afterTaxCal all rows are renumbered afterwards. Numeric and amount values are converted using
 * the inherited saveScale.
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

public class CalBSHandle extends BaseCalItemHandle{


    public CalBSHandle(CalResultItemEnum itemEnum) {
        super(itemEnum);
    }

    /**
     * 批量插入BS表数据
     */
    @Override
    protected void addEntryData(DynamicObject calTable, List<CalResultItem> itemResultList){
        if (SWCListUtils.isEmpty(itemResultList)) {
            return;
        }
        DynamicObject task = super.getTask();
        // Text form of the task period; a result range with the same text is full-period and gets
        // index 0.
        String periodDateRange = CalUtils.getDataRange(task.getDate("startdate"),
            task.getDate("enddate"));
        // 计算结果按截至日期升序排序
        itemResultList = itemResultList.stream().sorted(Comparator.comparing(CalResultItem::getEndDate))
            .collect(Collectors.toList());
        // Grouping after the sort keeps each item's results in ascending end-date order.
        Map<Long, List<CalResultItem>> itemResulMap =
            itemResultList.stream().collect(Collectors.groupingBy(CalResultItem::getItemId));

        DynamicObjectCollection bsEntryList = calTable.getDynamicObjectCollection("hsas_calbsentry");
        if(bsEntryList == null){
            bsEntryList = new DynamicObjectCollection();
        }
        //已存在的bs数据
        Map<Long, Map<String, DynamicObject>> bsEntryMap = getExistBsEntryMap(bsEntryList);
        DynamicObject entry = null;
        Map<String, DynamicObject> existBsDataMap = null;
        // New rows continue after the existing ones; for example, 5 stored rows means the first
        // new row gets seq 6.
        int seq = bsEntryList.size() + 1;
        CalResultItem item = null;
        String dateRange = null;
        for (Map.Entry<Long, List<CalResultItem>> itemEntry : itemResulMap.entrySet()) {
            // bsEntryMap was built before the loop and is not updated by it, so duplicate
            // item-and-range results within one batch each append a new row.
            existBsDataMap = bsEntryMap.getOrDefault(itemEntry.getKey(), new HashMap<>(16));
            // Per-item counter, advanced only for new rows that do not span the full period;
            // matched existing rows do not move it.
            int prorationIndex = 0;
            int size = itemEntry.getValue().size();
            for (int index = 0; index < size; index++) {
                item = itemEntry.getValue().get(index);
                dateRange = CalUtils.getDataRange(item.getStartDate(), item.getEndDate());
                entry = existBsDataMap.get(dateRange);
                // An existing row has the same item and range: its block is set to 2 and its value
                // is overwritten, keeping its dates, type and index.
                if (entry != null) {
                    // 迭代计算
                    entry.set("bscalblock", "2");
                    setItemValue(item, entry);
                } else {
                    entry = bsEntryList.addNew();
                    entry.set("seq", seq);
                    entry.set("bizitemtype", item.getItemType());
                    entry.set("bizitem", item.getItemId());
                    // 计算区块
                    if(SWCStringUtils.isEmpty(item.getCalBlock())){
                        // A result without its own block takes the default that SaveCalItemHelper
                        // gives for the calculation type.
                        entry.set("bscalblock", SaveCalItemHelper.getCalBlock(super.getCalType()));
                    } else {
                        entry.set("bscalblock", item.getCalBlock());
                    }
                    entry.set("bsstartdate", item.getStartDate());
                    entry.set("bsenddate", item.getEndDate());
                    entry.set("bsproratetype", item.getProrateType());
                    // Example: results for the first half, second half and whole period of one
                    // item get 1, 2 and 0 in end-date order.
                    if(dateRange.equals(periodDateRange)){
                        entry.set("bsprorationindex", 0);
                    } else {
                        prorationIndex++;
                        entry.set("bsprorationindex", prorationIndex);
                    }
                    setItemValue(item, entry);
                    seq++;
                }
            }
        }

        //税后计算生成的数据，需要重新校正按期间汇总的索引
        if ("afterTaxCal".equals(super.getCalType())){
            // Renumbers old and new rows of each item together, since the loop counted only the
            // rows it added; the indexes are set on the same row objects that bsEntryList holds.
            this.resetProrationIndex(bsEntryList, periodDateRange);
        }

        // Stores the collection back, which matters when the table had none and a new one was
        // created.
        calTable.set("hsas_calbsentry", bsEntryList);
    }

    /**
     * 税后计算重置按期间汇总的索引
     * @param bsEntryList
     * @param periodDateRange
     * @return
     */
    private DynamicObjectCollection resetProrationIndex(DynamicObjectCollection bsEntryList, String periodDateRange) {
       // Sorting by end date before grouping makes the indexes follow the timeline rather than seq
       // order.
       List<DynamicObject> list =
           bsEntryList.stream().sorted(Comparator.comparing(obj -> obj.getDate("bsenddate")))
               .collect(Collectors.toList());

        // 分组按项目ID
        Map<Long, List<DynamicObject>> resultMap = new HashMap<>(list.size());
        List<DynamicObject> tempList = null;
        long itemId = 0L;
        for (DynamicObject temp : list) {
            // Uses the field's own long value when the id path gives 0, so rows whose bizitem was
            // set to a bare id still group with their item.
            itemId = temp.getLong("bizitem.id");
            if (itemId == 0) {
                itemId = temp.getLong("bizitem");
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
        for (Map.Entry<Long, List<DynamicObject>> item : resultMap.entrySet()) {
            int prorationIndex = 0;
            // Full-period rows get 0 and the rest get 1, 2, 3 in end-date order, including rows
            // stored before this call.
            for (DynamicObject obj : item.getValue()) {
                dateRange = CalUtils.getDataRange(obj.getDate("bsstartdate"),
                    obj.getDate("bsenddate"));
                if (dateRange.equals(periodDateRange)) {
                    obj.set("bsprorationindex", 0);
                } else {
                    prorationIndex++;
                    obj.set("bsprorationindex", prorationIndex);
                }
                entryList.add(obj);
            }
        }
        return entryList;

    }

    /**
     * 获取当前已存在的bs数据
     *
     * @param bsEntryList
     * @return key为业务项目ID，value为在该项目下按日期截取生成的map，value中的key为日期描述
     */
    private Map<Long, Map<String, DynamicObject>> getExistBsEntryMap(DynamicObjectCollection bsEntryList) {
        // Empty input gives an empty map; otherwise rows are keyed by bizitem id, then by
        // date-range text, and a later row with the same keys replaces an earlier one.
        Map<Long, Map<String, DynamicObject>> bsEntryMap = new HashMap<>(bsEntryList.size());
        if(bsEntryList.size() == 0){
            return bsEntryMap;
        }
        Map<String, DynamicObject> tempMap = null;
        for(DynamicObject obj : bsEntryList){
            long itemId = obj.getLong("bizitem.id");
            if (itemId == 0) {
                itemId = obj.getLong("bizitem");
            }
            tempMap = bsEntryMap.getOrDefault(itemId, new HashMap<>(16));
            tempMap.put(CalUtils.getDataRange(obj.getDate("bsstartdate"), obj.getDate("bsenddate")), obj);
            bsEntryMap.put(itemId, tempMap);
        }
        return bsEntryMap;
    }

    /**
     * 为bsEntry实体赋值
     *
     * @param itemParam 计算结果 CalItemResultParam
     * @param entry     目标 DynamicObject
     */
    private void setItemValue(CalResultItem itemParam, DynamicObject entry) {
        SaveDataTypeEnum dataType = SaveDataTypeEnum.getDataType(itemParam.getDataShowType());
        // NUM and both AMOUNT figures are converted with saveScale; types other than NUM, DATE,
        // TEXT and AMOUNT write nothing.
        switch (dataType) {
            case NUM:
                entry.set("bsnumvalue", SaveCalItemHelper.getItemBigDecimalResult((Object) itemParam.getItemResult(), super.getSaveScale()));
                //不需要赋值数据类型，出现这种类型肯定就是数字类型呀
                break;
            case DATE:
                entry.set("bsdatevalue", SaveCalItemHelper.getItemDateResult(itemParam.getItemResult()));
                break;
            case TEXT:
                entry.set("bstextvalue", SaveCalItemHelper.getItemStringResult(itemParam.getItemResult()));
                break;
            // Writes both currency sides; the original amount uses the same saveScale as the local
            // one, and the rate-type flag is stored as 1 when true and 0 when false.
            case AMOUNT:
                //本位币
                entry.set("bscalamountvalue", SaveCalItemHelper.getItemBigDecimalResult((Object) itemParam.getItemResult(), super.getSaveScale()));
                //原币
                entry.set("bsoriamountvalue", SaveCalItemHelper.getItemBigDecimalResult(itemParam.getOriAmountValue(), super.getSaveScale()));
                //原币币别
                entry.set("bsoricurrency", itemParam.getOriCurrencyId());
                //汇率
                entry.set("bsexratevalue", itemParam.getExRateValue());
                //汇率类型
                entry.set("bsexratetype", itemParam.getExRateType() ? EXRATETYPE_ONE : EXRATETYPE_ZERO);
                break;
            default:
                break;
        }
    }

}
