/*
 * Stand-in for the payroll base module's item data utilities: the scale of a data-precision base
 * data row (entity "hsbs_dataprecision", field "scale") and the rounding mode of a rounding base
 * data row (entity "hsbs_dataround", field "roundingmode" holding a java.math.RoundingMode name
 * such as "HALF_UP"), both read from the stand-in store.
 */
package kd.swc.hsbp.business.item.utils;

import java.math.RoundingMode;
import java.util.List;
import java.util.Locale;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class ItemDataUtils {
    private ItemDataUtils() {
    }

    /** Null when no precision row with that id holds a scale. */
    public static Integer getScal(long dataPrecisionId) {
        DynamicObject row = row("hsbs_dataprecision", dataPrecisionId);
        return row == null || row.get("scale") == null ? null : row.getInt("scale");
    }

    /** HALF_UP when no rounding row with that id names a mode. */
    public static RoundingMode getRoundingMode(long dataRoundId) {
        DynamicObject row = row("hsbs_dataround", dataRoundId);
        String mode = row == null ? "" : row.getString("roundingmode").trim();
        return mode.isEmpty() ? RoundingMode.HALF_UP : RoundingMode.valueOf(mode.toUpperCase(Locale.ROOT));
    }

    private static DynamicObject row(String entity, long id) {
        List<DynamicObject> rows = DataStore.find(entity, new QFilter[] {new QFilter("id", "=", id)}, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
