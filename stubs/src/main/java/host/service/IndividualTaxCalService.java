/*
 * Stand-in for the individual-income-tax app's calculation service (sitcs). Tax files live in the
 * store as "sit_taxfile" version rows: boid (the tax file), bsed/bsled, taxpayertype and taxunit.
 * matchCalTaxFiles picks for each salary file the version of one of its tax files that is valid
 * on the pay date; calculate with validate=true checks each person's tax file and tax unit the same
 * way, and that the person's tax data is not in use by a declaration, and answers 200 or 400 per
 * person. Without validate, calculate also works out the tax of each person who passes: every
 * result item (dataDirect "2") gets the monthly individual income tax (seven progressive bands over
 * 5000 a month) of the sum of the source values (dataDirect "1") of its tax category, and the
 * person's data is kept as a "sit_taxcaldata" row (srcdatakey, datastatus NEW, currency, item entry
 * rows taxitem/taxcategory/itemvalue/datadirect). getDataValue,
 * getDataStatus, updateSrcDataStatus and cancelCalculate answer from those rows (cancelling deletes
 * the row, refused while the data is referenced, locked or fed back); releaseOpResource marks the
 * operation's "sit_opresource" row released.
 */
package host.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.DataStore;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.common.enums.TaxDataBizStatusEnum;

/**
 * Every method shares state only through rows in the store, keyed by the person's srcdatakey, and
 * answers in one map of success, message and data built by response. validVersion, which takes the
 * tax-file version with the latest bsed valid on the pay date, serves both matchCalTaxFiles and
 * calculate. calculate deletes any earlier row for a person as it builds the new one, but saves
 * all new rows together only after the loop. isInUse reads datastatus as a number and gates both
 * calculate and cancelCalculate.
 */
public final class IndividualTaxCalService {
    private IndividualTaxCalService() {
    }

    public static Object matchCalTaxFiles(Object[] args) {
        Map<String, Object> request = (Map<String, Object>) args[0];
        Date payDate = Values.toDate(request.get("payDate"));
        List<Map<String, Object>> data = new ArrayList<>();
        for (Map<String, Object> item : (List<Map<String, Object>>) request.get("data")) {
            Map<String, Object> result = new HashMap<>();
            result.put("salaryFile", item.get("salaryFile"));
            result.put("srcDataKey", item.get("srcDataKey"));
            DynamicObject version = validVersion((Collection<?>) item.get("taxFiles"), payDate);
            result.put("success", version != null);
            if (version != null) {
                result.put("boid", version.getLong("boid"));
                result.put("taxpayertype", version.getDynamicObject("taxpayertype"));
                result.put("taxunit", version.getDynamicObject("taxunit"));
            }
            data.add(result);
        }
        return response(true, null, data);
    }

    public static Object calculate(Object[] args) {
        Map<String, Object> request = (Map<String, Object>) args[0];
        boolean validate = Values.toBool(request.get("validate"));
        List<DynamicObject> taxData = new ArrayList<>();
        Date payDate = Values.toDate(request.get("payDate"));
        List<Map<String, Object>> data = new ArrayList<>();
        for (Map<String, Object> item : (List<Map<String, Object>>) request.get("data")) {
            DynamicObject version = validVersion(List.of(Values.toLong(item.get("taxFile"))), payDate);
            Map<String, Object> result = new HashMap<>();
            result.put("dataKey", item.get("srcDataKey"));
            if (version == null) {
                result.put("status", 400);
                result.put("message", "No valid tax file on the pay date: " + item.get("taxFile"));
            } else if (!Values.eq(version.getLong("taxunit.id"), Values.toLong(item.get("taxUnit")))) {
                result.put("status", 400);
                result.put("message", "The tax file belongs to another tax unit: " + item.get("taxFile"));
            } else if (isInUse(item.get("srcDataKey"))) {
                result.put("status", 400);
                result.put("message", "The tax data is in use by a declaration: " + item.get("srcDataKey"));
            } else {
                result.put("status", 200);
                if (!validate) {
                    result.put("items", taxItems(request, item, taxData));
                }
            }
            data.add(result);
        }
        if (!taxData.isEmpty()) {
            DataStore.save("sit_taxcaldata", taxData);
        }
        Map<String, Object> response = response(true, null, data);
        response.put("currency", request.get("currency"));
        return response;
    }

