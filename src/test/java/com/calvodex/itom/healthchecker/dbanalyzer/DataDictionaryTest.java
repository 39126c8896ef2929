/*
 * Checks how table definitions are built without a live database. DBSchemaReader turns SQL schema
 * files into definitions and column-type maps. DatabaseAnalyzer.prepareTableDefinitions picks
 * data-dictionary tables from the metadata registry by template, _pidx and skip rules, and widens
 * a scan list through foreign keys. Before each test the Inventory sample dictionary is parsed
 * into the registry; after each, the registry is cleared and the throwaway DBATest module folder
 * is removed. With no connection, prepareTableDefinitions must throw at its dynamic-table step,
 * and the tests then inspect what DBAParams gathered before it.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.calvodex.itom.healthchecker.dbanalyzer.DBAConstants.DBAType;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The data-dictionary side without a database: DBSchemaReader, the DD tables DatabaseAnalyzer takes
 * and the complete DD tables to scan. Without a connection prepareTableDefinitions stops at its
 * MetaTable query, after the data-dictionary tables are taken.
 */
class DataDictionaryTest {

    /**
     * Folder of a throwaway module that the skip-rule test writes; clean deletes it after every
     * test.
     */
    private static final File TEST_MODULE = new File(DBAConstants.SERVER_HOME + File.separator + "conf" + File.separator + "DBATest");

    @BeforeEach
    void loadInventory() throws Exception {
        // What PersistenceInitializer.loadModule("Inventory") leaves in the registry.
        File inventory = new File(DBAConstants.SERVER_HOME + File.separator + "conf" + File.separator + "Inventory" + File.separator + "data-dictionary.xml");
        // Every definition parsed from the Inventory file is registered under that module name,
        // which is the module the Device definition reports later.
        for (TableDefinition td : DataDictionaryParser.getDataDictionary(inventory.toURI().toURL()).getTableDefinitions()) {
            MetaDataUtil.addTableDefinition("Inventory", td);
        }
    }

    @AfterEach
    void clean() throws Exception {
        // Clearing the registry keeps the DBATest definition registered by one test out of the
        // next.
        MetaDataUtil.clear();
        FileUtils.deleteDirectory(TEST_MODULE);
    }

    /**
     * Builds PostgreSQL-flagged params with a STANDALONE config and an empty task map. The flag is
     * set directly because nothing here queries a database.
     */
    private static DBAParams newParams() throws Exception {
        DBAParams dbaParams = new DBAParams();
        dbaParams.isPgSQLDB = true;
        dbaParams.analyzerConfig = new AnalyzerConfig.Builder(DBAType.STANDALONE, Logger.getLogger("dbanalyzer"), true).setDBATasks(new HashMap<>()).build();
        return dbaParams;
    }

    private static Set<String> set(String... names) {
        return new HashSet<>(Arrays.asList(names));
    }

    private static void prepareWithoutDB(DBAParams dbaParams) {
        // Passes only when the call throws with exactly this message, meaning it got past the
        // data-dictionary step and stopped at the dynamic tables list.
        Exception ex = assertThrows(Exception.class, () -> new DatabaseAnalyzer(dbaParams).prepareTableDefinitions());
        assertEquals("Exception occurred while loading dynamic tables list ", ex.getMessage());
    }

