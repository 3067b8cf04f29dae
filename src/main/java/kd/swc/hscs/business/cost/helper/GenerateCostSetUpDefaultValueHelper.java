/*
 * Fills in default values for the segments of cost-allocation row maps. Each row is a map keyed
 * "segmentN", plus the joined "costStruCfgValue"/"costStruCfgIdValue" strings and
 * "costProportion". For each empty segment it takes the cost type's default-value rules for that
 * segment's dimension from SetUpCommonInfo. getDefaultValue reads a value from the source record,
 * or takes a fixed value. getBaseDataPropDimValueDy then resolves that value to exactly one
 * base-data record as "id||display", and setDefaultValueByDy rebuilds the joined strings. Both
 * lookups are memoised in the shared "generatedefaultvalue_appCache" app cache, misses included,
 * and rows where nothing could be filled are dropped.
 */
package kd.swc.hscs.business.cost.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cost.util.CostUtils;
import kd.swc.hscs.business.cost.vo.SetUpCommonInfo;
import kd.swc.hscs.common.constants.CostCfgConstants;

public class GenerateCostSetUpDefaultValueHelper {

	private static final Log LOGGER = LogFactory.getLog(GenerateCostSetUpDefaultValueHelper.class);

	/**
	 * 批量行项默认值
	 *
	 * @param entityNumber
	 *            - 实体标识
	 * @param costTypeId
	 *            - 成本类型id
	 * @param sourceId
	 *            - 源数据id
	 * @param setUpCommonInfo
	 *            - 公共变量
	 * @param superpositionCostCfgRstList
	 *            - 行项列表
	 * @return List<Map<String, Object>>
	 */
	public static List<Map<String, Object>> superpositionRstCalDefaultValueBatch(String entityNumber, Long costTypeId,
			Long sourceId, SetUpCommonInfo setUpCommonInfo, List<Map<String, Object>> superpositionCostCfgRstList) {
		List<Map<String, Object>> defaultSuperpositionCostCfgRstList = new ArrayList<>(10);
		// With no incoming rows, one fresh row is still tried, so a new allocation can start
		// prefilled; the result may still be empty if no default resolves.
		if (CollectionUtils.isEmpty(superpositionCostCfgRstList)) {
			Map<String, Object> superpositionCostCfgRstMap = generateEmptyEntryMap();
			Map<String, Object> defaultSuperpositionCostCfgRstMap = superpositionRstCalDefaultValueOne(entityNumber,
					costTypeId, sourceId, setUpCommonInfo, superpositionCostCfgRstMap);
			if (!CollectionUtils.isEmpty(defaultSuperpositionCostCfgRstMap)) {
				defaultSuperpositionCostCfgRstList.add(defaultSuperpositionCostCfgRstMap);
			}
			LOGGER.info(
					"GenerateCostSetUpDefaultValueHelper superpositionRstCalDefaultValueBatch superpositionCostCfgRstList is Empty");
		} else {
			for (Map<String, Object> superpositionCostCfgRstMap : superpositionCostCfgRstList) {
				Map<String, Object> defaultSuperpositionCostCfgRstMap = superpositionRstCalDefaultValueOne(entityNumber,
						costTypeId, sourceId, setUpCommonInfo, superpositionCostCfgRstMap);
				// Rows that come back empty found no default at all and are left out, so the
				// result can be shorter than the input.
				if (!CollectionUtils.isEmpty(defaultSuperpositionCostCfgRstMap)) {
					defaultSuperpositionCostCfgRstList.add(defaultSuperpositionCostCfgRstMap);
				}
			}
		}

		return defaultSuperpositionCostCfgRstList;
	}

