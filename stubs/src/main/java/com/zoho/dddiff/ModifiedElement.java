// Stand-in for the data-dictionary diff tool: an element changed between the two dictionaries.
package com.zoho.dddiff;

import org.w3c.dom.Element;

public class ModifiedElement {

    private final String tableName;
    private final String type;
    private final Element oldElement;
    private final Element newElement;

    public ModifiedElement(String tableName, String type, Element oldElement, Element newElement) {
        this.tableName = tableName;
        this.type = type;
        this.oldElement = oldElement;
        this.newElement = newElement;
    }

    public String getTableName() { return tableName; }
    public Object getType() { return type; }
    public Element getOldElement() { return oldElement; }
    public Element getNewElement() { return newElement; }
}
