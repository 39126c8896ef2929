/*
 * Integration tests that damage the sample PostgreSQL database with plain SQL, run DBAStarter in
 * STANDALONE mode and check both the fixes it records and the database afterwards. Before each
 * test, the shipped task configuration, task properties and schema file are read into memory, and
 * restore writes them back afterwards. The cleanup folder and its system property are also cleared
 * before each test. run exposes the starter's parameters after each run, and fixAndRescan runs
 * twice so that the second scan shows the first run's fixes held.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.nms.util.FileConstants;
import com.calvodex.itom.healthchecker.dbanalyzer.DBAConstants.DBAType;
import com.calvodex.itom.healthchecker.dbanalyzer.DBASubTask.SubTaskType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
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

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.SampleSetup;
import jdbc.BackupDBUtil;

/**
 * Jobs 11 and 15 to 18: a STANDALONE run with actions on fixes what a small damage of the sample database broke, in TD, in
 * the DB and in the data; the next run no longer finds it. Configuration files rewritten by a test are restored after it.
 */
class ActionTest {

    private static final Path TASK_CONFIG = Paths.get(DBAConstants.TASKCONFIG_FILE_PATH);
    private static final Path TASK_PROPS = Paths.get(DBAConstants.TASKPROPS_FILE_PATH);
    private static final Path SCHEMA_CONF = Paths.get(FileConstants.DATABASE_SCHEMA_CONF);
    /**
     * Parent of the cleanup folders that runs with actions create; it is wiped before each test,
     * so only this test's folders are found.
     */
    private static final File CLEANUP = new File(DBAConstants.SERVER_HOME + File.separator + "Patch" + File.separator + "DBAnalyzer");
    /**
     * Captured before setup and written back after each test, so a rewritten configuration never
     * leaks into the next test.
     */
    private byte[] shippedConfig, shippedProps, shippedSchema;
    /**
     * Return value of the latest doDBHealthCheck; tests check it after run.
     */
    private boolean result;

    @BeforeEach
    void sample() throws Exception {
        shippedConfig = Files.readAllBytes(TASK_CONFIG);
        shippedProps = Files.readAllBytes(TASK_PROPS);
        shippedSchema = Files.readAllBytes(SCHEMA_CONF);
        SampleSetup.setup(null);
        FileUtils.deleteDirectory(CLEANUP);
        // A run sets this property to its last cleanup folder, and clearing it keeps an earlier
        // test's value from being read.
        System.clearProperty("DBAnalyzer_Cleanup_Dir");
    }

    @AfterEach
    void restore() throws Exception {
        Files.write(TASK_CONFIG, shippedConfig);
        Files.write(TASK_PROPS, shippedProps);
        Files.write(SCHEMA_CONF, shippedSchema);
    }

    /** A consented STANDALONE run; its parameters afterwards. */
    private DBAParams run() throws Exception {
        // Each run gets a fresh stream holding the line "1" to read, so a second run does not find
        // standard input already used up.
        System.setIn(new ByteArrayInputStream("1\n".getBytes()));
        DBAStarter starter = new DBAStarter(DBAType.STANDALONE);
        Properties props = new Properties();
        props.put("DBAType", DBAType.STANDALONE);
        result = starter.doDBHealthCheck(props);
        // The parameters are read from the starter's dbaParams field through reflection once the
        // run has returned.
        Field field = DBAStarter.class.getDeclaredField("dbaParams");
        field.setAccessible(true);
        return (DBAParams) field.get(starter);
    }

    private static Connection connect() throws Exception {
        Properties props = BackupDBUtil.getInstance().getDBProps(FileConstants.DBPARAMS_CONF);
        // Connects with the url, userName and password from the DB params file.
        return DriverManager.getConnection(props.getProperty("url"), props.getProperty("userName"), props.getProperty("password"));
    }

    private static void damage(String... statements) throws Exception {
        try (Connection con = connect(); Statement stmt = con.createStatement()) {
            for (String sql : statements) {
                stmt.execute(sql);
            }
        }
    }

