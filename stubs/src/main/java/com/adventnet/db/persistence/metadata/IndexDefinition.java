// Stand-in for the persistence framework's index definition: small working replacement.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class IndexDefinition {

    private String name;
    private List<IndexColumnDefinition> columnDefinitions = new ArrayList<>();

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public void addColumn(String column) { columnDefinitions.add(new IndexColumnDefinition(column)); }
    public List<IndexColumnDefinition> getColumnDefnitions() { return columnDefinitions; }

    public List<String> getColumns() {
        List<String> columns = new ArrayList<>();
        for (IndexColumnDefinition column : columnDefinitions) {
            columns.add(column.getColumnName());
        }
        return columns;
    }

    IndexDefinition copy() {
        IndexDefinition index = new IndexDefinition();
        index.name = name;
        index.columnDefinitions = new ArrayList<>(columnDefinitions);
        return index;
    }

    @Override
    public String toString() {
        return "<index name=\"" + name + "\" columns=\"" + String.join(",", getColumns()) + "\"/>";
    }
}