	/**
	 * 单行项默认值
	 * 
	 * @param entityNumber
	 *            - 实体标识
	 * @param costTypeId
	 *            - 成本类型id
	 * @param sourceId
	 *            - 源数据id
	 * @param setUpCommonInfo
	 *            - 公共变量
	 * @param superpositionCostCfgRstMap
	 *            - 行项Map
	 * @return Map<String, Object>
	 */
	public static Map<String, Object> superpositionRstCalDefaultValueOne(String entityNumber, Long costTypeId,
			Long sourceId, SetUpCommonInfo setUpCommonInfo, Map<String, Object> superpositionCostCfgRstMap) {
		// storageArr lists the segment numbers in display order; the same order is used later to
		// join the composite strings.
		int[] storageArr = setUpCommonInfo.getStorageArr();
		Map<Long, Map<Long, JSONArray>> costBizObjIdAndDefaultValueMap = setUpCommonInfo
				.getCostBizObjIdAndDefaultValueMap();
		// The rules are looked up per cost type, then per dimension id inside setDefaultValue.
		Map<Long, JSONArray> defaultValueMap = costBizObjIdAndDefaultValueMap.get(costTypeId);
		Map<String, DynamicObject> segmentNumberAndDimensionMap = setUpCommonInfo.getSegmentNumberAndDimensionMap();
		if (CollectionUtils.isEmpty(superpositionCostCfgRstMap)) {// 新增分摊（默认的新的行项）
			superpositionCostCfgRstMap = generateEmptyEntryMap();
			LOGGER.info(
					"GenerateCostSetUpDefaultValueHelper superpositionRstCalDefaultValueOne superpositionCostCfgRstMap is Empty");
		}
		// Only segments with no value are filled, so values already on the row are kept. Every
		// listed segment is expected to have an entry "segmentN" in segmentNumberAndDimensionMap
		// carrying a costdimension.
		for (int i = 0; i < storageArr.length; i++) {
			int currentSegmentNumber = storageArr[i];
			String segStoreKey = "segment" + storageArr[i];
			if (SWCObjectUtils.isEmpty(superpositionCostCfgRstMap.get(segStoreKey))) {// 说明没有值
				DynamicObject costStruEntObj = segmentNumberAndDimensionMap.get(segStoreKey);
				DynamicObject costDimensionDy = costStruEntObj.getDynamicObject("costdimension");
				setDefaultValue(currentSegmentNumber, sourceId, entityNumber, storageArr, costDimensionDy,
						superpositionCostCfgRstMap, defaultValueMap);
			}
		}

		if (!CollectionUtils.isEmpty(superpositionCostCfgRstMap)) {
			Object costStruCfgValueObj = superpositionCostCfgRstMap.get("costStruCfgValue");
			Object costStruCfgIdValueObj = superpositionCostCfgRstMap.get("costStruCfgIdValue");
			Object costProportionObj = superpositionCostCfgRstMap.get("costProportion");
			// This matches a row that is still in its generateEmptyEntryMap state: both joined
			// strings are empty and the proportion's text is 100. Such a row is turned into an
			// empty map so that callers discard it.
			if (String.valueOf(costStruCfgValueObj).isEmpty() && String.valueOf(costStruCfgIdValueObj).isEmpty()
					&& String.valueOf(100).equals(String.valueOf(costProportionObj))) {
				// 说明没有找到默认值,不生成默认值
				LOGGER.info("GenerateCostSetUpDefaultValueHelper superpositionRstCalDefaultValueOne not find");
				return new HashMap<>();
			}
		}
		return superpositionCostCfgRstMap;
	}

	/**
	 * 生成空的行项Map
	 * 
	 * @return Map<String, Object>
	 */
	public static Map<String, Object> generateEmptyEntryMap() {
		Map<String, Object> superpositionCostCfgRstMap = new HashMap<>(1);
		// This is the starting shape of a new row: full proportion and empty composite strings,
		// which superpositionRstCalDefaultValueOne later uses to detect that nothing was filled.
		superpositionCostCfgRstMap.put("costProportion", CostCfgConstants.HUNDRED);
		superpositionCostCfgRstMap.put("costStruCfgValue", "");
		superpositionCostCfgRstMap.put("costStruCfgIdValue", "");
		return superpositionCostCfgRstMap;
	}

