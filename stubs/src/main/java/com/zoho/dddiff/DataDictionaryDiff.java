// Stand-in for the data-dictionary diff tool: the differences between an old and a new dictionary file.
package com.zoho.dddiff;

import java.util.ArrayList;
import java.util.List;

public class DataDictionaryDiff {

    private final List<Object> changes = new ArrayList<>();

    public List<Object> getAllChanges() { return changes; }

    public List<AddedElement> getNewTables() { return added("TABLE"); }
    public List<AddedElement> getNewColumns() { return added("COLUMN"); }
    public List<AddedElement> getNewForeignKeys() { return added("FK"); }
    public List<AddedElement> getNewIndexes() { return added("IDX"); }
    public List<AddedElement> getNewUniqueKeys() { return added("UK"); }

    public List<ModifiedElement> getModifiedForeignKeys() {
        List<ModifiedElement> list = new ArrayList<>();
        for (Object change : changes) {
            if (change instanceof ModifiedElement && "FK".equals(((ModifiedElement) change).getType())) {
                list.add((ModifiedElement) change);
            }
        }
        return list;
    }

    private List<AddedElement> added(String type) {
        List<AddedElement> list = new ArrayList<>();
        for (Object change : changes) {
            if (change instanceof AddedElement && type.equals(((AddedElement) change).getType())) {
                list.add((AddedElement) change);
            }
        }
        return list;
    }
}
