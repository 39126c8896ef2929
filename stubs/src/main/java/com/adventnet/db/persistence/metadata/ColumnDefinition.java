// Stand-in for the persistence framework's column definition: small working replacement.
package com.adventnet.db.persistence.metadata;

import java.util.Objects;

public class ColumnDefinition implements Cloneable {

    private String columnName;
    private String dataType;
    private int maxLength = -1;
    private boolean nullable = true;
    private boolean unique;
    private Object defaultValue;

    public String getColumnName() { return columnName; }
    public void setColumnName(String columnName) { this.columnName = columnName; }
    public String getDataType() { return dataType; }
    public void setDataType(String dataType) { this.dataType = dataType; }
    public int getMaxLength() { return maxLength; }
    public void setMaxLength(int maxLength) { this.maxLength = maxLength; }
    public boolean isNullable() { return nullable; }
    public void setNullable(boolean nullable) { this.nullable = nullable; }
    public boolean isUnique() { return unique; }
    public void setUnique(boolean unique) { this.unique = unique; }
    public Object getDefaultValue() { return defaultValue; }
    public void setDefaultValue(Object defaultValue) { this.defaultValue = defaultValue; }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ColumnDefinition)) {
            return false;
        }
        ColumnDefinition other = (ColumnDefinition) obj;
        return columnName != null && columnName.equalsIgnoreCase(other.columnName) && Objects.equals(dataType, other.dataType)
                && maxLength == other.maxLength && nullable == other.nullable;
    }

    @Override
    public int hashCode() {
        return Objects.hash(columnName == null ? null : columnName.toLowerCase(), dataType, maxLength, nullable);
    }

    @Override
    public ColumnDefinition clone() {
        try {
            return (ColumnDefinition) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return "<column name=\"" + columnName + "\" data-type=\"" + dataType + "\" max-size=\"" + maxLength + "\" nullable=\"" + nullable
                + "\" unique=\"" + unique + "\" default=\"" + defaultValue + "\"/>";
    }
}