    /** The result items of one person, kept with the sources as the person's tax data. */
    private static List<Map<String, Object>> taxItems(Map<String, Object> request, Map<String, Object> item,
        List<DynamicObject> taxData) {
        List<Map<String, Object>> items = (List<Map<String, Object>>) item.get("items");
        Map<Object, BigDecimal> income = new HashMap<>();
        for (Map<String, Object> source : items) {
            if ("1".equals(source.get("dataDirect"))) {
                income.merge(source.get("taxCategory"), Values.toDecimal(source.get("itemValue")), BigDecimal::add);
            }
        }
        DataStore.delete("sit_taxcaldata", new QFilter[] {new QFilter("srcdatakey", "=", item.get("srcDataKey"))});
        DynamicObject row = DataStore.fromJson("sit_taxcaldata", Map.of("id", DataStore.nextId()));
        row.set("srcdatakey", item.get("srcDataKey"));
        row.set("operatekey", request.get("operateKey"));
        row.set("taxfile", Values.toLong(item.get("taxFile")));
        row.set("taxunit", Values.toLong(item.get("taxUnit")));
        row.set("currency", Values.toLong(request.get("currency")));
        row.set("datastatus", TaxDataBizStatusEnum.NEW.getCode());
        DynamicObjectCollection entries = new DynamicObjectCollection();
        List<Map<String, Object>> results = new ArrayList<>();
        for (Map<String, Object> taxItem : items) {
            Object value = taxItem.get("itemValue");
            if ("2".equals(taxItem.get("dataDirect"))) {
                value = monthlyTax(income.getOrDefault(taxItem.get("taxCategory"), BigDecimal.ZERO)).toPlainString();
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("taxItem", taxItem.get("taxItem"));
                result.put("taxCategory", taxItem.get("taxCategory"));
                result.put("itemValue", value);
                results.add(result);
            }
            DynamicObject entry = entries.addNew();
            entry.set("taxitem", Values.toLong(taxItem.get("taxItem")));
            entry.set("taxcategory", Values.toLong(taxItem.get("taxCategory")));
            entry.set("itemvalue", value);
            entry.set("datadirect", taxItem.get("dataDirect"));
        }
        row.set("items", entries);
        taxData.add(row);
        return results;
    }

    /** Monthly individual income tax of an income: 5000 free, then bands of 3% to 45%. */
    private static BigDecimal monthlyTax(BigDecimal income) {
        long[][] bands = {{3000, 3, 0}, {12000, 10, 210}, {25000, 20, 1410}, {35000, 25, 2660},
            {55000, 30, 4410}, {80000, 35, 7160}, {Long.MAX_VALUE, 45, 15160}};
        BigDecimal taxable = income.subtract(BigDecimal.valueOf(5000));
        if (taxable.signum() <= 0) {
            return BigDecimal.ZERO.setScale(2);
        }
        int band = 0;
        while (taxable.compareTo(BigDecimal.valueOf(bands[band][0])) > 0) {
            band++;
        }
        return taxable.multiply(BigDecimal.valueOf(bands[band][1])).movePointLeft(2)
            .subtract(BigDecimal.valueOf(bands[band][2])).setScale(2, RoundingMode.HALF_UP);
    }

    public static Object getDataValue(Object[] args) {
        List<Map<String, Object>> data = new ArrayList<>();
        for (DynamicObject row : taxData((Map<String, Object>) args[0])) {
            List<Map<String, Object>> items = new ArrayList<>();
            for (DynamicObject entry : row.getDynamicObjectCollection("items")) {
                if ("2".equals(entry.getString("datadirect"))) {
                    Map<String, Object> value = new HashMap<>();
                    value.put("taxItemId", entry.getLong("taxitem"));
                    value.put("taxCategoryId", entry.getLong("taxcategory"));
                    value.put("itemValue", entry.getString("itemvalue"));
                    items.add(value);
                }
            }
            Map<String, Object> result = new HashMap<>();
            result.put("srcDataKey", row.getString("srcdatakey"));
            result.put("currency", String.valueOf(row.getLong("currency.id")));
            result.put("items", items);
            data.add(result);
        }
        return response(true, null, data);
    }

