// Stand-in for the persistence framework's primary key definition: small working replacement.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PrimaryKeyDefinition {

    private String name;
    private String tableName;
    private List<String> columnList = new ArrayList<>();

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getTableName() { return tableName; }
    public void setTableName(String tableName) { this.tableName = tableName; }
    public List<String> getColumnList() { return columnList; }
    public void addColumnName(String columnName) { columnList.add(columnName); }

    PrimaryKeyDefinition copy() {
        PrimaryKeyDefinition pk = new PrimaryKeyDefinition();
        pk.name = name;
        pk.tableName = tableName;
        pk.columnList = new ArrayList<>(columnList);
        return pk;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PrimaryKeyDefinition)) {
            return false;
        }
        PrimaryKeyDefinition other = (PrimaryKeyDefinition) obj;
        return name != null && name.equalsIgnoreCase(other.name) && Metadata.sameNames(columnList, other.columnList);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name == null ? null : name.toLowerCase());
    }

    @Override
    public String toString() {
        return "<primary-key name=\"" + name + "\" columns=\"" + String.join(",", columnList) + "\"/>";
    }
}
