// Stand-in for the persistence framework's configuration parser: <configuration name value/> entries of an XML file.
package com.adventnet.persistence;

import java.io.File;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ConfigurationParser {

    private final Properties values = new Properties();

    public ConfigurationParser(String path) throws Exception {
        NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path)).getElementsByTagName("configuration");
        for (int i = 0; i < list.getLength(); i++) {
            Element el = (Element) list.item(i);
            values.setProperty(el.getAttribute("name"), el.getAttribute("value"));
        }
    }

    public String getConfigurationValue(String name) {
        return values.getProperty(name);
    }
}