    private static String value(String sql) throws Exception {
        try (Connection con = connect(); Statement stmt = con.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            // Returns only the first column of the first row; null means no row, which tests use
            // to prove that something is absent.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** Runs, checks each fix was recorded, then runs again: none of the fixed differences is found any more. */
    private DBAParams fixAndRescan(String table, SubTaskType... fixes) throws Exception {
        DBAParams first = run();
        // The table must be in fixedIssuesMap, or the lookup fails the test; the message prints
        // the whole map when a fix is missing.
        assertTrue(first.fixedIssuesMap.get(table).containsAll(Arrays.asList(fixes)), first.fixedIssuesMap.toString());
        DBAParams second = run();
        // For each table the first run fixed, the second run's diff must lack every fixed sub-task
        // type; other differences for that table may remain.
        for (Map.Entry<String, List<SubTaskType>> fixed : first.fixedIssuesMap.entrySet()) {
            Map<SubTaskType, Object> diff = second.tableDiffMap.get(fixed.getKey());
            assertTrue(diff == null || fixed.getValue().stream().noneMatch(diff::containsKey), fixed.getKey() + " " + diff);
        }
        return second;
    }

    @Test
    void tdFixes() throws Exception {
        // Only rows of ColumnDetails and ConstraintDefinition change, so the database tables
        // themselves stay intact and only TD fixes are expected.
        damage("DELETE FROM ColumnDetails WHERE COLUMN_NAME = 'IPADDRESS'",
                "DELETE FROM ConstraintDefinition WHERE CONSTRAINT_NAME = 'Device_FK1'",
                "UPDATE ColumnDetails SET MAX_SIZE = 50, NULLABLE = true WHERE COLUMN_NAME = 'NAME' AND TABLE_ID = (SELECT TABLE_ID FROM TableDetails WHERE TABLE_NAME = 'Device')",
                "DELETE FROM ConstraintDefinition WHERE CONSTRAINT_NAME = 'Interface_UK1'");
        fixAndRescan("Device", SubTaskType.COLUMN_MISSING_IN_TD, SubTaskType.FK_MISSING_IN_TD, SubTaskType.COLUMN_MAX_SIZE_MISMATCH_IN_TD,
                SubTaskType.COLUMN_NOT_NULL_MISMATCH_IN_TD);
        // The restored TD rows must match the definitions again: IPADDRESS at 50, Device NAME at
        // 100 and not nullable, Device_FK1 linking VENDOR_ID to Vendor.ID, and Interface_UK1 on
        // DEVICE_ID and then IFNAME.
        assertEquals("50", value("SELECT MAX_SIZE FROM ColumnDetails WHERE COLUMN_NAME = 'IPADDRESS'"));
        assertEquals("100 false", value("SELECT MAX_SIZE || ' ' || NULLABLE FROM ColumnDetails c JOIN TableDetails t ON t.TABLE_ID = c.TABLE_ID WHERE TABLE_NAME = 'Device' AND COLUMN_NAME = 'NAME'"));
        assertEquals("Vendor VENDOR_ID ID", value("SELECT REFERENCE_TABLE || ' ' || COLUMN_NAME || ' ' || REF_COLUMN_NAME FROM ConstraintDefinition d JOIN FKDefinition f ON f.CONSTRAINT_ID = d.CONSTRAINT_ID JOIN ColumnDetails c ON c.COLUMN_ID = f.COLUMN_ID WHERE CONSTRAINT_NAME = 'Device_FK1'"));
        assertEquals("DEVICE_ID,IFNAME", value("SELECT string_agg(COLUMN_NAME, ',' ORDER BY POSITION) FROM ConstraintDefinition d JOIN UniqueKeyDefinition u ON u.UNIQUE_CONS_ID = d.CONSTRAINT_ID JOIN ColumnDetails c ON c.COLUMN_ID = u.COLUMN_ID WHERE CONSTRAINT_NAME = 'Interface_UK1'"));
        assertTrue(result);
    }

    @Test
    void dbFixes() throws Exception {
        // Each statement breaks one thing in the database: a table, a column, a type length, an FK
        // with a column type, an index, plus one index that should not exist.
        damage("DROP TABLE DeviceGroupMember", "ALTER TABLE Interface DROP COLUMN MTU", "ALTER TABLE Vendor ALTER COLUMN DISPLAYNAME TYPE VARCHAR(50)",
                "ALTER TABLE Device DROP CONSTRAINT Device_FK1, ALTER COLUMN STATUS TYPE VARCHAR(10)", "DROP INDEX Interface_IDX1",
                "CREATE INDEX Device_IDX9 ON Device (CREATED)");
        fixAndRescan("Device", SubTaskType.FK_MISSING_IN_DB, SubTaskType.COLUMN_DATA_TYPE_MISMATCH_IN_DB, SubTaskType.INDEX_EXCESS_IN_DB);
        // PostgreSQL folds unquoted names to lower case, so the catalog queries use lower-case
        // names; the recreated table must have its PK and both of its FKs.
        assertEquals("devicegroupmember_fk1,devicegroupmember_fk2,devicegroupmember_pk", value("SELECT string_agg(conname, ',' ORDER BY conname) FROM pg_constraint WHERE conrelid = 'devicegroupmember'::regclass"));
        assertEquals("integer 1500", value("SELECT data_type || ' ' || column_default FROM information_schema.columns WHERE table_name = 'interface' AND column_name = 'mtu'"));
        assertEquals("200", value("SELECT character_maximum_length FROM information_schema.columns WHERE table_name = 'vendor' AND column_name = 'displayname'"));
        assertEquals("integer", value("SELECT data_type FROM information_schema.columns WHERE table_name = 'device' AND column_name = 'status'"));
        assertEquals("device_fk1", value("SELECT conname FROM pg_constraint WHERE conrelid = 'device'::regclass AND contype = 'f'"));
        // Only interface_idx1 may be left: the aggregate over both names shows that the extra
        // device_idx9 was dropped and the lost index rebuilt.
        assertEquals("interface_idx1", value("SELECT string_agg(indexname, ',') FROM pg_indexes WHERE indexname IN ('interface_idx1', 'device_idx9')"));
    }

    @Test
    void missingColumnIsAddedBeforeItsIndex() throws Exception {
        // PostgreSQL drops an index together with the column it covers, so the run must bring back
        // both, the column before its index.
        damage("ALTER TABLE Device DROP COLUMN IPADDRESS");
        fixAndRescan("Device", SubTaskType.COLUMN_MISSING_IN_DB, SubTaskType.INDEX_MISSING_IN_DB);
        assertEquals("device_idx1", value("SELECT indexname FROM pg_indexes WHERE indexname = 'device_idx1'"));
        assertTrue(result);
    }

    @Test
    void schemaTableFixKeepsItsLoadedMasterTable() throws Exception {
        // Appends a DeviceNote table with a PK and an FK to Device to the schema file; the
        // database copy made below has no PK.
        Files.writeString(SCHEMA_CONF, new String(shippedSchema) + "CREATE TABLE DeviceNote (\n  ID INT NOT NULL,\n  DEVICE_ID BIGINT,\n"
                + "  CONSTRAINT DeviceNote_PK PRIMARY KEY (ID),\n  CONSTRAINT DeviceNote_FK1 FOREIGN KEY (DEVICE_ID) REFERENCES Device (ID)\n);\n");
        // The size change on Device NAME gives a TD difference on the FK's master table in the
        // same run.
        damage("CREATE TABLE DeviceNote (ID INT NOT NULL, DEVICE_ID BIGINT, CONSTRAINT DeviceNote_FK1 FOREIGN KEY (DEVICE_ID) REFERENCES Device (ID))",
                "UPDATE ColumnDetails SET MAX_SIZE = 50 WHERE COLUMN_NAME = 'NAME' AND TABLE_ID = (SELECT TABLE_ID FROM TableDetails WHERE TABLE_NAME = 'Device')");
        DBAParams params = run();
        assertTrue(params.fixedIssuesMap.get("DeviceNote").contains(SubTaskType.PK_MISSING_IN_DB), params.fixedIssuesMap.toString());
        // Device stays loaded after DeviceNote's key is built, so its table details can still be fixed.
        assertTrue(params.fixedIssuesMap.get("Device").contains(SubTaskType.COLUMN_MAX_SIZE_MISMATCH_IN_TD), params.fixedIssuesMap.toString());
        assertTrue(result);
    }

    @Test
    void dataFixesWithBackupsAndAudit() throws Exception {
        // One null value, one duplicate row after its UK is dropped, and one orphan row after its
        // FK is dropped. PostgreSQL rejects putting each constraint back while its bad row
        // remains.
        damage("ALTER TABLE Device ALTER COLUMN STATUS DROP NOT NULL", "UPDATE Device SET STATUS = NULL WHERE ID = 2",
                "ALTER TABLE DeviceGroup DROP CONSTRAINT DeviceGroup_UK1", "INSERT INTO DeviceGroup (ID, GROUPNAME, ISDYNAMIC) VALUES (2, 'core', false)",
                "ALTER TABLE DeviceGroupMember DROP CONSTRAINT DeviceGroupMember_FK2", "INSERT INTO DeviceGroupMember (GROUP_ID, DEVICE_ID) VALUES (1, 99)");
        DBAParams first = run();
        assertTrue(first.fixedIssuesMap.get("Device").containsAll(List.of(SubTaskType.COLUMN_NULL_ROWS_IN_DB, SubTaskType.COLUMN_NOT_NULL_MISMATCH_IN_DB)));
        assertTrue(first.fixedIssuesMap.get("DeviceGroup").containsAll(List.of(SubTaskType.FIND_DUPLICATE_ROWS, SubTaskType.UK_MISMATCH_IN_DB)));
        assertTrue(first.fixedIssuesMap.get("DeviceGroupMember").containsAll(List.of(SubTaskType.FIND_ORPHANED_ROWS, SubTaskType.FK_MISSING_IN_DB)));
        // STATUS of row 2 now holds 1 and the column is NOT NULL again; the next two checks show
        // the duplicate and the orphan gone.
        assertEquals("1 NO", value("SELECT (SELECT STATUS FROM Device WHERE ID = 2) || ' ' || is_nullable FROM information_schema.columns WHERE table_name = 'device' AND column_name = 'status'"));
        assertEquals("1", value("SELECT COUNT(*) FROM DeviceGroup"));
        assertEquals("0", value("SELECT COUNT(*) FROM DeviceGroupMember WHERE DEVICE_ID = 99"));
        // Audit files go to the last cleanup folder; a backup taken in another second has a folder of its own.
        File folder = new File(System.getProperty("DBAnalyzer_Cleanup_Dir"));
        // The folder named by the property must sit directly under CLEANUP.
        assertEquals(CLEANUP.getCanonicalPath(), folder.getParentFile().getCanonicalPath());
        assertTrue(Arrays.asList(folder.list()).containsAll(List.of("orphaned_audit.txt", "null_rows_audit.txt", "duplicate_audit.txt")));
        assertTrue(Files.readString(folder.toPath().resolve("orphaned_audit.txt")).contains("DeviceGroupMember"));
        // The last folder's backups are archived in its DBAnalyzer_Cleanup.zip; an earlier folder keeps its files.
        List<String> archived = new ArrayList<>();
        // Entry names may carry a folder prefix, so only the file name is compared.
        for (FileHeader header : new ZipFile(new File(folder, "DBAnalyzer_Cleanup.zip")).getFileHeaders()) {
            archived.add(new File(header.getFileName()).getName());
        }
        for (String table : List.of("Device", "DeviceGroup", "DeviceGroupMember")) {
            // A table's backup counts when it is archived or lies as a plain file in any folder
            // under CLEANUP.
            assertTrue(archived.contains(table + ".txt") || Arrays.stream(CLEANUP.listFiles()).anyMatch(dir -> new File(dir, table + ".txt").exists()), table);
        }
        DBAParams second = run();
        for (String table : List.of("Device", "DeviceGroup", "DeviceGroupMember")) {
            // After the fixes, the second run finds no difference at all for the three tables.
            assertTrue(second.tableDiffMap.getOrDefault(table, Map.of()).isEmpty(), second.tableDiffMap.toString());
        }
    }

    @Test
    void skippedTableLeftAloneAndFailedBlockingFixReturnsFalse() throws Exception {
        // Puts interface into the skip property for COLUMN_MISSING_IN_DB actions, so the dropped
        // MTU column must stay missing.
        Files.writeString(TASK_PROPS, new String(shippedProps).replace("ACTION_SKIP_COLUMN_MISSING_IN_DB_PGSQL=", "ACTION_SKIP_COLUMN_MISSING_IN_DB_PGSQL=interface"));
        // Turns on block for COLUMN_NULL_ROWS_IN_DB; with the MetaTable null row made below, the
        // run must return false and FROMTIME must stay null.
        Files.writeString(TASK_CONFIG, new String(shippedConfig).replace("<subtask name=\"COLUMN_NULL_ROWS_IN_DB\" scan=\"true\" action=\"true\" block=\"false\"/>",
                "<subtask name=\"COLUMN_NULL_ROWS_IN_DB\" scan=\"true\" action=\"true\" block=\"true\"/>"));
        damage("ALTER TABLE Interface DROP COLUMN MTU", "ALTER TABLE MetaTable ALTER COLUMN FROMTIME DROP NOT NULL", "UPDATE MetaTable SET FROMTIME = NULL WHERE ID = 1");
        DBAParams params = run();
        assertFalse(result);
        assertNull(value("SELECT column_name FROM information_schema.columns WHERE table_name = 'interface' AND column_name = 'mtu'"));
        assertTrue(params.tableDiffMap.get("Interface").containsKey(SubTaskType.COLUMN_MISSING_IN_DB));
        // fixedIssuesMap may be null when the run fixed nothing.
        assertTrue(params.fixedIssuesMap == null || !params.fixedIssuesMap.containsKey("Interface"));
        assertNull(value("SELECT FROMTIME FROM MetaTable WHERE ID = 1"));
    }

    @Test
    void corruptTableRepaired() throws Exception {
        // The path is built from the server's data directory, so the test must run where that file
        // can be reached.
        String file = value("SELECT current_setting('data_directory') || '/' || pg_relation_filepath('interface')");
        // No write of the file may be pending when it goes, or the next checkpoint stops the server.
        try (Connection con = connect(); Statement stmt = con.createStatement()) {
            stmt.execute("CHECKPOINT");
        }
        Files.delete(Paths.get(file));
        // Only FIND_TABLE_CORRUPTION is required for Interface, and the repaired table comes back
        // empty, so its rows are not recovered.
        fixAndRescan("Interface", SubTaskType.FIND_TABLE_CORRUPTION);
        assertEquals("0", value("SELECT COUNT(*) FROM Interface"));
    }
}
