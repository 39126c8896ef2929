// Stand-in for the persistence framework's foreign key column pair: small working replacement.
package com.adventnet.db.persistence.metadata;

public class ForeignKeyColumnDefinition {

    private ColumnDefinition localColumnDefinition;
    private ColumnDefinition referencedColumnDefinition;

    public ColumnDefinition getLocalColumnDefinition() { return localColumnDefinition; }
    public void setLocalColumnDefinition(ColumnDefinition column) { this.localColumnDefinition = column; }
    public ColumnDefinition getReferencedColumnDefinition() { return referencedColumnDefinition; }
    public void setReferencedColumnDefinition(ColumnDefinition column) { this.referencedColumnDefinition = column; }
}
