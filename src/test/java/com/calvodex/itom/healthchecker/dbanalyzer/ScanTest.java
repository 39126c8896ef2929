/*
 * Runs the standalone health check end to end against a freshly rebuilt sample database and checks
 * what it logs and writes. keepShippedConfig saves the task config and cuts a scan-only STANDALONE
 * element out of it. Each test then either calls scan (rebuild, plant SQL, run) or, when the plant
 * needs query results, calls SampleSetup.setup, sql and run itself. run rewrites the task config,
 * feeds the consent through System.in and hooks a handler on the "dbanalyzer" logger. That handler
 * fills this instance's issues map and the analyzerName and reportName fields, which assertIssues
 * and the report checks read afterwards. Other files a test edits are put back in its own finally
 * block, and restore writes the saved task config back after all tests.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.nms.util.FileConstants;
import com.calvodex.itom.healthchecker.dbanalyzer.DBAConstants.DBAType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import host.SampleSetup;
import jdbc.BackupDBUtil;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs 3 to 14: each test rebuilds the sample database (host.SampleSetup), plants a few differences of one job
 * with plain SQL and runs the standalone health check with consent "1" and STANDALONE's actions switched off.
 * The per-table diff maps are taken from the run's own "TableName :: .. | Issue Detail :: .." log records,
 * which carry dbaParams.tableDiffMap's (and tableScanFailureMap's) entries as they are.
 */
class ScanTest {

    /**
     * The task config file that run overwrites before every check and that restore writes back at
     * the end.
     */
    private static final Path TASK_CONFIG = Paths.get(DBAConstants.TASKCONFIG_FILE_PATH);
    /**
     * Emptied by the dynamic-tables test and restored in that test's finally block.
     */
    private static final Path DYNAMIC_TABLES = Paths.get(DBAConstants.SERVER_HOME, "conf", "DynamicTables.properties");
    /**
     * The data dictionary that the no-primary-key test extends with a DeviceNote table, restoring
     * it afterwards.
     */
    private static final Path INVENTORY_DD = Paths.get(DBAConstants.SERVER_HOME, "conf", "Inventory", "data-dictionary.xml");
    /**
     * The task config bytes as they were before any test wrote the file; restore writes exactly
     * these back.
     */
    private static byte[] shippedConfig;
    /**
     * The STANDALONE type element alone, with every attribute written exactly as action="true"
     * turned to false, so runs only scan.
     */
    private static String scanOnlyStandalone;

    /** Table -> sub-task (or task, for scan failures) -> what the scan recorded, "skipped" entries left out. */
    private final Map<String, Map<String, String>> issues = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Both are set by the log handler during run and together locate the report at
     * LOG_FOLDER_PATH/analyzerName/reportName. They stay null when the run logs no such message,
     * for example reportName when no diff exists.
     */
    private String analyzerName, reportName;

    @BeforeAll
    static void keepShippedConfig() throws Exception {
        // The config is read before any test rewrites it, so restore gets the shipped content
        // back.
        shippedConfig = Files.readAllBytes(TASK_CONFIG);
        String config = new String(shippedConfig, UTF_8);
        // This slice runs from the STANDALONE start tag to the first "</type>" in the whole file;
        // 7 is the length of "</type>". The STANDALONE element must therefore be the first to
        // close, or the end index falls before the start and substring throws.
        String standalone = config.substring(config.indexOf("<type name=\"STANDALONE\""), config.indexOf("</type>") + 7);
        scanOnlyStandalone = standalone.replace("action=\"true\"", "action=\"false\"");
    }

    @AfterAll
    static void restore() throws Exception {
        // Every run replaces the config with a STANDALONE-only one, so the saved bytes must be
        // written back once all tests have finished.
        Files.write(TASK_CONFIG, shippedConfig);
    }

    /** Rebuilds the sample, runs the statements on it and does the standalone check with the extra typeprops. */
    private boolean scan(String typeProps, String... plant) throws Exception {
        // Rebuilding first gives every scan the same starting database, so the plants below are
        // the only differences.
        SampleSetup.setup(null);
        // Plants run in order on one connection; a failing statement throws out of scan before the
        // check is run.
        sql(plant);
        // Returns the health check's own result: true for the clean runs asserted here, false when
        // scan failures were recorded.
        return run(typeProps);
    }

