/*
 * Static helpers for cost setup segment values. One pair splits a string at "||" into the part
 * before it and the part after it. Another copies a data object's non-empty segment properties
 * into a map.
 */
package kd.swc.hscs.business.cost.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 成本设置常用方法
 */
public class CostUtils {

	public static String getNameVal(String segmentVal) {
        if (SWCStringUtils.isEmpty(segmentVal)) {
        	return "";
        }
        // The split is at the first "||". "A||B||C" gives "B||C" here and "A" from getIdVal. A
        // value without the separator is returned whole, and an empty input returns "".
        if (segmentVal.contains("||")) {
        	segmentVal = segmentVal.substring(segmentVal.indexOf("||") + 2);
        }
        return segmentVal;
	}

	public static String getIdVal(String segmentVal) {
        if (SWCStringUtils.isEmpty(segmentVal)) {
        	return "";
        }
        if (segmentVal.contains("||")) {
        	segmentVal = segmentVal.substring(0, segmentVal.indexOf("||"));
        }
        return segmentVal;
	}

    /**
     * 组装核算要素数据
     */
    public static void setSegmentVal(DynamicObject costSegstoreObj, Map<String, Object> salaryItemcfgMap) {
        // A null object leaves the map unchanged.
        if (costSegstoreObj == null) {
            return;
        }
        DataEntityPropertyCollection properties = costSegstoreObj.getDataEntityType().getProperties();
        for (IDataEntityProperty prop : properties) {
            String propName = prop.getName();
            // Only properties whose names start with "segment" are copied, under their own names.
            // Empty values are skipped, so any map entries already under those keys stay as they
            // are.
            if (propName.startsWith("segment")) {
                String segStoreValue = costSegstoreObj.getString(propName);
                if (SWCStringUtils.isEmpty(segStoreValue)) {
                    continue;
                }
                salaryItemcfgMap.put(propName, segStoreValue);
            }
        }
    }
}
