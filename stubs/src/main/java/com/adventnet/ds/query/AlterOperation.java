// Stand-in for the persistence framework's alter operation: one change of an ALTER TABLE query.
package com.adventnet.ds.query;

public class AlterOperation {

    public static final int ADD_COLUMN = 1;
    public static final int MODIFY_COLUMN = 2;
    public static final int REMOVE_COLUMN = 3;
    public static final int ADD_UNIQUE_KEY = 4;
    public static final int MODIFY_UNIQUE_KEY = 5;
    public static final int REMOVE_UNIQUE_KEY = 6;
    public static final int ADD_FOREIGN_KEY = 7;
    public static final int MODIFY_FOREIGN_KEY = 8;
    public static final int ADD_PRIMARY_KEY = 9;
    public static final int MODIFY_PRIMARY_KEY = 10;
    public static final int REMOVE_PRIMARY_KEY = 11;
    public static final int REMOVE_FOREIGN_KEY = 12;
    public static final int ADD_INDEX = 13;
    public static final int MODIFY_INDEX = 14;
    public static final int DROP_INDEX = 15;

    private final int operationType;
    private final String name;
    private final Object definition;
    private String defaultValueConstraintName;

    AlterOperation(int operationType, String name, Object definition) {
        this.operationType = operationType;
        this.name = name;
        this.definition = definition;
    }

    public int getOperationType() { return operationType; }

    /** The column, key or index name the operation is about. */
    public String getName() { return name; }

    /** The ColumnDefinition, key definition or IndexDefinition it adds or modifies, or null. */
    public Object getDefinition() { return definition; }

    public String getDefaultValueConstraintName() { return defaultValueConstraintName; }
    public void setDefaultValueConstraintName(String name) { this.defaultValueConstraintName = name; }

    @Override
    public String toString() {
        return "AlterOperation[" + operationType + ", " + name + ", " + definition + "]";
    }
}