    private boolean run(String typeProps) throws Exception {
        // The run sees a dbaconfig holding only the scan-only STANDALONE type, with typeProps put
        // just before its closing tag. For example, the skip.dynamic.tables typeprop becomes the
        // element's last child. scanOnlyStandalone holds a single "</type>", so only one insertion
        // happens.
        Files.writeString(TASK_CONFIG, "<dbaconfig>" + scanOnlyStandalone.replace("</type>", typeProps + "</type>") + "</dbaconfig>");
        // The consent answer is read from standard input, so the real stream is kept here and a
        // one-line "1\n" stream is put in its place.
        InputStream stdin = System.in;
        System.setIn(new ByteArrayInputStream("1\n".getBytes(UTF_8)));
        try {
            DBAStarter starter = new DBAStarter(DBAType.STANDALONE);
            // A new handler is added on every run and never removed. In a test that runs twice,
            // both handlers feed the same issues map, and since put stores equal entries, nothing
            // changes.
            Logger.getLogger("dbanalyzer").addHandler(new Handler() {
                public void publish(LogRecord r) {
                    // getMessage gives the unformatted pattern, hence the literal {0}. Parameter 0
                    // is the table name and parameter 1 is the map of sub-task (or task) to
                    // recorded value.
                    if (r.getMessage().startsWith("TableName :: {0} | Issue Detail")) {
                        // Table keys are case-insensitive, so one table logged in two spellings is
                        // merged into one entry; the inner keys keep their case.
                        Map<String, String> found = issues.computeIfAbsent((String) r.getParameters()[0], t -> new TreeMap<>());
                        ((Map<?, ?>) r.getParameters()[1]).forEach((k, v) -> {
                            // Dropping "skipped" values can leave a table with an empty inner map;
                            // assertIssues filters such tables out.
                            if (!"skipped".equals(v)) {
                                // A later record for the same table and key overwrites the earlier
                                // value.
                                found.put(k.toString(), v.toString());
                            }
                        });
                    } else if (r.getMessage().startsWith("analyzerName :: ")) {
                        // The run's folder name under the log folders, used to find its files and
                        // report.
                        analyzerName = (String) r.getParameters()[0];
                    } else if (r.getMessage().startsWith("Diff exists. Diff report {0}")) {
                        // Logged only when a diff exists; the report tests rely on it being set.
                        reportName = (String) r.getParameters()[0];
                    }
                }
                public void flush() {}
                public void close() {}
            });
            // Properties.put takes the enum constant itself as the value, not its name as a
            // string.
            Properties props = new Properties();
            props.put("DBAType", DBAType.STANDALONE);
            return starter.doDBHealthCheck(props);
        } finally {
            // Restored in finally so a throwing check cannot leave later code reading from the
            // planted consent stream.
            System.setIn(stdin);
        }
    }

    private static List<String> sql(String... statements) throws Exception {
        // Connection settings come from the server's DB params file through BackupDBUtil, under
        // the keys url, userName and password.
        Properties db = BackupDBUtil.getInstance().getDBProps(FileConstants.DBPARAMS_CONF);
        // Each call opens its own connection, which is closed together with the statement once all
        // statements have run.
        try (Connection con = DriverManager.getConnection(db.getProperty("url"), db.getProperty("userName"), db.getProperty("password"));
             Statement stmt = con.createStatement()) {
            List<String> firstColumn = new ArrayList<>();
            for (String statement : statements) {
                // Only statements that return a result set add an entry, so indexes count queries
                // only. For example, sql("TRUNCATE ..", "CHECKPOINT", "SHOW data_directory",
                // "SELECT pg_relation_filepath(..)") returns two entries: the data directory, then
                // the relation path.
                if (stmt.execute(statement)) {
                    try (ResultSet rs = stmt.getResultSet()) {
                        // Each query must yield at least one row, because column 1 is read from
                        // the first row without checking what next returned.
                        rs.next();
                        firstColumn.add(rs.getString(1));
                    }
                }
            }
            return firstColumn;
        }
    }