	/**
	 * 按维度的默认值规则从源数据取值，给行项Map的指定段设置默认值；取不到值时不设置
	 * 
	 * @param currentSegmentNumber
	 * @param sourceId
	 * @param entityNumber
	 * @param storageArr
	 * @param costDimensionDy
	 * @param superpositionCostCfgRstMap
	 * @param defaultValueMap
	 */
	private static void setDefaultValue(int currentSegmentNumber, Long sourceId, String entityNumber, int[] storageArr,
			DynamicObject costDimensionDy, Map<String, Object> superpositionCostCfgRstMap,
			Map<Long, JSONArray> defaultValueMap) {
		long costDimensionId = costDimensionDy.getLong("id");
		JSONArray defaultValArr = defaultValueMap.get(costDimensionId);
		// A dimension without configured rules keeps the segment empty.
		if (defaultValArr == null || defaultValArr.size() == 0) {
			return;
		}
		List<Map<String, Object>> propFilterMapList = getDefaultValRule(defaultValArr, entityNumber);

		StringBuilder sb = new StringBuilder();
		Object resultValObj = null;
		// Failures while reading the source value are logged and treated as "no default", so one
		// bad rule never aborts the whole row.
		try {
			resultValObj = getDefaultValue(propFilterMapList, entityNumber, sourceId, sb);
		} catch (Exception e) {
			LOGGER.error("GenerateCostSetUpDefaultValueHelper getDefaultValue error", e);
		}
		LOGGER.info("GenerateCostSetUpDefaultValueHelper getDefaultValue resultValObj {}", resultValObj);
		if (null == resultValObj) {
			return;
		}

		// sb was filled by getDefaultValue with the property name of the rule that produced the
		// value, or "id" when that rule had none; it decides which field the base-data lookup
		// matches on.
		String propName = sb.toString();
		String segmentValue = null;
		try {
			// A NumberFormatException from an id filter on a non-numeric value also lands here,
			// leaving the segment unset.
			segmentValue = getBaseDataPropDimValueDy(resultValObj, propName, costDimensionDy);
		} catch (Exception e) {
			LOGGER.error("GenerateCostSetUpDefaultValueHelper getBaseDataPropDimValueDy error", e.getMessage());
		}
		LOGGER.info("GenerateCostSetUpDefaultValueHelper getBaseDataPropDimValueDy segmentValue {}", segmentValue);
		if (SWCStringUtils.isEmpty(segmentValue)) {
			return;
		}
		setDefaultValueByDy(segmentValue, currentSegmentNumber, storageArr, superpositionCostCfgRstMap);
	}

