/*
 * Merges a batch of item results into the hsas_calsdentry collection of a calculation table, where
 * a row is identified by its standard item together with its property id. Results are sorted by
 * end date and grouped by the key itemId_@_propertyId. Each result is matched to existing rows by
 * that key and its date-range text: a match is overwritten and marked block 2, and anything else
 * becomes a new row with prorate type, dates, exchange rate, frequency, block and proration index.
 * For afterTaxCal the indexes of all rows are recomputed, and every value write also records the
 * data type in sddatatype.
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
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.common.vo.CalResultItem;

public class CalSDHandle extends BaseCalItemHandle {

    public CalSDHandle(CalResultItemEnum itemEnum) {
        super(itemEnum);
    }

    @Override
    protected void addEntryData(DynamicObject calTable, List<CalResultItem> itemResultList) {
        if (SWCListUtils.isEmpty(itemResultList)) {
            return;
        }
        DynamicObject task = super.getTask();
        // Text of the task period; a result range producing the same text counts as full-period
        // and gets index 0.
        String periodDateRange = CalUtils.getDataRange(task.getDate("startdate"),
            task.getDate("enddate"));
        // 计算结果按截至日期升序排序
        Map<String, List<CalResultItem>> itemResultMap = itemResultList.stream().sorted(Comparator.comparing(CalResultItem::getEndDate))
                .collect(Collectors.groupingBy(itemResult -> String.valueOf(itemResult.getItemId()) + "_@_" + String.valueOf(itemResult.getPropertyId())));


        // 已存在的sd数据
        DynamicObjectCollection sdEntryList = calTable.getDynamicObjectCollection("hsas_calsdentry");
        if (sdEntryList == null) {
            sdEntryList = new DynamicObjectCollection();
        }

        //标准项目 + 调整属性 :ExistSdDataMap
        Map<String, Map<String, DynamicObject>> sdEntryMap = getExistSdEntryMap(sdEntryList);
        int seq = sdEntryList.stream().mapToInt(row -> row.getInt("seq") + 1).max().orElse(0);
        String dateRange = null;
        // Each key, such as 12_@_3 for item 12 with property 3, holds that pair's results in
        // ascending end-date order, since the sort ran before grouping.
        for (Map.Entry<String, List<CalResultItem>> itemEntry : itemResultMap.entrySet()) {
            // Counts per key, and only for new rows whose range is not the full period; matched
            // rows leave it unchanged.
            int prorationIndex = 0;
            List<CalResultItem> resultItems = itemEntry.getValue();
            // sdEntryMap was built from the rows stored before this call and is not updated in the
            // loop, so two results with the same key and range in one batch both become new rows.
            Map<String, DynamicObject> sdEntry = sdEntryMap.getOrDefault(itemEntry.getKey(), new HashMap<>(0));
            for (CalResultItem item : resultItems) {
                dateRange = CalUtils.getDataRange(item.getStartDate(), item.getEndDate());
                DynamicObject row = sdEntry.get(dateRange);
                // An existing row has this key and range: its block becomes 2 and its value fields
                // are rewritten, its dates and index are kept, and the loop moves on to the next
                // result.
                if (row != null) {
                    // 迭代计算
                    row.set("sdcalblock","2");
                    setItemValue(item,row);
                    continue;
                }
                DynamicObject entry = sdEntryList.addNew();
                entry.set("seq", seq);
                entry.set("standarditem", item.getItemId());
                entry.set("adjproperty", item.getPropertyId());
                entry.set("sdproratetype", item.getProrateType());
                entry.set("sdstartdate",item.getStartDate());
                entry.set("sdenddate",item.getEndDate());
                // Exchange rate and rate type are set on every new row, whatever the data type;
                // the type flag maps true to 1 and false to 0.
                entry.set("sdexratevalue",item.getExRateValue());
                entry.set("sdexratetype", item.getExRateType() ? EXRATETYPE_ONE : EXRATETYPE_ZERO);
                entry.set("adjfrequency",item.getOrgFrequencyId());
                // Example: a key with results for the first half, second half and whole period
                // gets indexes 1, 2 and 0.
                if(dateRange.equals(periodDateRange)){
                    entry.set("sdprorationindex",0);
                } else {
                    prorationIndex++;
                    entry.set("sdprorationindex",prorationIndex);
                }
                // 计算区块
                if(SWCStringUtils.isEmpty(item.getCalBlock())){
                    // When the result has no block, the default that SaveCalItemHelper gives for
                    // the calculation type is used.
                    entry.set("sdcalblock", SaveCalItemHelper.getCalBlock(super.getCalType()));
                }else{
                    entry.set("sdcalblock", item.getCalBlock());
                }
                setItemValue(item, entry);
                seq ++;
            }
        }

        //税后计算生成的数据，需要重新校正按期间汇总的索引
        if("afterTaxCal".equals(super.getCalType())){
            // Renumbers old and new rows of each key together, since the loop counted only the
            // rows it added; the indexes are set on the row objects that sdEntryList holds.
            this.resetProrationIndex(sdEntryList, periodDateRange);
        }

        calTable.set("hsas_calsdentry", sdEntryList);
    }

    /**
     * 为sdEntry实体赋值
     *
     * @param itemParam 计算结果 CalItemResultParam
     * @param entry     目标 DynamicObject
     */
    private void setItemValue(CalResultItem itemParam, DynamicObject entry) {
        SaveDataTypeEnum dataType = SaveDataTypeEnum.getDataType(itemParam.getDataShowType());
        switch (dataType) {
            // INTEGER and LONG are stored like NUM, as a numeric value with the numeric data type;
            // no saveScale is passed here.
            case NUM:
            case INTEGER:
            case LONG:
                entry.set("sdnumvalue",
                        SaveCalItemHelper.getItemBigDecimalResult(itemParam.getItemResult()));
                entry.set("sddatatype",DataTypeEnum.NUMBERIC.getDbId());
                break;
            case DATE:
                entry.set("sddatevalue", SaveCalItemHelper.getItemDateResult(itemParam.getItemResult()));
                entry.set("sddatatype",DataTypeEnum.DATE.getDbId());
                break;
            case TEXT:
                entry.set("sdtextvalue", SaveCalItemHelper.getItemStringResult(itemParam.getItemResult()));
                entry.set("sddatatype",DataTypeEnum.STRING.getDbId());
                break;
            // AMOUNT rewrites the exchange rate and type already set on new rows, so a matched row
            // also gets the current rate.
            case AMOUNT:
                //本位币
                entry.set("sdcalamountvalue", SaveCalItemHelper.getItemBigDecimalResult(itemParam.getItemResult()));
                //原币
                entry.set("adjvalue", SaveCalItemHelper.getItemBigDecimalResult(itemParam.getOriAmountValue()));
                //原币币别
                entry.set("adjcurrency", itemParam.getOriCurrencyId());
                //汇率
                entry.set("sdexratevalue", itemParam.getExRateValue());
                //汇率类型
                entry.set("sdexratetype", itemParam.getExRateType() ? EXRATETYPE_ONE : EXRATETYPE_ZERO);
                entry.set("sddatatype",DataTypeEnum.AMOUNT.getDbId());
                break;
            // Other data types leave both the value fields and sddatatype unwritten.
            default:
                break;
        }
    }

    /**
     * 获取当前已存在的sd数据
     *
     * @param sdEntry
     * @return key为标准项目ID与调整属性ID的组合，value为在该项目下按日期截取生成的map，value中的key为日期描述
     */
    private Map<String,Map<String,DynamicObject>> getExistSdEntryMap(DynamicObjectCollection sdEntry){
        Map<String,Map<String,DynamicObject>> sdEntryMap = new HashMap<>(sdEntry.size());
        if(sdEntry.size() == 0 ){
            return sdEntryMap;
        }
        Map<String,DynamicObject> tempMap = null;
        for (DynamicObject row : sdEntry){
            // Same key format as the grouping in addEntryData, built from the referenced ids of
            // both fields; a later row with an equal key and range replaces an earlier one.
            String itemKey = String.valueOf(row.getLong("standarditem.id")) + "_@_" + String.valueOf(row.getLong("adjproperty.id"));
            tempMap =  sdEntryMap.computeIfAbsent(itemKey, key -> { return new HashMap<>(16); });
            tempMap.put(CalUtils.getDataRange(row.getDate("sdstartdate"), row.getDate("sdenddate")),row);
        }
        return sdEntryMap;
    }

    /**
     * 税后计算重置按期间汇总的索引
     * @param sdEntryList
     * @param periodDateRange
     * @return
     */
    private DynamicObjectCollection resetProrationIndex(DynamicObjectCollection sdEntryList, String periodDateRange) {
        // Sorting by end date before grouping makes each key's indexes follow the timeline rather
        // than seq order.
        List<DynamicObject> list =
                sdEntryList.stream().sorted(Comparator.comparing(obj -> obj.getDate("sdenddate")))
                        .collect(Collectors.toList());

        // 分组按项目ID与调整属性
        Map<String, List<DynamicObject>> resultMap = new HashMap<>(list.size());
        List<DynamicObject> tempList = null;

        for (DynamicObject row : list) {
            String itemKey = String.valueOf(row.getLong("standarditem.id")) + "_@_" + String.valueOf(row.getLong("adjproperty.id"));
            tempList =  resultMap.computeIfAbsent(itemKey, key -> { return new ArrayList<>(10); });
           tempList.add(row);
        }

        DynamicObjectCollection entryList = new DynamicObjectCollection();
        String dateRange = null;
        for (Map.Entry<String, List<DynamicObject>> item : resultMap.entrySet()) {
            int prorationIndex = 0;
            for (DynamicObject obj : item.getValue()) {
                dateRange = CalUtils.getDataRange(obj.getDate("sdstartdate"),
                        obj.getDate("sdenddate"));
                // Full-period rows get 0 and the key's other rows get 1, 2, 3 in end-date order,
                // including rows stored before this call.
                if (dateRange.equals(periodDateRange)) {
                    obj.set("sdprorationindex", 0);
                } else {
                    prorationIndex++;
                    obj.set("sdprorationindex", prorationIndex);
                }
                entryList.add(obj);
            }
        }
        return entryList;

    }
}
