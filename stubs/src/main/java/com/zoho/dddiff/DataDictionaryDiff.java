// Stand-in for the data-dictionary diff tool: the differences between an old and a new dictionary file.
package com.zoho.dddiff;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DataDictionaryDiff {

    private static final Map<String, String> TYPES = Map.of("column", "COLUMN", "primary-key", "PK", "unique-key", "UK",
            "foreign-key", "FK", "index", "IDX");

    private final List<Object> changes = new ArrayList<>();

    /** Elements are matched by table and by their name attribute; a matched pair whose attributes differ is modified. */
    public DataDictionaryDiff(File oldDD, File newDD) throws Exception {
        Map<String, Element> oldTables = tables(oldDD);
        Map<String, Element> newTables = tables(newDD);
        for (Map.Entry<String, Element> entry : newTables.entrySet()) {
            Element oldTable = oldTables.get(entry.getKey());
            if (oldTable == null) {
                changes.add(new AddedElement(entry.getKey(), "TABLE", entry.getValue()));
            } else if (!attributes(oldTable).equals(attributes(entry.getValue()))) {
                changes.add(new ModifiedElement(entry.getKey(), "TABLE", oldTable, entry.getValue()));
            }
            compareChildren(entry.getKey(), oldTable, entry.getValue());
        }
        for (Map.Entry<String, Element> entry : oldTables.entrySet()) {
            if (!newTables.containsKey(entry.getKey())) {
                changes.add(new DeletedElement(entry.getKey(), "TABLE", entry.getValue()));
                compareChildren(entry.getKey(), entry.getValue(), null);
            }
        }
    }

    private void compareChildren(String tableName, Element oldTable, Element newTable) {
        Map<String, Element> oldChildren = children(oldTable);
        Map<String, Element> newChildren = children(newTable);
        for (Map.Entry<String, Element> entry : newChildren.entrySet()) {
            Element oldChild = oldChildren.get(entry.getKey());
            String type = TYPES.get(entry.getValue().getTagName());
            if (oldChild == null) {
                changes.add(new AddedElement(tableName, type, entry.getValue()));
            } else if (!attributes(oldChild).equals(attributes(entry.getValue()))) {
                changes.add(new ModifiedElement(tableName, type, oldChild, entry.getValue()));
            }
        }
        for (Map.Entry<String, Element> entry : oldChildren.entrySet()) {
            if (!newChildren.containsKey(entry.getKey())) {
                changes.add(new DeletedElement(tableName, TYPES.get(entry.getValue().getTagName()), entry.getValue()));
            }
        }
    }

    private static Map<String, Element> tables(File dd) throws Exception {
        Map<String, Element> tables = new LinkedHashMap<>();
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dd).getElementsByTagName("table");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element table = (Element) nodes.item(i);
            tables.put(table.getAttribute("name"), table);
        }
        return tables;
    }

    /** Key: tag and name, so a column and a constraint of the same name stay apart. */
    private static Map<String, Element> children(Element table) {
        Map<String, Element> children = new LinkedHashMap<>();
        for (Node node = table == null ? null : table.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && TYPES.containsKey(((Element) node).getTagName())) {
                children.put(((Element) node).getTagName() + ":" + ((Element) node).getAttribute("name"), (Element) node);
            }
        }
        return children;
    }

    private static Map<String, String> attributes(Element element) {
        Map<String, String> attributes = new LinkedHashMap<>();
        NamedNodeMap nodes = element.getAttributes();
        for (int i = 0; i < nodes.getLength(); i++) {
            attributes.put(nodes.item(i).getNodeName(), nodes.item(i).getNodeValue());
        }
        return attributes;
    }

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
