// Stand-in for the persistence framework's unique key definition: small working replacement.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class UniqueKeyDefinition {

    private String name;
    private List<String> columns = new ArrayList<>();

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public List<String> getColumns() { return columns; }
    public void addColumn(String column) { columns.add(column); }

    UniqueKeyDefinition copy() {
        UniqueKeyDefinition uk = new UniqueKeyDefinition();
        uk.name = name;
        uk.columns = new ArrayList<>(columns);
        return uk;
    }

    @Override
    public String toString() {
        return "<unique-key name=\"" + name + "\" columns=\"" + String.join(",", columns) + "\"/>";
    }
}
