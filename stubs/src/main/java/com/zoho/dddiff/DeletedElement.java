// Stand-in for the data-dictionary diff tool: an element deleted from the old dictionary.
package com.zoho.dddiff;

import org.w3c.dom.Element;

public class DeletedElement {

    private final String tableName;
    private final String type;
    private final Element element;

    public DeletedElement(String tableName, String type, Element element) {
        this.tableName = tableName;
        this.type = type;
        this.element = element;
    }

    public String getTableName() { return tableName; }
    public Object getType() { return type; }
    public Element getElement() { return element; }
}