	/**
	 * 通过动态值进行设置维度默认值
	 * 
	 * @param segmentValue
	 *            - 动态值
	 * @param currentSegmentNumber
	 *            - 当前段
	 * @param storageArr
	 *            - 关联维度
	 * @param superpositionCostCfgRstMap
	 *            - 设置默认值的行Map
	 */
	private static void setDefaultValueByDy(String segmentValue, int currentSegmentNumber, int[] storageArr,
			Map<String, Object> superpositionCostCfgRstMap) {
		// The segment holds "id||display"; the joined strings are rebuilt from every segment so
		// they stay in step with the per-segment values.
		superpositionCostCfgRstMap.put("segment" + currentSegmentNumber, segmentValue);
		StringBuilder costStruCfgValueSb = new StringBuilder();
		StringBuilder costStruCfgIdValueSb = new StringBuilder();
		// A missing segment contributes a blank before its dot, so positions stay aligned.
		// Example: with storageArr {1,2,3}, where only segments 1 and 3 are set and their name/id
		// parts are N1/I1 and N3/I3, the builders hold "N1. .N3." and "I1. .I3."; trimming gives
		// "N1. .N3" and "I1. .I3".
		for (int segmentNumber : storageArr) {
			Object segmentValueObj = superpositionCostCfgRstMap.get("segment" + segmentNumber);
			if (segmentValueObj == null) {
				costStruCfgValueSb.append(' ').append('.');
				costStruCfgIdValueSb.append(' ').append('.');
			} else {
				String segmentValueStr = String.valueOf(segmentValueObj);
				if (SWCStringUtils.isEmpty(segmentValueStr)) {
					costStruCfgValueSb.append(' ').append('.');
				} else {
					String nameVal = CostUtils.getNameVal(segmentValueStr);
					costStruCfgValueSb.append(nameVal).append('.');
				}
				String idVal = CostUtils.getIdVal(segmentValueStr);
				if (SWCStringUtils.isEmpty(idVal)) {
					costStruCfgIdValueSb.append(' ').append('.');
				} else {
					costStruCfgIdValueSb.append(idVal).append('.');
				}
			}
		}
		String costStruCfgValue = costStruCfgValueSb.toString();
		if (SWCStringUtils.isNotEmpty(costStruCfgValue)) {
			// This drops the trailing dot appended after the last segment.
			costStruCfgValue = costStruCfgValue.substring(0, costStruCfgValueSb.toString().length() - 1);
		}
		String costStruCfgIdValue = costStruCfgIdValueSb.toString();
		if (SWCStringUtils.isNotEmpty(costStruCfgIdValue)) {
			costStruCfgIdValue = costStruCfgIdValue.substring(0, costStruCfgIdValueSb.toString().length() - 1);
		}
		superpositionCostCfgRstMap.put("costStruCfgValue", costStruCfgValue);
		superpositionCostCfgRstMap.put("costStruCfgIdValue", costStruCfgIdValue);
	}

