/*
 * Stand-in for the payroll base module's snapshot registry: records which snapshot details a
 * business object used, as rows of "hsbp_snapuse" (sndetentity, snapid, sndetid).
 */
package kd.swc.hsbp.business.snapshot;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class SWCSnapshotHelper {
    private static final Log LOGGER = LogFactory.getLog(SWCSnapshotHelper.class);

    private static final SWCSnapshotHelper INSTANCE = new SWCSnapshotHelper();

    private SWCSnapshotHelper() {
    }

    public static SWCSnapshotHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Registers the use of the snapshot details, detail entity to snapshot id to detail ids.
     * Returns "success" and, when the registration failed, "errorMsg".
     */
    public Map<String, Object> useSnap(Map<String, Map<Long, List<Long>>> snapData) {
        Map<String, Object> result = new HashMap<>(2);
        try {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbp_snapuse");
            List<DynamicObject> rows = new ArrayList<>();
            Date now = new Date();
            snapData.forEach((entity, snaps) -> snaps.forEach((snapId, detailIds) -> detailIds.forEach(detailId -> {
                DynamicObject row = helper.generateEmptyDynamicObject();
                row.set("sndetentity", entity);
                row.set("snapid", snapId);
                row.set("sndetid", detailId);
                row.set("usetime", now);
                rows.add(row);
            })));
            helper.save(rows.toArray(new DynamicObject[0]));
            result.put("success", Boolean.TRUE);
        } catch (RuntimeException e) {
            LOGGER.error("useSnap error", e);
            result.put("success", Boolean.FALSE);
            result.put("errorMsg", e.getMessage());
        }
        return result;
    }
}