    /** Asserts the tables with issues and, per table, the sub-tasks recorded with a part of each value ("Table Sub1=part;Sub2"). */
    private void assertIssues(String... tableSubTaskParts) {
        // Table to sub-task names, with table keys compared without case like issues, so the
        // spellings in the arguments need not match the log.
        Map<String, TreeSet<String>> expected = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (String tableSubTaskPart : tableSubTaskParts) {
            // The argument is split at its first space. For "Interface COLUMN_EXCESS_IN_DB=alias"
            // this gives table "Interface" and the rest "COLUMN_EXCESS_IN_DB=alias".
            String[] tableAndRest = tableSubTaskPart.split(" ", 2);
            for (String subTaskPart : tableAndRest[1].split(";")) {
                // The sub-task is the text before the first "="; a part without "=" only asks that
                // the sub-task is present.
                String subTask = subTaskPart.split("=", 2)[0];
                expected.computeIfAbsent(tableAndRest[0], t -> new TreeSet<>()).add(subTask);
                // A table or sub-task that was not recorded gives "", so any value check on it
                // fails.
                String value = issues.getOrDefault(tableAndRest[0], Map.of()).getOrDefault(subTask, "");
                if (subTaskPart.contains("=")) {
                    // The value check ignores case and keeps everything after the first "=". For
                    // example, "UK_MISSING=exists-in-td=false" requires "exists-in-td=false" in
                    // the recorded value, and "alias" matches "ALIAS".
                    assertTrue(value.toLowerCase().contains(subTaskPart.split("=", 2)[1].toLowerCase()), tableSubTaskPart + " in " + issues);
                }
            }
        }
        // Tables whose entries were all skipped have empty maps and are left out here. The merge
        // function is never hit, because the source keys are already distinct.
        Map<String, TreeSet<String>> found = issues.entrySet().stream().filter(e -> !e.getValue().isEmpty()).collect(Collectors.toMap(
                Map.Entry::getKey, e -> new TreeSet<>(e.getValue().keySet()), (a, b) -> a, () -> new TreeMap<>(String.CASE_INSENSITIVE_ORDER)));
        // Both sides are sorted and lower-cased before comparing, so an extra table or an extra
        // sub-task on a table fails. With no arguments, this asserts that no table has a
        // non-skipped entry.
        assertEquals(expected.toString().toLowerCase(), found.toString().toLowerCase(), issues::toString);
    }

    @Test
    void tablesMissingInTDOrDBAndStaleInTD() throws Exception {
        // Three plants, one per sub-task: the table is dropped from the DB, the dictionary row is
        // removed for an existing table, and a dictionary row is added for a table that does not
        // exist.
        assertTrue(scan("", "DROP TABLE DeviceGroupMember",
                "DELETE FROM TableDetails WHERE TABLE_NAME = 'DeviceGroup'",
                "INSERT INTO TableDetails (TABLE_ID, TABLE_NAME, MODULENAME, TABLE_ORDER) VALUES (100, 'LegacyPoller', 'Inventory', 100)"));
        // A missing table is taken out of the later column, key and row scans.
        assertIssues("DeviceGroupMember TABLE_MISSING_IN_DB", "DeviceGroup TABLE_MISSING_IN_TD", "LegacyPoller TABLE_STALE_IN_TD");
    }

    @Test
    void columnsDifferingInTDAndDBAndNullRowsInNotNullColumns() throws Exception {
        // Subquery for Device's TABLE_ID, reused by the ColumnDetails plants below.
        String device = "(SELECT TABLE_ID FROM TableDetails WHERE TABLE_NAME = 'Device')";
        // DB-side plants alter real columns and insert a NULL into Vendor.NAME once its NOT NULL
        // is dropped. Dictionary-side plants edit ColumnDetails, so each sub-task comes in an
        // _IN_DB and an _IN_TD form.
        assertTrue(scan("", "ALTER TABLE Interface DROP COLUMN MTU", "ALTER TABLE Interface ADD COLUMN ALIAS VARCHAR(64)",
                "ALTER TABLE Interface ALTER COLUMN IFINDEX TYPE BIGINT", "ALTER TABLE Device ALTER COLUMN IPADDRESS TYPE VARCHAR(40)",
                "ALTER TABLE Device ALTER COLUMN DESCRIPTION SET NOT NULL", "ALTER TABLE Vendor ALTER COLUMN NAME DROP NOT NULL",
                "INSERT INTO Vendor (ID, NAME) VALUES (3, NULL)",
                "DELETE FROM ColumnDetails WHERE COLUMN_NAME = 'CREATED' AND TABLE_ID = " + device,
                "INSERT INTO ColumnDetails (COLUMN_ID, TABLE_ID, COLUMN_NAME, DATA_TYPE, MAX_SIZE, NULLABLE, IS_UNIQUE) SELECT 1001, " + device
                        + ", 'LOCATION', 'CHAR', 100, true, false",
                "UPDATE ColumnDetails SET NULLABLE = true WHERE COLUMN_NAME = 'STATUS' AND TABLE_ID = " + device,
                "UPDATE ColumnDetails SET DATA_TYPE = 'INTEGER' WHERE COLUMN_NAME = 'SPEED' AND TABLE_ID = (SELECT TABLE_ID FROM TableDetails WHERE TABLE_NAME = 'Interface')",
                "UPDATE ColumnDetails SET MAX_SIZE = 150 WHERE COLUMN_NAME = 'DISPLAYNAME' AND TABLE_ID = (SELECT TABLE_ID FROM TableDetails WHERE TABLE_NAME = 'Vendor')"));
        // Each expected value is traced to one plant. For example, MAX_SIZE set to 150 in
        // ColumnDetails gives COLUMN_MAX_SIZE_MISMATCH_IN_TD={DISPLAYNAME=150}, and VARCHAR(40) in
        // the DB gives COLUMN_MAX_SIZE_MISMATCH_IN_DB={IPADDRESS=40}.
        assertIssues("Interface COLUMN_MISSING_IN_DB=MTU;COLUMN_EXCESS_IN_DB=alias;COLUMN_DATA_TYPE_MISMATCH_IN_DB={IFINDEX=BIGINT}"
                        + ";COLUMN_DATA_TYPE_MISMATCH_IN_TD={SPEED=INTEGER}",
                "Device COLUMN_MAX_SIZE_MISMATCH_IN_DB={IPADDRESS=40};COLUMN_NOT_NULL_MISMATCH_IN_DB={DESCRIPTION=false}"
                        + ";COLUMN_MISSING_IN_TD=[CREATED];COLUMN_EXCESS_IN_TD=[LOCATION];COLUMN_NOT_NULL_MISMATCH_IN_TD={STATUS=true}",
                "Vendor COLUMN_NOT_NULL_MISMATCH_IN_DB={NAME=true};COLUMN_NULL_ROWS_IN_DB={NAME=no-default-values}"
                        + ";COLUMN_MAX_SIZE_MISMATCH_IN_TD={DISPLAYNAME=150}");
    }