	/**
	 * 按规则顺序取第一个非空的默认值，取到的属性名写入sb
	 */
	private static Object getDefaultValue(List<Map<String, Object>> propFilterMapList, String entityName, Long sourceId,
			StringBuilder sb) {
		// Without an entity there is nothing to query, and the rule loop is skipped.
		if (SWCStringUtils.isEmpty(entityName)) {
			return null;
		}
		Object resultValObj = null;
		// 用于存储对应表单的查询的结果(缓存原始单据数据)
		ISWCAppCache appCache = SWCAppCache.get("generatedefaultvalue_appCache");
		// The cache maps entity number to a map from lookup key to source value; a key that maps
		// to null records a known miss.
		Map<String, Map<String, Object>> cacheFixDyResultMap = (Map<String, Map<String, Object>>) appCache
				.get("generatedefaultvalue_fixvalue", HashMap.class);
		// Rules are tried in order, and the first one yielding a non-null value wins; later rules
		// are not consulted.
		for (Map<String, Object> propFilterMap : propFilterMapList) {
			SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(entityName);
			String propName = (String) propFilterMap.get("propName");
			// sb is reset for every rule, so after the loop it names the property of the rule that
			// produced the result.
			sb.setLength(0);
			sb.append(SWCStringUtils.isEmpty(propName) ? "id" : propName);
			String fixedValue = (String) propFilterMap.get("fixedValue");
			QFilter qFilter = (QFilter) propFilterMap.get("qFilter");
			// Only "id" is selected when the rule has no property or asks for id itself; otherwise
			// the property is selected alongside id.
			String prop = SWCStringUtils.isEmpty(propName) || "id".equals(propName) ? "id" : "id," + propName;
			if (qFilter == null) {
				// Without a filter, a fixed value wins immediately and is not cached. A rule with
				// neither a fixed value nor a property, or a call without a source id, yields
				// nothing.
				if (SWCStringUtils.isNotEmpty(fixedValue)) {
					resultValObj = fixedValue;
					break;
				} else if (!SWCStringUtils.isNotEmpty(propName) || sourceId == null) {
					continue;
				}
				if (CollectionUtils.isEmpty(cacheFixDyResultMap)) {
					cacheFixDyResultMap = new HashMap<>();
				}
				Map<String, Object> keyAndDyResultMap = cacheFixDyResultMap.get(entityName);
				if (CollectionUtils.isEmpty(keyAndDyResultMap)) {
					keyAndDyResultMap = new HashMap<>();
				}
				// The key concatenates source id and property name, e.g. source 12 and property
				// "org" give "12org".
				String key = sourceId + propName;
				resultValObj = keyAndDyResultMap.get(key);
				if (keyAndDyResultMap.containsKey(key) && null == resultValObj) {// 说明数据不存在 或取不到值
					continue;
				}
				if (null == resultValObj) {
					DynamicObject dynamicObject = serviceHelper.queryOriginalOne(prop, sourceId);
					resultValObj = (dynamicObject == null) ? null : dynamicObject.get(propName);
				}
				// The result is stored even when it is null, so the next row for the same source
				// and property skips the query and moves to the next rule.
				keyAndDyResultMap.put(key, resultValObj);
				cacheFixDyResultMap.put(entityName, keyAndDyResultMap);
				appCache.put("generatedefaultvalue_fixvalue", cacheFixDyResultMap);
				if (resultValObj == null) {
					continue;
				}
				break;
			} else {
				// Filtered rules check whether the source record itself satisfies the filter, so
				// they need a source id.
				if (sourceId == null) {
					continue;
				}
				if (CollectionUtils.isEmpty(cacheFixDyResultMap)) {
					cacheFixDyResultMap = new HashMap<>();
				}
				String qFilterStr = qFilter.toString();
				String md5str = SWCStringUtils.getMD5str(qFilterStr);
				Map<String, Object> keyAndDyResultMap = cacheFixDyResultMap.get(entityName);
				if (CollectionUtils.isEmpty(keyAndDyResultMap)) {
					keyAndDyResultMap = new HashMap<>();
				}
				// The MD5 of the filter text is added to the key, so different filters on the same
				// property are cached separately.
				String key = sourceId + propName + md5str;
				resultValObj = keyAndDyResultMap.get(key);
				if (keyAndDyResultMap.containsKey(key) && null == resultValObj) {// 说明数据不存在 或取不到值
					continue;
				}
				if (null == resultValObj) {
					// All records matching the filter are fetched, and only the one whose id
					// equals sourceId counts. If the source record is not among them, resultValObj
					// stays null and that miss is cached.
					DynamicObject[] sourceObjArr = serviceHelper.queryOriginalArray(prop, new QFilter[] { qFilter });
					if (sourceObjArr.length == 0) {
						keyAndDyResultMap.put(key, null);
						cacheFixDyResultMap.put(entityName, keyAndDyResultMap);
						appCache.put("generatedefaultvalue_fixvalue", cacheFixDyResultMap);
						continue;
					}
					for (DynamicObject sourceObj : sourceObjArr) {
						if (sourceObj.getLong("id") == sourceId.longValue()) {
							if (SWCStringUtils.isNotEmpty(fixedValue)) {
								// A fixed value on a filtered rule is returned as soon as the
								// source record matches the filter, without touching the cache.
								return fixedValue;
							} else if (SWCStringUtils.isNotEmpty(propName)) {
								resultValObj = sourceObj.get(propName);
								break;
							}
						}
					}
				}
				keyAndDyResultMap.put(key, resultValObj);
				cacheFixDyResultMap.put(entityName, keyAndDyResultMap);
				appCache.put("generatedefaultvalue_fixvalue", cacheFixDyResultMap);
				if (resultValObj == null) {
					continue;
				}
				break;
			}
		}
		return resultValObj;
	}

