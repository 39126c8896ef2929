// Stand-in for the host installer: (re)creates the sample database with its framework and Inventory tables, TD rows and a little data.
package host;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.SchemaBrowserUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import jdbc.BackupDBUtil;

public class SampleSetup {

    private static final String CONF = PureUtils.rootDir + File.separator + "conf" + File.separator;

    /** Usage (working directory: the server home): SampleSetup [sql file to run afterwards, e.g. conf/damage-sample.sql]. */
    public static void main(String[] args) throws Exception {
        setup(args.length > 0 ? args[0] : null);
        System.out.println("Sample database ready" + (args.length > 0 ? ", " + args[0] + " applied" : ""));
    }

    /** Drops and creates the database of the DB params file, fills it, then runs sqlFile when given. */
    public static void setup(String sqlFile) throws Exception {
        Properties props = BackupDBUtil.getInstance().getDBProps(FileConstants.DBPARAMS_CONF);
        String url = props.getProperty("url");
        String dbName = url.substring(url.lastIndexOf('/') + 1).split("\\?")[0];
        try (Connection con = DriverManager.getConnection(url.substring(0, url.lastIndexOf('/') + 1) + "postgres", props.getProperty("userName"), props.getProperty("password"));
             Statement stmt = con.createStatement()) {
            stmt.execute("DROP DATABASE IF EXISTS " + dbName + " WITH (FORCE)");
            stmt.execute("CREATE DATABASE " + dbName);
        }
        PersistenceInitializer.initialize(PureUtils.rootDir + File.separator + "conf");
        try (Connection con = RelationalAPI.getInstance().getConnection(); Statement stmt = con.createStatement()) {
            stmt.execute("CREATE EXTENSION IF NOT EXISTS citext");
            List<DataDictionary> dictionaries = new ArrayList<>();
            dictionaries.add(DataDictionaryParser.getDataDictionary(DataDictionary.class.getResource("conf/meta-dd.xml")));
            dictionaries.add(DataDictionaryParser.getDataDictionary(DataDictionary.class.getResource("conf/data-dictionary.xml")));
            dictionaries.add(DataDictionaryParser.getDataDictionary(new File(CONF + "Inventory" + File.separator + "data-dictionary.xml").toURI().toURL()));
            DataObject modules = new DataObject();
            for (DataDictionary dd : dictionaries) {
                for (TableDefinition td : dd.getTableDefinitions()) {
                    if (td.creatable()) {
                        stmt.execute(RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForCreateTable(td));
                    }
                    MetaDataUtil.addTableDefinition(dd.getName(), td);
                }
                Row module = new Row("Module");
                module.set("MODULENAME", dd.getName());
                module.set("MODULEORDER", modules.getAllRows().size() + 1);
                modules.addRow(module);
            }
            DataAccess.add(modules);
            for (DataDictionary dd : dictionaries) {
                addTD(dd.getName(), dd.getTableDefinitions());
            }
            // Dynamic (archive) copies of the template: TD keeps the parent's key names, the DB gets its own (index names are schema-wide).
            List<TableDefinition> copies = new ArrayList<>();
            Object[][] metaTable = {{1L, "DeviceStats_1", "DeviceStats", 1000L, 2000L}, {2L, "DeviceStats_2", "DeviceStats", 2000L, -1L}};
            DataObject data = new DataObject();
            for (Object[] values : metaTable) {
                data.addRow(row("MetaTable", "ID", values[0], "ARCHIVETABLENAME", values[1], "LOOKUPTABLENAME", values[2], "FROMTIME", values[3], "ENDTIME", values[4]));
                TableDefinition copy = MetaDataUtil.getTableDefinitionByName((String) values[2]).clone();
                copy.setTableName((String) values[1]);
                copy.setTableID(null);
                copies.add(copy);
                TableDefinition dbCopy = copy.clone();
                dbCopy.getPrimaryKey().setName(copy.getTableName() + "_PK");
                for (IndexDefinition index : dbCopy.getIndexes()) {
                    index.setName(index.getName().replace((String) values[2], copy.getTableName()));
                }
                stmt.execute(RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForCreateTable(dbCopy));
            }
            addTD("Inventory", copies);
            stmt.execute(new String(Files.readAllBytes(Paths.get(FileConstants.DATABASE_SCHEMA_CONF))));
            addSampleData(data);
            DataAccess.add(data);
            if (sqlFile != null) {
                stmt.execute(new String(Files.readAllBytes(Paths.get(sqlFile))));
            }
        } finally {
            PersistenceInitializer.stopDB();
        }
    }

    private static void addTD(String moduleName, List<TableDefinition> tableDefinitions) throws Exception {
        DataObject dataObject = DataAccess.constructDataObject();
        for (TableDefinition td : tableDefinitions) {
            SchemaBrowserUtil.addTableDefinitionInDO(moduleName, td, dataObject);
        }
        SchemaBrowserUtil.fillTableOrderInDO(dataObject);
        DataAccess.add(dataObject);
    }

    private static void addSampleData(DataObject data) {
        data.addRow(row("Vendor", "ID", 1L, "NAME", "acme", "DISPLAYNAME", "Acme Networks"));
        data.addRow(row("Vendor", "ID", 2L, "NAME", "globex", "DISPLAYNAME", "Globex"));
        for (long id = 1; id <= 3; id++) {
            data.addRow(row("Device", "ID", id, "NAME", "router" + id, "IPADDRESS", "10.0.0." + id, "VENDOR_ID", id == 3 ? 2L : 1L,
                    "DESCRIPTION", "core router " + id, "CREATED", new java.sql.Timestamp(0)));
            for (int ifIndex = 1; ifIndex <= 2; ifIndex++) {
                data.addRow(row("Interface", "ID", id * 10 + ifIndex, "DEVICE_ID", id, "IFNAME", "eth" + ifIndex, "IFINDEX", ifIndex, "SPEED", 1000000000L));
            }
        }
        data.addRow(row("DeviceGroup", "ID", 1L, "GROUPNAME", "core"));
        data.addRow(row("DeviceGroupMember", "GROUP_ID", 1L, "DEVICE_ID", 1L));
        data.addRow(row("DeviceStats_1", "ID", 1L, "DEVICENAME", "router1", "POLLEDTIME", 1500L, "CPUUTIL", 12.5));
        data.addRow(row("DeviceStats_2", "ID", 1L, "DEVICENAME", "router1", "POLLEDTIME", 2500L, "CPUUTIL", 20.0));
        data.addRow(row("CentralDetails", "ID", 1L, "NOCServerName", "central"));
        data.addRow(row("BatchStartID", "BATCHNAME", "Device", "StartID", 1L));
        data.addRow(row("AuditTrail", "USERNAME", "admin", "CREATED", 1L));
    }

    private static Row row(String tableName, Object... namesAndValues) {
        Row row = new Row(tableName);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            row.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return row;
    }
}