    @Test
    void foreignKeysMissingMismatchedAndInExcess() throws Exception {
        // Interface_FK1 is removed from both DB and dictionary, and Device_FK1 is re-created with
        // SET NULL while the dictionary says ON_DELETE 0. Device_FK2 exists only in the DB, and
        // Interface_FK2 only in the dictionary, with its FKDefinition column row.
        assertTrue(scan("", "ALTER TABLE Interface DROP CONSTRAINT Interface_FK1",
                "ALTER TABLE Device DROP CONSTRAINT Device_FK1",
                "ALTER TABLE Device ADD CONSTRAINT Device_FK1 FOREIGN KEY (VENDOR_ID) REFERENCES Vendor (ID) ON DELETE SET NULL",
                "ALTER TABLE Device ADD CONSTRAINT Device_FK2 FOREIGN KEY (VENDOR_ID) REFERENCES Vendor (ID)",
                "DELETE FROM ConstraintDefinition WHERE CONSTRAINT_NAME = 'Interface_FK1'",
                "UPDATE ConstraintDefinition SET ON_DELETE = 0 WHERE CONSTRAINT_NAME = 'Device_FK1'",
                "INSERT INTO ConstraintDefinition (CONSTRAINT_ID, TABLE_ID, CONSTRAINT_NAME, CONSTRAINT_TYPE, REFERENCE_TABLE, ON_DELETE)"
                        + " SELECT 500, TABLE_ID, 'Interface_FK2', 'FK', 'Device', 0 FROM TableDetails WHERE TABLE_NAME = 'Interface'",
                "INSERT INTO FKDefinition (CONSTRAINT_ID, COLUMN_ID, REF_COLUMN_NAME, POSITION) SELECT 500, c.COLUMN_ID, 'ID', 1 FROM ColumnDetails c"
                        + " JOIN TableDetails t ON t.TABLE_ID = c.TABLE_ID WHERE t.TABLE_NAME = 'Interface' AND c.COLUMN_NAME = 'DEVICE_ID'"));
        // The Device_FK1 mismatch is reported from both sides, each side's value naming its own
        // delete rule.
        assertIssues("Interface FK_MISSING_IN_DB=Interface_FK1;FK_MISSING_IN_TD=Interface_FK1;FK_EXCESS_IN_TD=Interface_FK2",
                "Device FK_MISMATCH_IN_TD=ON-DELETE-NO-ACTION;FK_MISMATCH_IN_DB=ON-DELETE-SET-NULL;FK_EXCESS_IN_DB=Device_FK2");
    }

