/*
 * Stand-in for the platform's data set: rows that are iterated once and closed.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final Iterator<Row> rows;

    public DataSet(List<Map<String, Object>> maps) {
        List<Row> list = new ArrayList<>();
        maps.forEach(m -> list.add(new Row(m)));
        this.rows = list.iterator();
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        return rows.next();
    }

    @Override
    public void close() {
        // nothing to release in memory
    }
}