    @Test
    void schemaReaderReadsEachStatementForm(@TempDir Path dir) throws Exception {
        Path conf = dir.resolve("DatabaseSchema.conf");
        // The file covers a comment, a non-table statement, IF NOT EXISTS, a multi-line table, a
        // default holding a comma, DECIMAL precision, named PK/FK/UK constraints and a separate
        // index.
        Files.write(conf, Arrays.asList(
                "-- tables outside the data dictionaries",
                "CREATE EXTENSION IF NOT EXISTS citext;",
                "CREATE TABLE IF NOT EXISTS Parent (ID SERIAL, CODE CITEXT PRIMARY KEY);",
                "CREATE TABLE Child (",
                "  ID BIGSERIAL NOT NULL,",
                "  PARENT_ID INT,",
                "  NAME VARCHAR(50) NOT NULL DEFAULT 'a, b',",
                "  NOTES TEXT,",
                "  AMOUNT DECIMAL(10,2) DEFAULT 0,",
                "  CONSTRAINT Child_PK PRIMARY KEY (ID),",
                "  CONSTRAINT Child_FK1 FOREIGN KEY (PARENT_ID) REFERENCES Parent (ID) ON DELETE CASCADE,",
                "  CONSTRAINT Child_UK1 UNIQUE (PARENT_ID, NAME)",
                ");",
                "CREATE INDEX Child_IDX1 ON Child (NAME, AMOUNT);"));
        DBAParams dbaParams = new DBAParams();
        DBSchemaReader reader = new DBSchemaReader(dbaParams);
        // The module name passed here is stamped as the module attribute of every table read from
        // the file.
        reader.getTableDetailsFromDatabaseSchema("OpManager", conf.toString());

        // Traced mappings: BIGSERIAL becomes BIGINT, INT becomes INTEGER, VARCHAR(50) becomes CHAR
        // of size 50, TEXT becomes CHAR of size 2147483647, and DECIMAL(10,2) becomes DECIMAL with
        // size -1. The quoted default 'a, b' survives its comma. Lookups by "child" here and
        // "Parent" below both succeed.
        assertEquals("<table name=\"Child\" module=\"OpManager\" id=\"null\">"
                + "<column name=\"ID\" data-type=\"BIGINT\" max-size=\"-1\" nullable=\"false\" unique=\"false\" default=\"null\"/>"
                + "<column name=\"PARENT_ID\" data-type=\"INTEGER\" max-size=\"-1\" nullable=\"true\" unique=\"false\" default=\"null\"/>"
                + "<column name=\"NAME\" data-type=\"CHAR\" max-size=\"50\" nullable=\"false\" unique=\"false\" default=\"a, b\"/>"
                + "<column name=\"NOTES\" data-type=\"CHAR\" max-size=\"2147483647\" nullable=\"true\" unique=\"false\" default=\"null\"/>"
                + "<column name=\"AMOUNT\" data-type=\"DECIMAL\" max-size=\"-1\" nullable=\"true\" unique=\"false\" default=\"0\"/>"
                + "<primary-key name=\"Child_PK\" columns=\"ID\"/>"
                + "<foreign-key name=\"Child_FK1\" reference-table=\"Parent\" columns=\"PARENT_ID\" reference-columns=\"ID\" on-delete=\"ON-DELETE-CASCADE\"/>"
                + "<unique-key name=\"Child_UK1\" columns=\"PARENT_ID,NAME\"/>"
                + "<index name=\"Child_IDX1\" columns=\"NAME,AMOUNT\"/></table>",
                dbaParams.tableDefinitionFromDBSchemaConf.get("child").toString());
        // SERIAL and PK columns are NOT NULL in PostgreSQL without saying so; an unnamed PK gets PostgreSQL's name.
        TableDefinition parent = dbaParams.tableDefinitionFromDBSchemaConf.get("Parent");
        assertFalse(parent.getColumnDefinitionByName("ID").isNullable() || parent.getColumnDefinitionByName("CODE").isNullable());
        assertEquals("<primary-key name=\"parent_pkey\" columns=\"CODE\"/>", parent.getPrimaryKey().toString());
        // Column types keep the SQL names as written, in column order, separately for each table.
        assertEquals("{ID=SERIAL, CODE=CITEXT}", dbaParams.dbSchemaTablevsColumnType.get("Parent").toString());
        assertEquals("{ID=BIGSERIAL, PARENT_ID=INT, NAME=VARCHAR, NOTES=TEXT, AMOUNT=DECIMAL}", dbaParams.dbSchemaTablevsColumnType.get("Child").toString());
        // Only TEXT columns are listed; a table with none gives null rather than an empty list.
        assertEquals(Arrays.asList("NOTES"), reader.getTextColumns("Child"));
        assertNull(reader.getTextColumns("Parent"));

        // Child becomes a schema table also found in the data dictionary, matched despite the
        // different case, and is returned lower-cased; Parent is not in the map and is left out.
        dbaParams.tableDefinitionFromDD.put("CHILD", new TableDefinition());
        assertEquals(Arrays.asList("child"), reader.getSchemaDDTables(conf.toString()));
        // A missing file (e.g. the FirewallAnalyzer schema) gives an empty list the caller may extend.
        List<String> missing = reader.getSchemaTables(dir.resolve("FirewallAnalyzer.conf").toString());
        assertTrue(missing.isEmpty());
        // Adding to the list shows it is mutable.
        missing.add("parent");
    }