	/**
	 * 获取维度默认值规则
	 * 
	 * @param defaultValArr
	 *            - 维度默认值规则数组
	 * @param entityNumber
	 *            - 实体编码
	 * @return List<Map<String, Object>>
	 */
	private static List<Map<String, Object>> getDefaultValRule(JSONArray defaultValArr, String entityNumber) {
		List<Map<String, Object>> propFiterMapList = new ArrayList<>(defaultValArr.size());
		if (SWCStringUtils.isEmpty(entityNumber)) {
			return propFiterMapList;
		}
		// Each rule object becomes a map with fixedValue, propName from "objectproperties" and,
		// optionally, a qFilter; the list keeps the configured order that getDefaultValue relies
		// on.
		for (Object defaultValObj : defaultValArr) {
			if (!(defaultValObj instanceof JSONObject)) {
				// Scanning stops at the first element that is not a JSON object, so any later
				// rules are ignored.
				break;
			}
			JSONObject defaultRuleObj = (JSONObject) defaultValObj;
			Map<String, Object> propFiterMap = new HashMap<>(3);
			propFiterMapList.add(propFiterMap);
			String fixedValueVal = defaultRuleObj.getString("fixedvalueval");
			propFiterMap.put("fixedValue", fixedValueVal);
			propFiterMap.put("propName", defaultRuleObj.getString("objectproperties"));
			JSONObject defaultValRuleEntObj = defaultRuleObj.getJSONObject("defaultvalruleentval");
			if (defaultValRuleEntObj == null) {
				continue;
			}
			String filterCondition = defaultValRuleEntObj.getString("filterCondition");
			MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
			// The rule's filter-grid JSON is turned into a QFilter against the metadata of the
			// source entity, because getDefaultValue runs it against that entity.
			QFilter qFilter = PermCommonUtil.getQFilterFromFilterGridJsonStr(entityType, filterCondition);
			propFiterMap.put("qFilter", qFilter);
		}
		return propFiterMapList;
	}

