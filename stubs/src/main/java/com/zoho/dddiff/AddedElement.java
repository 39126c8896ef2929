// Stand-in for the data-dictionary diff tool: an element added in the new dictionary.
package com.zoho.dddiff;

import org.w3c.dom.Element;

public class AddedElement {

    private final String tableName;
    private final String type;
    private final Element element;

    public AddedElement(String tableName, String type, Element element) {
        this.tableName = tableName;
        this.type = type;
        this.element = element;
    }

    public String getTableName() { return tableName; }
    public Object getType() { return type; }
    public Element getElement() { return element; }
}
