/*
 * Tests the in-memory DataStore query rules that the jobs rely on. Before each test the store is
 * cleared and refilled with three rows of table "t". The ids helper runs a find sorted by id and
 * keeps only the ids, so each assertion reads as the set of matching rows in id order. The
 * flat-row test and the save-merge test work on the same three rows.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/** The store's query rules that the jobs rest on: operators, paths, flat rows and order. */
class DataStoreTest {
    @BeforeEach
    void world() {
        // Clearing first keeps rows saved by an earlier test out of this one's results.
        DataStore.clear();
        // Row 3 has neither a salary file nor entry rows, so it is the row that null checks and
        // "not in" on the reference select.
        String rows = "[{'id':1,'name':'b','status':'C','startdate':'2024-01-01','salaryfile':{'id':7,'number':'F7'},"
            + "'entryentity':[{'id':11,'amount':10},{'id':12,'amount':20}]},"
            + "{'id':2,'name':'a','status':'A','startdate':'2024-03-01','salaryfile':{'id':8,'number':'F8'},"
            + "'entryentity':[{'id':21,'amount':30}]},"
            + "{'id':3,'name':'c','status':'C','startdate':'2024-02-01'}]";
        // Each parsed JSON map goes through fromJson so the stored rows are DynamicObjects of
        // table "t".
        DataStore.save("t", JSON.parseArray(rows).stream()
            .map(r -> DataStore.fromJson("t", ((com.alibaba.fastjson.JSONObject) r).getInnerMap()))
            .collect(Collectors.toList()));
    }

    /**
     * The tests rely on a limit of 0 returning every match, since several assertions expect two or
     * three ids back.
     */
    private static List<Long> ids(QFilter... filters) {
        return DataStore.find("t", filters, "id", 0).stream().map(o -> o.getLong("id")).collect(Collectors.toList());
    }

    @Test
    void operatorsMatchLikeTheDatabase() {
        assertEquals(List.of(1L, 3L), ids(new QFilter("status", "=", "C")));
        assertEquals(List.of(2L), ids(new QFilter("status", "!=", "C")));
        assertEquals(List.of(1L, 2L), ids(new QFilter("salaryfile.id", "in", List.of(7L, 8L))));
        // A row with no salary file counts as not being in the list, so only row 3 matches.
        assertEquals(List.of(3L), ids(new QFilter("salaryfile", "not in", new Long[] {7L, 8L})));
        assertEquals(List.of(2L, 3L), ids(new QFilter("startdate", ">", Values.toDate("2024-01-15"))));
        assertEquals(List.of(1L), ids(new QFilter("startdate", "<=", Values.toDate("2024-01-01"))));
        assertEquals(List.of(2L), ids(new QFilter("salaryfile.number", "like", "%8")));
        // The isNotNull filter drops row 3, which has no salary file number, so only row 1
        // remains.
        assertEquals(List.of(1L), ids(new QFilter("salaryfile.number", "not like", "%8"), QFilter.isNotNull("salaryfile")));
        assertEquals(List.of(3L), ids(QFilter.isNull("salaryfile.id")));
        assertEquals(List.of(), ids(QFilter.of("1 = 2")));
        QFilter either = new QFilter("name", "=", "a");
        either.or("name", "=", "c");
        assertEquals(List.of(2L, 3L), ids(either));
        // A filter on an entry path matches the whole row when any one entry row matches. Row 1
        // matches through its 20, and row 2 through its 30.
        assertEquals(List.of(1L, 2L), ids(new QFilter("entryentity.amount", ">=", 20)));
    }

    @Test
    void flatRowsHaveOneRowPerEntryRowKeyedBySelectPath() {
        // The entry filter drops the amount 30 and row 3 has no entries, so two flat rows are
        // left, both from row 1. Sorting descending puts 20 before 10.
        List<DynamicObject> rows = DataStore.flatRows("t", "id, salaryfile, entryentity.amount",
            new QFilter[] {new QFilter("entryentity.amount", "<", 30)}, "entryentity.amount desc", 0);
        assertEquals(2, rows.size());
        assertEquals(20L, rows.get(0).getLong("entryentity.amount"));
        // In a flat row the selected reference path holds the referenced id, 7, not the nested
        // object.
        assertEquals(7L, rows.get(1).get("salaryfile"));
    }

    @Test
    void gettersResolveDottedPathsAndSavesMerge() {
        DynamicObject one = DataStore.find("t", new QFilter[] {new QFilter("id", "=", 1L)}, null, 0).get(0);
        assertEquals("F7", one.getString("salaryfile.number"));
        // A dotted path through the entry list reads the first entry row, so the result is 10.
        assertEquals(10L, one.getLong("entryentity.amount"));
        // The update carries only id and status. The assertions below show that saving it keeps
        // the stored name "b", so a save merges into the existing row by id.
        DynamicObject update = new DynamicObject(one.getDynamicObjectType());
        update.set("id", 1L);
        update.set("status", "X");
        DataStore.save("t", List.of(update));
        // Name descending orders the rows c, b, a, which is ids 3, 1, 2.
        assertEquals(List.of(3L, 1L, 2L), DataStore.find("t", null, "name desc", 0).stream()
            .map(o -> o.getLong("id")).collect(Collectors.toList()));
        assertEquals("b", DataStore.find("t", new QFilter[] {new QFilter("status", "=", "X")}, null, 0).get(0).getString("name"));
    }
}
