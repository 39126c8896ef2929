// Stand-in for the persistence framework's data-dictionary parser: reads the plain attribute format of stubs/README.md.
package com.adventnet.db.persistence.metadata.parser;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DataDictionaryParser {

    private static final List<String> DELETE_RULES = Arrays.asList("", "CASCADE", "SET-NULL", "SET-DEFAULT");

    public static DataDictionary getDataDictionary(URL url) throws Exception {
        Element root;
        try (InputStream in = url.openStream()) {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        DataDictionary dataDictionary = new DataDictionary(root.getAttribute("name"));
        NodeList tables = root.getElementsByTagName("table");
        for (int i = 0; i < tables.getLength(); i++) {
            dataDictionary.addTableDefinition(getTableDefinition((Element) tables.item(i), dataDictionary.getName()));
        }
        return dataDictionary;
    }

    private static TableDefinition getTableDefinition(Element tableEl, String moduleName) {
        TableDefinition td = new TableDefinition();
        td.setTableName(tableEl.getAttribute("name"));
        td.setModuleName(moduleName);
        td.setTemplate(Boolean.parseBoolean(tableEl.getAttribute("template")));
        td.setCreatable(!"false".equals(tableEl.getAttribute("createtable")));
        for (Element el : children(tableEl, "column")) {
            ColumnDefinition cd = new ColumnDefinition();
            cd.setColumnName(el.getAttribute("name"));
            cd.setDataType(el.getAttribute("data-type").toUpperCase());
            if (el.hasAttribute("max-size")) {
                cd.setMaxLength(Integer.parseInt(el.getAttribute("max-size")));
            }
            cd.setNullable(!"false".equals(el.getAttribute("nullable")));
            cd.setUnique(Boolean.parseBoolean(el.getAttribute("unique")));
            if (el.hasAttribute("default")) {
                cd.setDefaultValue(el.getAttribute("default"));
            }
            td.addColumnDefinition(cd);
        }
        for (Element el : children(tableEl, "primary-key")) {
            PrimaryKeyDefinition pk = new PrimaryKeyDefinition();
            pk.setName(el.getAttribute("name"));
            for (String column : el.getAttribute("columns").split(",")) {
                pk.addColumnName(column.trim());
            }
            td.setPrimaryKey(pk);
        }
        for (Element el : children(tableEl, "foreign-key")) {
            ForeignKeyDefinition fk = new ForeignKeyDefinition();
            fk.setName(el.getAttribute("name"));
            fk.setSlaveTableName(td.getTableName());
            fk.setMasterTableName(el.getAttribute("reference-table"));
            fk.setConstraints(Math.max(0, DELETE_RULES.indexOf(el.getAttribute("on-delete").toUpperCase().replace(' ', '-'))));
            String[] columns = el.getAttribute("columns").split(",");
            String[] refColumns = el.getAttribute("reference-columns").split(",");
            for (int i = 0; i < columns.length; i++) {
                ColumnDefinition local = td.getColumnDefinitionByName(columns[i].trim());
                ColumnDefinition referenced = new ColumnDefinition();
                referenced.setColumnName(refColumns[i].trim());
                ForeignKeyColumnDefinition fkColumn = new ForeignKeyColumnDefinition();
                fkColumn.setLocalColumnDefinition(local);
                fkColumn.setReferencedColumnDefinition(referenced);
                fk.addForeignKeyColumns(fkColumn);
            }
            td.addForeignKey(fk);
        }
        for (Element el : children(tableEl, "unique-key")) {
            UniqueKeyDefinition uk = new UniqueKeyDefinition();
            uk.setName(el.getAttribute("name"));
            for (String column : el.getAttribute("columns").split(",")) {
                uk.addColumn(column.trim());
            }
            td.addUniqueKey(uk);
        }
        for (Element el : children(tableEl, "index")) {
            IndexDefinition index = new IndexDefinition();
            index.setName(el.getAttribute("name"));
            for (String column : el.getAttribute("columns").split(",")) {
                index.addColumn(column.trim());
            }
            td.addIndex(index);
        }
        return td;
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> list = new java.util.ArrayList<>();
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add((Element) nodes.item(i));
        }
        return list;
    }
}