    @Test
    void primaryKeysMissingAndMismatchedByNameOrColumns() throws Exception {
        // CentralDetails loses its PK in the DB, MetaTable's PK is renamed, and BatchStartID's PK
        // gets a second column. Vendor_PK is removed from the dictionary, and Interface_PK is
        // renamed there.
        assertTrue(scan("", "ALTER TABLE CentralDetails DROP CONSTRAINT CentralDetails_PK",
                "ALTER TABLE MetaTable DROP CONSTRAINT MetaTable_PK", "ALTER TABLE MetaTable ADD CONSTRAINT MetaTable_PKEY PRIMARY KEY (ID)",
                "ALTER TABLE BatchStartID DROP CONSTRAINT BatchStartID_PK",
                "ALTER TABLE BatchStartID ADD CONSTRAINT BatchStartID_PK PRIMARY KEY (BATCHNAME, StartID)",
                "DELETE FROM ConstraintDefinition WHERE CONSTRAINT_NAME = 'Vendor_PK'",
                "UPDATE ConstraintDefinition SET CONSTRAINT_NAME = 'Interface_PK1' WHERE CONSTRAINT_NAME = 'Interface_PK'"));
        // DB-side values are lower case because PostgreSQL folds unquoted identifiers, hence
        // metatable_pkey and [batchname, startid].
        assertIssues("CentralDetails PK_MISSING_IN_DB=CentralDetails_PK", "MetaTable PK_MISMATCH_IN_DB={primary-key-name=metatable_pkey}",
                "BatchStartID PK_MISMATCH_IN_DB={primary-key-columns=[batchname, startid]}", "Vendor PK_MISSING_IN_TD=Vendor_PK",
                "Interface PK_MISMATCH_IN_TD=Interface_PK1");
    }

    @Test
    void namedAndUnnamedUniqueKeysMissingMismatchedAndInExcess() throws Exception {
        // Template for a subquery giving one column's COLUMN_ID, filled with table and column
        // through String.format.
        String ukColumn = "(SELECT c.COLUMN_ID FROM ColumnDetails c JOIN TableDetails t ON t.TABLE_ID = c.TABLE_ID WHERE t.TABLE_NAME = '%s' AND c.COLUMN_NAME = '%s')";
        // Vendor_UK1 lies on a column marked unique in the dictionary: the scan treats it as unnamed and matches it by column.
        assertTrue(scan("", "ALTER TABLE Device DROP CONSTRAINT Device_UK1",
                "ALTER TABLE Interface DROP CONSTRAINT Interface_UK1",
                "ALTER TABLE Interface ADD CONSTRAINT Interface_UK1 UNIQUE (DEVICE_ID, IFNAME, IFINDEX)",
                "ALTER TABLE Vendor ADD CONSTRAINT Vendor_UK2 UNIQUE (DISPLAYNAME)", "ALTER TABLE MetaTable ADD UNIQUE (ARCHIVETABLENAME)",
                "DELETE FROM ConstraintDefinition WHERE CONSTRAINT_NAME = 'Vendor_UK1'",
                "DELETE FROM UniqueKeyDefinition WHERE UNIQUE_CONS_ID = (SELECT CONSTRAINT_ID FROM ConstraintDefinition WHERE CONSTRAINT_NAME = 'Interface_UK1')"
                        + " AND COLUMN_ID = " + String.format(ukColumn, "Interface", "IFNAME"),
                "INSERT INTO ConstraintDefinition (CONSTRAINT_ID, TABLE_ID, CONSTRAINT_NAME, CONSTRAINT_TYPE) SELECT 501, TABLE_ID, 'Device_UK2', 'UK'"
                        + " FROM TableDetails WHERE TABLE_NAME = 'Device'",
                "INSERT INTO UniqueKeyDefinition (UNIQUE_CONS_ID, COLUMN_ID, POSITION) SELECT 501, " + String.format(ukColumn, "Device", "IPADDRESS") + ", 1"));
        // MetaTable's unnamed unique key gets PostgreSQL's generated <table>_<column>_key name,
        // which is what is matched as the excess key.
        assertIssues("Device UK_MISMATCH_IN_DB=Device_UK1;UK_EXCESS_IN_TD=Device_UK2",
                "Interface UK_MISMATCH_IN_DB=Interface_UK1;UK_MISMATCH_IN_TD=Interface_UK1;UK_EXCESS_IN_DB=[ifindex]",
                "Vendor UK_MISSING=exists-in-td=false;UK_EXCESS_IN_DB=vendor_uk2",
                "MetaTable UK_EXCESS_IN_DB=metatable_archivetablename_key");
    }