    public static Object getDataStatus(Object[] args) {
        Map<String, Object> data = new LinkedHashMap<>();
        for (DynamicObject row : taxData((Map<String, Object>) args[0])) {
            Map<String, Object> status = new HashMap<>();
            status.put("srcDataKey", row.getString("srcdatakey"));
            status.put("dataStatus", row.getString("datastatus"));
            data.put(row.getString("srcdatakey"), status);
        }
        Map<String, Object> response = response(true, null, null);
        response.put("data", data);
        return response;
    }

    public static Object updateSrcDataStatus(Object[] args) {
        Map<String, Object> request = (Map<String, Object>) args[0];
        List<DynamicObject> rows = taxData(request);
        rows.forEach(row -> row.set("datastatus", request.get("status")));
        DataStore.save("sit_taxcaldata", rows);
        return response(true, null, null);
    }

    public static Object cancelCalculate(Object[] args) {
        Map<String, Object> request = (Map<String, Object>) args[0];
        List<Map<String, Object>> data = new ArrayList<>();
        for (Map<String, Object> item : (List<Map<String, Object>>) request.get("data")) {
            QFilter filter = new QFilter("srcdatakey", "=", String.valueOf(item.get("srcDataKey")));
            boolean inUse = isInUse(item.get("srcDataKey"));
            Map<String, Object> result = new HashMap<>();
            result.put("dataKey", String.valueOf(item.get("srcDataKey")));
            result.put("success", !inUse);
            result.put("message", inUse ? "The tax data is in use by a declaration: " + item.get("srcDataKey") : null);
            if (!inUse) {
                DataStore.delete("sit_taxcaldata", new QFilter[] {filter});
            }
            data.add(result);
        }
        return response(true, null, data);
    }

    public static Object releaseOpResource(Object[] args) {
        Map<String, Object> request = (Map<String, Object>) args[0];
        QFilter filter = new QFilter("operatekey", "=", request.get("operateKey"));
        filter.and("operatetype", "=", request.get("operateType"));
        List<DynamicObject> rows = DataStore.find("sit_opresource", new QFilter[] {filter}, null, 1);
        DynamicObject row = rows.isEmpty() ? DataStore.fromJson("sit_opresource", Map.of("id", DataStore.nextId()))
            : rows.get(0);
        row.set("operatekey", request.get("operateKey"));
        row.set("operatetype", request.get("operateType"));
        row.set("released", true);
        row.set("releasetime", new Date());
        DataStore.save("sit_opresource", List.of(row));
        return response(true, null, null);
    }

    /** Whether the person's tax data is referenced, locked or fed back by a declaration. */
    private static boolean isInUse(Object srcDataKey) {
        QFilter filter = new QFilter("srcdatakey", "=", String.valueOf(srcDataKey));
        List<DynamicObject> rows = DataStore.find("sit_taxcaldata", new QFilter[] {filter}, null, 1);
        int status = rows.isEmpty() ? 0 : Integer.parseInt(rows.get(0).getString("datastatus"));
        return status >= Integer.parseInt(TaxDataBizStatusEnum.REFER.getCode())
            && status < Integer.parseInt(TaxDataBizStatusEnum.BACK.getCode());
    }

    /** The tax data rows of the request's persons ("data": their ids). */
    private static List<DynamicObject> taxData(Map<String, Object> request) {
        List<String> keys = new ArrayList<>();
        ((Collection<?>) request.get("data")).forEach(id -> keys.add(String.valueOf(id)));
        return DataStore.find("sit_taxcaldata", new QFilter[] {new QFilter("srcdatakey", "in", keys)}, null, 0);
    }

    private static DynamicObject validVersion(Collection<?> taxFileIds, Date payDate) {
        QFilter filter = new QFilter("boid", "in", taxFileIds);
        filter.and("bsed", "<=", payDate);
        filter.and(new QFilter("bsled", ">=", payDate).or(QFilter.isNull("bsled")));
        List<DynamicObject> found = DataStore.find("sit_taxfile", new QFilter[] {filter}, "bsed desc", 1);
        return found.isEmpty() ? null : found.get(0);
    }

    private static Map<String, Object> response(boolean success, String message, List<Map<String, Object>> data) {
        Map<String, Object> response = new HashMap<>();
        response.put("success", success);
        response.put("message", message);
        response.put("data", data);
        return response;
    }
}
