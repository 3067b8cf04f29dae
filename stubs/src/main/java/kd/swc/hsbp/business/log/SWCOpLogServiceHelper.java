/*
 * Stand-in for the payroll base module's operation log: one "hsbp_oplog" row per entry, with the
 * template text filled with the arguments.
 */
package kd.swc.hsbp.business.log;

import java.text.MessageFormat;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class SWCOpLogServiceHelper {
    private SWCOpLogServiceHelper() {
    }

    public static void addOpLog(String appId, String entity, String opKey, String opName, MultiLangEnumBridge template,
        String[] args) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbp_oplog");
        DynamicObject log = helper.generateEmptyDynamicObject();
        log.set("appid", appId);
        log.set("bizobj", entity);
        log.set("opkey", opKey);
        log.set("opname", opName);
        log.set("message", MessageFormat.format(template.getDescription(), (Object[]) args));
        log.set("operator", RequestContext.get().getCurrUserId());
        log.set("optime", new Date());
        helper.saveOne(log);
    }
}