    @Test
    void indexesMissingMismatchedAndInExcess() throws Exception {
        // Device_IDX1 exists only in the dictionary and Device_IDX2 only in the DB. Interface_IDX1
        // gains SPEED on both sides, which is still reported as a mismatch both ways.
        // MetaTable_IDX1 is removed from the dictionary, and Vendor_IDX1 is added only there.
        assertTrue(scan("", "DROP INDEX Device_IDX1", "DROP INDEX Interface_IDX1", "CREATE INDEX Interface_IDX1 ON Interface (IFINDEX, SPEED)",
                "CREATE INDEX Device_IDX2 ON Device (STATUS)", "DELETE FROM ConstraintDefinition WHERE CONSTRAINT_NAME = 'MetaTable_IDX1'",
                "INSERT INTO IndexDefinition (CONSTRAINT_ID, COLUMN_ID, POSITION) SELECT d.CONSTRAINT_ID, c.COLUMN_ID, 2 FROM ConstraintDefinition d"
                        + " JOIN ColumnDetails c ON c.TABLE_ID = d.TABLE_ID WHERE d.CONSTRAINT_NAME = 'Interface_IDX1' AND c.COLUMN_NAME = 'SPEED'",
                "INSERT INTO ConstraintDefinition (CONSTRAINT_ID, TABLE_ID, CONSTRAINT_NAME, CONSTRAINT_TYPE) SELECT 502, TABLE_ID, 'Vendor_IDX1', 'IDX'"
                        + " FROM TableDetails WHERE TABLE_NAME = 'Vendor'",
                "INSERT INTO IndexDefinition (CONSTRAINT_ID, COLUMN_ID, POSITION) SELECT 502, c.COLUMN_ID, 1 FROM ColumnDetails c"
                        + " JOIN TableDetails t ON t.TABLE_ID = c.TABLE_ID WHERE t.TABLE_NAME = 'Vendor' AND c.COLUMN_NAME = 'DISPLAYNAME'"));
        // The excess DB index is matched by its lower-cased name, as PostgreSQL stores it.
        assertIssues("Device INDEX_MISSING_IN_DB=Device_IDX1;INDEX_EXCESS_IN_DB=device_idx2",
                "Interface INDEX_MISMATCH_IN_DB=Interface_IDX1;INDEX_MISMATCH_IN_TD=Interface_IDX1",
                "MetaTable INDEX_MISSING_IN_TD=MetaTable_IDX1", "Vendor INDEX_EXCESS_IN_TD=Vendor_IDX1");
    }

    @Test
    void duplicateRowsUnderAPrimaryOrUniqueKeyAndOrphanedRows() throws Exception {
        // Each key is dropped first so a row breaking it can be inserted: a second CentralDetails
        // ID 1, a second Device named router1, and an Interface row with DEVICE_ID 99, which the
        // scan is expected to find no Device for.
        assertTrue(scan("", "ALTER TABLE CentralDetails DROP CONSTRAINT CentralDetails_PK",
                "INSERT INTO CentralDetails (ID, NOCServerName) VALUES (1, 'central-copy')",
                "ALTER TABLE Device DROP CONSTRAINT Device_UK1", "INSERT INTO Device (ID, NAME, DESCRIPTION) VALUES (4, 'router1', 'copy')",
                "ALTER TABLE Interface DROP CONSTRAINT Interface_FK1", "INSERT INTO Interface (ID, DEVICE_ID, IFNAME, IFINDEX) VALUES (901, 99, 'eth0', 1)"));
        // Each value carries the key's dictionary name and the start of the generated delete
        // statement, even though the DB constraint is gone.
        assertIssues("CentralDetails PK_MISSING_IN_DB;FIND_DUPLICATE_ROWS={CentralDetails_PK={ID=DELETE FROM CentralDetails",
                "Device UK_MISMATCH_IN_DB;FIND_DUPLICATE_ROWS=Device_UK1={NAME=DELETE FROM Device",
                "Interface FK_MISSING_IN_DB;FIND_ORPHANED_ROWS=deleteOrphanRow={Interface_FK1=delete from Interface");
    }

    @Test
    void aTableWithoutPrimaryKeyHasItsKeysAndIndexesScanned() throws Exception {
        // The shipped dictionary is kept so the finally block can put it back, whatever the scan
        // does.
        byte[] shipped = Files.readAllBytes(INVENTORY_DD);
        try {
            // Appends a DeviceNote table with no primary key, one unique key and one index before
            // the closing tag. The plant below inserts into DeviceNote, so the rebuilt sample must
            // contain it.
            Files.writeString(INVENTORY_DD, new String(shipped, UTF_8).replace("</data-dictionary>", "  <table name=\"DeviceNote\">\n"
                    + "    <column name=\"DEVICE_ID\" data-type=\"BIGINT\"/>\n    <column name=\"NOTE\" data-type=\"CHAR\" max-size=\"100\"/>\n"
                    + "    <unique-key name=\"DeviceNote_UK1\" columns=\"NOTE\"/>\n    <index name=\"DeviceNote_IDX1\" columns=\"DEVICE_ID\"/>\n"
                    + "  </table>\n</data-dictionary>"));
            // Rows whose unique column is NULL do not collide under the key.
            assertTrue(scan("", "INSERT INTO DeviceNote (DEVICE_ID) VALUES (1), (2)", "DROP INDEX DeviceNote_IDX1"));
            // Only the dropped index is reported; the unique key and the rows under it give no
            // issue.
            assertIssues("DeviceNote INDEX_MISSING_IN_DB=DeviceNote_IDX1");
        } finally {
            Files.write(INVENTORY_DD, shipped);
        }
    }

