/*
 * Groups the cells of a data-grade grid into rows. The cells come ordered by row number and
 * sequence, each a map {rownum, fieldid, value}; every run of consecutive cells with the same row
 * number becomes one row, in the original order.
 */
package kd.swc.hscs.business.cal.datagrade.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class DataGradeGroupUtil {

    private DataGradeGroupUtil() {
    }

    public static List<List<Map<String, Object>>> groupCollection(List<Map<String, Object>> cells) {
        List<List<Map<String, Object>>> rows = new ArrayList<>(10);
        if (cells == null || cells.isEmpty()) {
            return rows;
        }
        List<Map<String, Object>> row = null;
        Object preRowNum = null;
        for (Map<String, Object> cell : cells) {
            Object rowNum = cell.get("rownum");
            if (row == null || !Objects.equals(preRowNum, rowNum)) {
                row = new ArrayList<>(10);
                rows.add(row);
                preRowNum = rowNum;
            }
            row.add(cell);
        }
        return rows;
    }
}
