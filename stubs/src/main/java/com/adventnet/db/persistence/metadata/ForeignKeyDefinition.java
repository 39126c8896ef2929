// Stand-in for the persistence framework's foreign key definition: small working replacement.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ForeignKeyDefinition {

    /** Delete rules by code: 0 none, 1 CASCADE, 2 SET NULL, 3 SET DEFAULT. */
    private static final String[] RULES = {"ON-DELETE-NO-ACTION", "ON-DELETE-CASCADE", "ON-DELETE-SET-NULL", "ON-DELETE-SET-DEFAULT"};

    private String name;
    private String masterTableName;
    private String slaveTableName;
    private int constraints;
    private List<ForeignKeyColumnDefinition> foreignKeyColumns = new ArrayList<>();

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getMasterTableName() { return masterTableName; }
    public void setMasterTableName(String masterTableName) { this.masterTableName = masterTableName; }
    public String getSlaveTableName() { return slaveTableName; }
    public void setSlaveTableName(String slaveTableName) { this.slaveTableName = slaveTableName; }
    public int getConstraints() { return constraints; }
    public void setConstraints(int constraints) { this.constraints = constraints; }
    public String getConstraintsAsString() { return RULES[constraints]; }
    public List<ForeignKeyColumnDefinition> getForeignKeyColumns() { return foreignKeyColumns; }
    public void addForeignKeyColumns(ForeignKeyColumnDefinition column) { foreignKeyColumns.add(column); }

    public List<String> getFkColumns() {
        List<String> columns = new ArrayList<>();
        for (ForeignKeyColumnDefinition column : foreignKeyColumns) {
            columns.add(column.getLocalColumnDefinition().getColumnName());
        }
        return columns;
    }

    public List<String> getFkRefColumns() {
        List<String> columns = new ArrayList<>();
        for (ForeignKeyColumnDefinition column : foreignKeyColumns) {
            columns.add(column.getReferencedColumnDefinition().getColumnName());
        }
        return columns;
    }

    public List<String> childColumnNames() { return getFkColumns(); }

    public List<String> parentColumnNames() { return getFkRefColumns(); }

    ForeignKeyDefinition copy() {
        ForeignKeyDefinition fk = new ForeignKeyDefinition();
        fk.name = name;
        fk.masterTableName = masterTableName;
        fk.slaveTableName = slaveTableName;
        fk.constraints = constraints;
        fk.foreignKeyColumns = new ArrayList<>(foreignKeyColumns);
        return fk;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ForeignKeyDefinition)) {
            return false;
        }
        ForeignKeyDefinition other = (ForeignKeyDefinition) obj;
        return name != null && name.equalsIgnoreCase(other.name) && constraints == other.constraints
                && masterTableName != null && masterTableName.equalsIgnoreCase(other.masterTableName)
                && Metadata.sameNames(getFkColumns(), other.getFkColumns()) && Metadata.sameNames(getFkRefColumns(), other.getFkRefColumns());
    }

    @Override
    public int hashCode() {
        return Objects.hash(name == null ? null : name.toLowerCase());
    }

    @Override
    public String toString() {
        return "<foreign-key name=\"" + name + "\" reference-table=\"" + masterTableName + "\" columns=\"" + String.join(",", getFkColumns())
                + "\" reference-columns=\"" + String.join(",", getFkRefColumns()) + "\" on-delete=\"" + getConstraintsAsString() + "\"/>";
    }
}