    @Test
    void aTableWhoseReadFailsIsRecordedAsCorruptAndLeftAsFound() throws Exception {
        // The setup is done directly instead of through scan, because the file to delete is known
        // only from query results taken after the rebuild.
        SampleSetup.setup(null);
        // An empty relation of our own database whose file is gone: every read of it fails with the server's own error.
        List<String> paths = sql("TRUNCATE DeviceGroupMember", "CHECKPOINT", "SHOW data_directory", "SELECT pg_relation_filepath('DeviceGroupMember')");
        // pg_relation_filepath gives a path relative to the data directory, so the join names the
        // table's file. This needs the test to run with access to the server's files.
        Files.delete(Paths.get(paths.get(0), paths.get(1)));
        // The row scans of the table fail too: they are recorded as scan failures, which end the run with false.
        assertFalse(run(""));
        // The two task names are keys because scan failures are recorded per task. They carry no
        // "=", so only their presence is checked.
        assertIssues("DeviceGroupMember FIND_TABLE_CORRUPTION=could not open file;DUPLICATE_ROW_ANALYSIS;ORPHANED_ROW_ANALYSIS");
        // The relation's path is queried again after the run, and its file must still be absent:
        // the scan-only run rebuilt nothing.
        assertFalse(Files.exists(Paths.get(paths.get(0), sql("SELECT pg_relation_filepath('DeviceGroupMember')").get(0))), "no repair");
        // Located through the names the log handler captured during the run.
        String report = Files.readString(Paths.get(DBAConstants.LOG_FOLDER_PATH, analyzerName, reportName));
        // The report opens with the failures block and names the failed task with its table list
        // and the corruption sub-task.
        assertTrue(report.startsWith("***************************** DBAnalyzerScan :: Failures") && report.contains("TaskType :: DUPLICATE_ROW_ANALYSIS [ 7 ] \n"
                + "Table List           \t:: [DeviceGroupMember]\n") && report.contains("SubTaskType :: FIND_TABLE_CORRUPTION [ 161 ]"), report);
    }

    @Test
    void databaseSchemaConfTablesAreComparedWithTheDB() throws Exception {
        // The plants touch tables that are checked through the schema conf rather than the
        // sample's ColumnDetails, and the expected values show the same column and index sub-tasks
        // as for dictionary tables.
        assertTrue(scan("", "ALTER TABLE LicenseUsage ALTER COLUMN USEDCOUNT TYPE BIGINT", "ALTER TABLE AuditTrail ALTER COLUMN CATEGORY TYPE VARCHAR(80)",
                "ALTER TABLE AuditDetail ADD COLUMN SOURCE VARCHAR(30)", "DROP INDEX AuditTrail_IDX1"));
        assertIssues("LicenseUsage COLUMN_DATA_TYPE_MISMATCH_IN_DB={USEDCOUNT=INT}",
                "AuditTrail COLUMN_MAX_SIZE_MISMATCH_IN_DB={CATEGORY=80};INDEX_MISSING_IN_DB=AuditTrail_IDX1", "AuditDetail COLUMN_EXCESS_IN_DB=source");
    }

