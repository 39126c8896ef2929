// Stand-in for the persistence framework's index column definition: small working replacement.
package com.adventnet.db.persistence.metadata;

public class IndexColumnDefinition {

    private final String columnName;

    IndexColumnDefinition(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnName() { return columnName; }

    @Override
    public String toString() {
        return columnName;
    }
}