	/**
	 * 按结果值查询维度对应的基础资料，返回 id||编码或名称
	 * 
	 * @param resultValObj
	 *            - 结果值
	 * @return String
	 */
	private static String getBaseDataPropDimValueDy(Object resultValObj, String propName,
			DynamicObject costDimensionDy) {
		String valueType = costDimensionDy.getString("valuetype");
		// A valuetype of "1" makes the dimension's valuesource entity the lookup target; any other
		// value uses bos_assistantdata_detail.
		String entityNumber = "1".equals(valueType) ? costDimensionDy.getString("valuesource.number")
				: "bos_assistantdata_detail";
		ISWCAppCache appCache = SWCAppCache.get("generatedefaultvalue_appCache");
		Map<String, String> cacheDimDyResultMap = (Map<String, String>) appCache.get("generatedefaultvalue_dimvalue",
				HashMap.class);
		if (CollectionUtils.isEmpty(cacheDimDyResultMap)) {
			cacheDimDyResultMap = new HashMap<>();
		}
		// The cache key joins entity, property and value; a key present with an empty value is a
		// remembered miss and returns null at once.
		String key = entityNumber + propName + resultValObj;
		String segmentValue = cacheDimDyResultMap.get(key);
		if (cacheDimDyResultMap.containsKey(key) && SWCStringUtils.isEmpty(segmentValue)) {// 说明数据不存在 或取不到值
			return null;
		}
		if (SWCStringUtils.isEmpty(segmentValue)) {
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
			DataEntityPropertyCollection properties = dataEntityType.getProperties();
			// The value is matched on name, number or id according to the property name the
			// default came from.
			QFilter qFilter = getQFilterByPropName(resultValObj, propName);
			QFilter[] allFilter = { qFilter };
			// Versioned and status-bearing entities are restricted to current, valid records, so
			// superseded versions do not turn a single match into several.
			if (dataEntityType.getProperty("iscurrentversion") != null) {
				allFilter = (QFilter[]) ArrayUtils.addAll(allFilter,
						new QFilter[] { new QFilter("iscurrentversion", "=", Boolean.TRUE) });
			}
			if (dataEntityType.getProperty("datastatus") != null) {
				allFilter = (QFilter[]) ArrayUtils.addAll(allFilter, new QFilter[] {
						new QFilter("datastatus", "not in", SWCHisBaseConstants.getInValidStatus()) });
			}
			boolean enableDbFlag = isExistDbFlag(properties, "enable");
			String props = SWCEntityServiceHelper.getSelectProperties(entityNumber);
			// props is a comma-separated select list. The enable filter is added only when enable
			// is a whole item in it, enable has a database alias, and the entity is not
			// haos_adminorghrf7.
			if ((props.contains(",enable,") || props.startsWith("enable,") || props.endsWith(",enable"))
					&& !"haos_adminorghrf7".equals(entityNumber) && enableDbFlag) {
				allFilter = (QFilter[]) ArrayUtils.addAll(allFilter,
						new QFilter[] { new QFilter("enable", "=", "1") });
			}
			boolean statusDbFlag = isExistDbFlag(properties, "status");
			if ((props.contains(",status,") || props.startsWith("status,") || props.endsWith(",status"))
					&& statusDbFlag) {
				allFilter = (QFilter[]) ArrayUtils.addAll(allFilter,
						new QFilter[] { new QFilter("status", "=", "C") });
			}

			SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(entityNumber);
			DynamicObject[] dynamicObjects = serviceHelper.queryOriginalArray("id,number,name", allFilter);
			// Only an unambiguous single match is used. With displayproperty "1" the number is
			// shown; otherwise the name is. For example, id 1001 and name "Sales" give
			// "1001||Sales".
			if (dynamicObjects.length == 1) {
				DynamicObject dynamicObject = dynamicObjects[0];
				String displayProp = costDimensionDy.getString("displayproperty");
				String value = "1".equals(displayProp) ? dynamicObject.getString("number")
						: dynamicObject.getString("name");
				long id = dynamicObject.getLong("id");
				segmentValue = id + "||" + value;
				cacheDimDyResultMap.put(key, segmentValue);
				appCache.put("generatedefaultvalue_dimvalue", cacheDimDyResultMap);
				return segmentValue;
			}
			if (dynamicObjects.length > 1) {
				LOGGER.info("GenerateCostSetUpDefaultValueHelper getBaseDataPropDimValueDy result > 1");
			} else {
				LOGGER.info("GenerateCostSetUpDefaultValueHelper getBaseDataPropDimValueDy result not find");
			}
			// Zero or several matches are cached as a miss, and null is returned, which leaves the
			// segment empty.
			cacheDimDyResultMap.put(key, null);
			appCache.put("generatedefaultvalue_dimvalue", cacheDimDyResultMap);
			return segmentValue;
		}
		return segmentValue;
	}

	/**
	 * "name" is tested before "number", so a property containing both matches on name. The id
	 * branches parse the value as a Long and throw on non-numeric text.
	 */
	private static QFilter getQFilterByPropName(Object resultValObj, String propName) {
		QFilter qFilter;
		String resultVal = String.valueOf(resultValObj);
		if (propName.isEmpty()) {
			qFilter = new QFilter("id", "=", Long.valueOf(resultVal));
		} else if (propName.contains("name")) {
			qFilter = new QFilter("name", "=", resultVal);
		} else if (propName.contains("number") || propName.contains("empnumber")) {
			qFilter = new QFilter("number", "=", resultVal);
		} else {
			qFilter = new QFilter("id", "=", Long.valueOf(resultVal));
		}
		return qFilter;
	}

	/**
	 * True only when the property exists and has a non-empty database alias, meaning it is stored
	 * and can be filtered on.
	 */
	private static boolean isExistDbFlag(DataEntityPropertyCollection properties, String key) {
		boolean isDbFlag = false;
		IDataEntityProperty iDataEntityProperty = properties.get(key);
		if (iDataEntityProperty != null) {
			String dbName = iDataEntityProperty.getAlias();
			if (SWCStringUtils.isNotEmpty(dbName)) {
				isDbFlag = true;
			}
		}
		return isDbFlag;
	}
}