    @Test
    void dynamicTablesTakeTheirParentsDefinitionAndSkipDynamicTablesLeavesThemOut() throws Exception {
        // DeviceStats_3 is added to MetaTable with ENDTIME 4000 but never created. The two
        // existing copies each get an extra column, so each copy shows one difference.
        String[] plant = {"INSERT INTO MetaTable (ID, ARCHIVETABLENAME, LOOKUPTABLENAME, FROMTIME, ENDTIME) VALUES (3, 'DeviceStats_3', 'DeviceStats', 3000, 4000)",
                "ALTER TABLE DeviceStats_1 ADD COLUMN DISKUTIL REAL", "ALTER TABLE DeviceStats_2 ADD COLUMN DISKUTIL REAL"};
        assertTrue(scan("", plant));
        // The copies' PK and index checks are marked skipped (their DB key names differ from the parent's).
        assertIssues("DeviceStats_1 COLUMN_EXCESS_IN_DB=diskutil", "DeviceStats_2 COLUMN_EXCESS_IN_DB=diskutil",
                "DeviceStats_3 TABLE_MISSING_IN_TD;TABLE_MISSING_IN_DB");

        // Skipped: archives whose ENDTIME is not -1, and the names the shipped DynamicTables.properties selects (MetaTable's archives).
        issues.clear();
        // issues is cleared first because this instance already holds the first run's entries.
        assertTrue(scan("<typeprop name=\"skip.dynamic.tables\" value=\"true\"/>", plant));
        assertIssues();
        byte[] shipped = Files.readAllBytes(DYNAMIC_TABLES);
        try {
            // With the file emptied, only the ENDTIME rule selects skips; DeviceStats_2 is the one
            // copy still scanned here.
            Files.writeString(DYNAMIC_TABLES, "");
            issues.clear();
            assertTrue(scan("<typeprop name=\"skip.dynamic.tables\" value=\"true\"/>", plant));
            assertIssues("DeviceStats_2 COLUMN_EXCESS_IN_DB=diskutil");
        } finally {
            // Put back in finally so later tests see the shipped dynamic-table selection.
            Files.write(DYNAMIC_TABLES, shipped);
        }
    }

    @Test
    void reportListsIssuesPerTaskAndSubTaskAndTheRunsFilesAreMovedCopiedAndTrimmed() throws Exception {
        // The run writes to both folders, and each should keep the same set of run folders.
        File logs = new File(DBAConstants.LOG_FOLDER_PATH), confLogs = new File(DBAConstants.SERVER_HOME, "conf/DBAnalyzer");
        // Both are cleared so that only the two planted old folders exist before the run.
        FileUtils.deleteDirectory(logs);
        FileUtils.deleteDirectory(confLogs);
        // The names differ only in their last digits, so _000002 sorts after _000001 as the newer
        // one.
        for (String old : new String[] {"DBAnalyzer_20000101_000001", "DBAnalyzer_20000101_000002"}) {
            new File(logs, old).mkdirs();
            new File(confLogs, old).mkdirs();
        }
        // A count of 2 means each folder must end up holding the newest old folder and the run's
        // own folder.
        assertTrue(scan("<typeprop name=\"maintain.log.folder.count\" value=\"2\"/>", "DROP TABLE DeviceGroupMember", "DROP TABLE CentralDetails",
                "CREATE INDEX Device_IDX2 ON Device (STATUS)"));

        for (File folder : new File[] {logs, confLogs}) {
            // File.list gives no fixed order, so the comparison below is done on sets.
            List<String> kept = Arrays.asList(folder.list());
            assertEquals(new TreeSet<>(List.of("DBAnalyzer_20000101_000002", analyzerName)), new TreeSet<>(kept), folder + " keeps the newest old folder and the run's");
            List<String> files = Arrays.asList(new File(folder, analyzerName).list());
            // Exactly two files: the STANDALONE log and the report that is read next.
            assertTrue(files.contains("DBAnalyzer_STANDALONE_0.txt") && files.size() == 2, files::toString);
        }
        String text = Files.readString(Paths.get(logs.getPath(), analyzerName, reportName));
        // The conf copy of the report must match the log folder's copy character for character.
        assertEquals(text, Files.readString(Paths.get(confLogs.getPath(), analyzerName, reportName)));
        // One block per task and sub-task with its tables; no failures, fixes or granular blocks in a clean scan-only run.
        assertTrue(text.startsWith("***************************** DBAnalyzerScan :: Issues"), text);
        // (?s) lets .* span newlines, and the table list may come in either order, since the order
        // of the two dropped tables is not fixed.
        assertTrue(text.matches("(?s).*TaskType :: TABLE_ANALYSIS \\[ 1 \\]  \\|  SubTaskType :: TABLE_MISSING_IN_DB \\[ 2 \\] \n"
                + "Table List           \t:: \\[(CentralDetails, DeviceGroupMember|DeviceGroupMember, CentralDetails)\\]\nAffected Table Count\t:: 2\n.*"), text);
        // Plain contains works here because the text has only one table, so there is no order to
        // allow for.
        assertTrue(text.contains("TaskType :: INDEX_ANALYSIS [ 6 ]  |  SubTaskType :: INDEX_EXCESS_IN_DB [ 106 ] \nTable List           \t:: [Device]\n"), text);
        assertFalse(text.contains("Fixed Issues") || text.contains("Granular Analysis") || text.contains("Failures"), text);
    }
}
