// Stand-in for the persistence framework's data object: rows grouped by table, in insertion order.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataObject {

    private final List<Row> rows = new ArrayList<>();

    public void addRow(Row row) { rows.add(row); }
    public List<Row> getAllRows() { return rows; }
    public boolean isEmpty() { return rows.isEmpty(); }

    public Row getRow(String tableName) {
        Iterator<Row> it = getRows(tableName);
        return it.hasNext() ? it.next() : null;
    }

    public Iterator<Row> getRows(String tableName) {
        List<Row> list = new ArrayList<>();
        for (Row row : rows) {
            if (row.getTableName().equalsIgnoreCase(tableName)) {
                list.add(row);
            }
        }
        return list.iterator();
    }

    @Override
    public String toString() {
        return "DataObject" + rows;
    }
}
