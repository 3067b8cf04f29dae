/*
 * Stand-in for the payroll app's (hsas) service. createTaxApiTask queues tax API tasks: one
 * hsas_taxcalapitask row in create status per tax unit of the given persons, of the task type
 * (hsas_taxapitasktype row) whose number is the type code, for the month of the payroll task's
 * tax start date; its request (createreqparams) lists the persons, its bizdataparams are the
 * caller's parameters. taxCloudCallback is where the tax cloud's callback arrives: it hands it to
 * the module's callBackQueryByAcceptId and, when that succeeds, marks the submitted task
 * completed (status "50").
 */
package host.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import host.DataStore;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.swc.hscs.business.cal.tax.TaxApiTaskDispatcher;

public final class IHSASService {
    private IHSASService() {
    }

    public static Object createTaxApiTask(Object[] args) {
        String typeCode = (String) args[0];
        List<DynamicObject> persons = (List<DynamicObject>) args[1];
        Map<String, Object> param = (Map<String, Object>) args[2];
        List<DynamicObject> types = DataStore.find("hsas_taxapitasktype",
            new QFilter[] {new QFilter("number", "=", typeCode)}, null, 1);
        if (types.isEmpty()) {
            throw new KDBizException("No tax API task type with number " + typeCode);
        }
        List<DynamicObject> calTasks = DataStore.find("hsas_calpayrolltask",
            new QFilter[] {new QFilter("id", "=", Values.toLong(param.get("calTaskId")))}, null, 1);
        Date yearMonth = calTasks.isEmpty() ? null : calTasks.get(0).getDate("taxstartdate");
        Map<Long, List<Map<String, Object>>> byUnit = new LinkedHashMap<>();
        for (DynamicObject person : persons) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("calPersonId", person.getLong("id"));
            row.put("employee", person.getLong("employee.id"));
            row.put("number", person.getString("empnumber"));
            row.put("name", person.getString("name"));
            byUnit.computeIfAbsent(person.getLong("taxunit.id"), k -> new ArrayList<>()).add(row);
        }
        List<DynamicObject> tasks = new ArrayList<>();
        List<Long> ids = new ArrayList<>();
        byUnit.forEach((unitId, rows) -> {
            Map<String, Object> request = new LinkedHashMap<>();
            request.put("taskCatalog", typeCode);
            request.put("persons", rows);
            DynamicObject task = DataStore.fromJson("hsas_taxcalapitask", Map.of("id", DataStore.nextId()));
            task.set("tasktype", types.get(0));
            task.set("taxunit", unitId);
            task.set("status", "0");
            task.set("yearmonth", yearMonth);
            task.set("createreqparams", JSON.toJSONString(request));
            task.set("bizdataparams", JSON.toJSONString(param));
            task.set("createtime", new Date());
            tasks.add(task);
            ids.add(task.getLong("id"));
        });
        DataStore.save("hsas_taxcalapitask", tasks);
        return ids;
    }

    public static Object taxCloudCallback(Object[] args) {
        Map<String, Object> answer = TaxApiTaskDispatcher.getInstance()
            .callBackQueryByAcceptId((String) args[0], (String) args[1]);
        if (Boolean.TRUE.equals(answer.get("success"))) {
            List<DynamicObject> tasks = DataStore.find("hsas_taxcalapitask", new QFilter[] {
                new QFilter("id", "=", Long.valueOf((String) args[0])), new QFilter("status", "=", "10")}, null, 1);
            for (DynamicObject task : tasks) {
                task.set("status", "50");
                task.set("modifytime", new Date());
            }
            DataStore.save("hsas_taxcalapitask", tasks);
        }
        return answer;
    }
}