    @Test
    void analyzerTakesDDTablesByTemplatePidxAndSkipRules() throws Exception {
        TEST_MODULE.mkdirs();
        // Three tables: AuditTrail, which is skipped only as a schema table; LicenseUsage, which
        // is skipped both ways; and a template named _PIDX.
        Files.write(new File(TEST_MODULE, "data-dictionary.xml").toPath(), Arrays.asList("<data-dictionary name=\"DBATest\">",
                "<table name=\"AuditTrail\"><column name=\"ID\" data-type=\"INTEGER\"/></table>",
                "<table name=\"LicenseUsage\"><column name=\"FEATURE\" data-type=\"CHAR\"/></table>",
                "<table name=\"Stats_PIDX\" template=\"true\"><column name=\"ID\" data-type=\"BIGINT\"/></table>",
                "</data-dictionary>"));
        // Registers the DBATest module with one empty definition; the assertions below then find
        // AuditTrail from that module's file among the tables taken.
        MetaDataUtil.addTableDefinition("DBATest", new TableDefinition());
        DBAParams dbaParams = newParams();
        // As DBAStarter.initialize sets them: skip lists lower-cased.
        dbaParams.analyzerConfig.setDDTablesToSkip(set("centraldetails", "licenseusage"));
        dbaParams.analyzerConfig.setSchemaTablesToSkip(set("audittrail", "licenseusage"));

        prepareWithoutDB(dbaParams);

        Set<String> taken = dbaParams.tableDefinitionFromDD.keySet();
        // Framework and module tables; a schema table goes only when both the schema and the DD lists leave it out.
        assertTrue(taken.containsAll(set("UpgradeBackupDetails", "TableDetails", "Vendor", "Device", "DeviceStats", "MetaTable", "AuditTrail")), taken.toString());
        // CentralDetails goes on the DD skip list alone, and that is enough to leave it out.
        assertFalse(taken.contains("CentralDetails") || taken.contains("LicenseUsage") || taken.contains("Stats_PIDX"), taken.toString());
        // _pidx tables stay out of the map but are still recorded as templates.
        assertEquals(set("DeviceStats", "Stats_PIDX"), dbaParams.templateTablesSet);
        // With no DD scan list set, no complete scan list is built.
        assertNull(dbaParams.ddCompleteTablesToScan);

        // The definitions taken are what the sample dictionary says.
        TableDefinition device = dbaParams.tableDefinitionFromDD.get("Device");
        assertEquals("<table name=\"Device\" module=\"Inventory\" id=\"null\">"
                + "<column name=\"ID\" data-type=\"BIGINT\" max-size=\"-1\" nullable=\"false\" unique=\"false\" default=\"null\"/>"
                + "<column name=\"NAME\" data-type=\"CHAR\" max-size=\"100\" nullable=\"false\" unique=\"false\" default=\"null\"/>"
                + "<column name=\"IPADDRESS\" data-type=\"CHAR\" max-size=\"50\" nullable=\"true\" unique=\"false\" default=\"null\"/>"
                + "<column name=\"VENDOR_ID\" data-type=\"BIGINT\" max-size=\"-1\" nullable=\"true\" unique=\"false\" default=\"null\"/>"
                + "<column name=\"STATUS\" data-type=\"INTEGER\" max-size=\"-1\" nullable=\"false\" unique=\"false\" default=\"1\"/>"
                + "<column name=\"MANAGED\" data-type=\"BOOLEAN\" max-size=\"-1\" nullable=\"false\" unique=\"false\" default=\"true\"/>"
                + "<column name=\"POLLPRIORITY\" data-type=\"TINYINT\" max-size=\"-1\" nullable=\"true\" unique=\"false\" default=\"3\"/>"
                + "<column name=\"ENGINEID\" data-type=\"SCHAR\" max-size=\"-1\" nullable=\"true\" unique=\"false\" default=\"null\"/>"
                + "<column name=\"DESCRIPTION\" data-type=\"CHAR\" max-size=\"-1\" nullable=\"true\" unique=\"false\" default=\"null\"/>"
                + "<column name=\"CREATED\" data-type=\"TIMESTAMP\" max-size=\"-1\" nullable=\"true\" unique=\"false\" default=\"null\"/>"
                + "<primary-key name=\"Device_PK\" columns=\"ID\"/>"
                + "<foreign-key name=\"Device_FK1\" reference-table=\"Vendor\" columns=\"VENDOR_ID\" reference-columns=\"ID\" on-delete=\"ON-DELETE-CASCADE\"/>"
                + "<unique-key name=\"Device_UK1\" columns=\"NAME\"/>"
                + "<index name=\"Device_IDX1\" columns=\"IPADDRESS\"/></table>", device.toString());
        TableDefinition vendor = dbaParams.tableDefinitionFromDD.get("Vendor");
        // Vendor's NAME carries a unique flag and DISPLAYNAME keeps the NCHAR type from the
        // dictionary.
        assertTrue(vendor.getColumnDefinitionByName("NAME").isUnique() && "NCHAR".equals(vendor.getColumnDefinitionByName("DISPLAYNAME").getDataType()));
        assertEquals("[DEVICE_ID, IFNAME]", dbaParams.tableDefinitionFromDD.get("Interface").getUniqueKeys().get(0).getColumns().toString());
        assertEquals("[GROUP_ID, DEVICE_ID]", dbaParams.tableDefinitionFromDD.get("DeviceGroupMember").getPrimaryKey().getColumnList().toString());
        assertFalse(dbaParams.tableDefinitionFromDD.get("DeviceStats").creatable());
    }

    @Test
    void ddScanListTakesParentsAndChildrenThroughForeignKeys() throws Exception {
        DBAParams dbaParams = newParams();
        // DD scan table names keep their case (DBAStarter.initialize).
        dbaParams.analyzerConfig.setDDTablesToScan(set("Device"));

        prepareWithoutDB(dbaParams);

        // Parents of Device (Vendor), its children (Interface, DeviceGroupMember) and their parents (DeviceGroup).
        assertEquals(set("device", "vendor", "interface", "devicegroupmember", "devicegroup"), new HashSet<>(dbaParams.ddCompleteTablesToScan));
        // With a scan list given, the map holds just these five tables, unlike the full set taken
        // in the previous test.
        assertEquals(set("Device", "Vendor", "Interface", "DeviceGroupMember", "DeviceGroup"), new HashSet<>(dbaParams.tableDefinitionFromDD.keySet()));
    }
}
