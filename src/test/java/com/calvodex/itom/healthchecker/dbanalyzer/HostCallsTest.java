/*
 * Runs the whole analyzer against a sample PostgreSQL database for each type the host can start.
 * Outcomes are checked through the returned flag, captured log lines, the diff report file and
 * direct SQL. Each test rebuilds the sample, then alters data or columns with SQL so a given check
 * must find, block or repair something. exec opens its own JDBC connection from
 * conf/database_params.conf for every statement. report follows the log to the run's folder and
 * report file, and tablesUnder picks the table line under one sub-task heading.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.itom.healthchecker.dbanalyzer.DBAConstants.DBAType;

import host.HostExample;
import host.SampleSetup;

import java.io.FileInputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs 20 to 23: the runs the host starts through `new DBAStarter(type).doDBHealthCheck(props)`, with the props
 * host.HostExample builds (for PPM from the sample patch Patch/1.1/inventory). Each test starts from a fresh sample
 * database and plants what it needs with SQL.
 */
class HostCallsTest {

    /**
     * Cleared at the start of each run, so it holds only the latest run's lines even in tests that
     * run twice.
     */
    private final List<String> log = new ArrayList<>();

    @BeforeEach
    void freshSample() throws Exception {
        SampleSetup.setup(null);
        // Every run sees this base build number; the pre-analysis hook test overrides it with a
        // lower one.
        System.setProperty("BaseBuildNumber", "127400");
    }

    /** Each host run is a process of its own; here the properties the host and the analyzer set stay in the JVM. */
    @AfterEach
    void clearHostProperties() {
        for (String key : new String[]{"server.dir", "patchversion", "context", "isAllowDBChanges", "BaseBuildNumber", "DBAnalyzer_Cleanup_Dir"}) {
            System.clearProperty(key);
        }
    }

    private boolean run(DBAType type, Properties props) {
        DBAStarter starter = new DBAStarter(type);
        Logger.getLogger("dbanalyzer").addHandler(new Handler() {
            public void publish(LogRecord r) {
                log.add(r.getLevel() + " " + new SimpleFormatter().formatMessage(r));
            }
            public void flush() {}
            public void close() {}
        });
        // Cleared after the handler is attached; handlers from earlier runs in the same test still
        // write here, so clearing keeps only this run's lines.
        log.clear();
        return starter.doDBHealthCheck(props);
    }

    // Job 20: PPM, granular block analysis against the patch's dictionary diff

    @Test
    void ppmKeepsABlockedIssueOnAColumnThePatchChangesAndReleasesOneOnAnUntouchedColumn() throws Exception {
        // Widening to 300 lets a 250-character value in; the run later fails to shrink the column
        // back to 200.
        exec("ALTER TABLE Vendor ALTER COLUMN DISPLAYNAME TYPE VARCHAR(300)");
        exec("UPDATE Vendor SET DISPLAYNAME = ? WHERE ID = ?", "x".repeat(250), 2L);   // the shrink back to 200 fails
        // Dropping NOT NULL lets the NULL row below in, and that row has no default to fall back
        // on.
        exec("ALTER TABLE Vendor ALTER COLUMN NAME DROP NOT NULL");
        exec("INSERT INTO Vendor (ID, NAME) VALUES (?, NULL)", 3L);                    // NULL rows without a default
        assertFalse(run(DBAType.PPM, HostExample.hostProps(DBAType.PPM)));
        assertTrue(logged("Reloading [ dbataskconfig.xml ] from PPM") && logged("Loading dbatask.properties from PPM"));
        String report = report();
        // Only the DISPLAYNAME size issue stays blocked, because the patch diff touches that
        // column; the NULL issue on NAME is released since NAME is untouched.
        assertTrue(report.contains("Tablename :: [ Vendor ] Blocked Issues :: [ [COLUMN_MAX_SIZE_MISMATCH_IN_DB] ]"), report);
        assertTrue(logged("COLUMN WITH MISMATCH DISPLAYNAME IS MODIFIED OR DROPPED."));
        assertFalse(logged("COLUMN WITH MISMATCH NAME"));
    }

    // Job 21: PPM, new-change analysis of the existing data

    @Test
    @SuppressWarnings("unchecked")
    void ppmPassesOnCleanDataAndBlocksEachNewChangeTheDataBreaks() throws Exception {
        assertTrue(run(DBAType.PPM, HostExample.hostProps(DBAType.PPM)), log::toString);
        // No "Diff report" line was logged, so report gives "".
        assertEquals("", report());

        // Each statement breaks one change in the patch diff; the trailing notes name the change
        // each one defeats.
        exec("UPDATE Device SET IPADDRESS = NULL WHERE ID = ?", 1L);                    // Device.IPADDRESS becomes NOT NULL
        exec("UPDATE Vendor SET DISPLAYNAME = ? WHERE ID = ?", "Acme Networks", 2L);      // Vendor.DISPLAYNAME becomes unique
        exec("UPDATE DeviceGroup SET DESCRIPTION = ? WHERE ID = ?", "x".repeat(150), 1L); // DeviceGroup.DESCRIPTION 250 -> 100
        exec("INSERT INTO DeviceGroup (ID, GROUPNAME) VALUES (?, ?)", 2L, "edge");
        exec("INSERT INTO DeviceGroupMember (GROUP_ID, DEVICE_ID) VALUES (?, ?)", 2L, 1L); // PK becomes (DEVICE_ID)
        exec("UPDATE Interface SET IFINDEX = ? WHERE ID = ?", 1, 12L);                   // Interface_UK1 becomes (DEVICE_ID, IFINDEX)
        Properties props = HostExample.hostProps(DBAType.PPM);
        // The patch's INTEGER -> BIGINT is convertible; INTEGER -> BOOLEAN is not, whatever the data (PostgreSQL).
        ((Map<String, Map<String, String>>) ((Properties) props.get("DDNewChangeDetails")).get("DDDTModifiedCol")).get("Interface").put("MTU", "BOOLEAN");
        assertFalse(run(DBAType.PPM, props));

        String report = report();
        String[][] expected = {{"NOT_NULL_ADDED_COLUMN", "Device", "NullColAction"}, {"UK_ADDED_COLUMN", "Vendor", "UniqueColAction"},
                {"MAX_SIZE_REDUCED_COLUMN", "DeviceGroup", "SizeRedAction"}, {"DATA_TYPE_MODIFIED_COLUMN", "Interface", "DataTypeCompAction"},
                {"PK_CONSTRAINT_MODIFIED_COLUMN", "DeviceGroupMember", "PKConsModAction"}, {"UK_CONSTRAINT_MODIFIED_COLUMN", "Interface", "UKConsModAction"}};
        // Each triple is a sub-task, the one table it must list and the action flow name expected
        // in the "not specified externally" log line.
        for (String[] subTask : expected) {
            // The line after each heading must end with exactly that one table in brackets.
            assertTrue(tablesUnder(report, subTask[0]).endsWith(":: [" + subTask[1] + "]"), subTask[0] + "\n" + report);
            assertTrue(logged(subTask[2] + " flow is not specified externally for tableName :: " + subTask[1]), subTask[2]);
            assertTrue(logged("SubTaskType :: " + subTask[0] + " - Issue resolved status [ false ] and block status for [ true ] for tableName :: " + subTask[1]), subTask[0]);
        }
    }

    // Job 22: PPM pre-analysis hook

    @Test
    void ppmBelowBaseBuild127316RemovesStaleIpslaEntries() throws Exception {
        // A value below the threshold in the test name, so the hook runs.
        System.setProperty("BaseBuildNumber", "127000");
        // Two TotalStatistics archive rows in MetaTable and a TableDetails row for the second
        // archive: the entries the cleanup must remove.
        exec("INSERT INTO MetaTable (ID, ARCHIVETABLENAME, LOOKUPTABLENAME, FROMTIME, ENDTIME) VALUES (?, ?, ?, ?, ?)", 10L, "TotalStatistics_1", "TotalStatistics", 0L, -1L);
        exec("INSERT INTO MetaTable (ID, ARCHIVETABLENAME, LOOKUPTABLENAME, FROMTIME, ENDTIME) VALUES (?, ?, ?, ?, ?)", 11L, "TotalStatistics_2", "TotalStatistics", 0L, -1L);
        exec("INSERT INTO TableDetails (TABLE_ID, TABLE_NAME, MODULENAME, TABLE_ORDER) VALUES (?, ?, ?, ?)", 200L, "TotalStatistics_2", "Inventory", 200);
        assertTrue(run(DBAType.PPM, HostExample.hostProps(DBAType.PPM)), log::toString);
        // For a SELECT, exec returns the first column of the first row, here a count.
        assertEquals(0, exec("SELECT COUNT(*) FROM MetaTable WHERE LOOKUPTABLENAME = ?", "TotalStatistics"));
        assertEquals(0, exec("SELECT COUNT(*) FROM TableDetails WHERE TABLE_NAME = ?", "TotalStatistics_2"));
        assertTrue(logged("handleIPSLAStaleEntriesInDB::IPSLA Stale cleanup completed"));
    }

    // Job 23: SCHEDULER, BACKUP and DBMIGRATION with their <type> settings

    @Test
    void schedulerOnlyReportsWhatItFinds() throws Exception {
        exec("ALTER TABLE Device ALTER COLUMN IPADDRESS TYPE VARCHAR(40)");
        assertTrue(run(DBAType.SCHEDULER, HostExample.hostProps(DBAType.SCHEDULER)), log::toString);
        String report = report();
        assertTrue(tablesUnder(report, "COLUMN_MAX_SIZE_MISMATCH_IN_DB").endsWith(":: [Device]"), report);
        // SCHEDULER scans only, so nothing is repaired and the column keeps its narrowed size.
        assertFalse(report.contains("Fixed Issues"), report);
        // information_schema holds the names lower-cased.
        assertEquals(40, exec("SELECT character_maximum_length FROM information_schema.columns WHERE table_name = ? AND column_name = ?", "device", "ipaddress"));
    }

    @Test
    void dbMigrationFixesWhatItFinds() throws Exception {
        exec("ALTER TABLE Device ALTER COLUMN IPADDRESS TYPE VARCHAR(40)");
        assertTrue(run(DBAType.DBMIGRATION, HostExample.hostProps(DBAType.DBMIGRATION)), log::toString);
        assertTrue(report().contains("Tablename :: [ Device ] Issues Fixed :: [ [COLUMN_MAX_SIZE_MISMATCH_IN_DB] ]"), report());
        // The column is back to the dictionary's size of 50.
        assertEquals(50, exec("SELECT character_maximum_length FROM information_schema.columns WHERE table_name = ? AND column_name = ?", "device", "ipaddress"));
    }

    @Test
    void backupRefusesWhileTheWebServerPortAnswers() throws Exception {
        Properties ports = new Properties();
        try (FileInputStream in = new FileInputStream(DBAConstants.SERVER_HOME + "/conf/port.properties")) {
            ports.load(in);
        }
        // Binding the configured web server port makes it answer while BACKUP runs;
        // try-with-resources releases it right after.
        try (ServerSocket server = new ServerSocket(Integer.parseInt(ports.getProperty("WEBSERVER_PORT")))) {
            assertFalse(run(DBAType.BACKUP, HostExample.hostProps(DBAType.BACKUP)));
        }
        assertTrue(logged("Server is running. Please stop and retry with the execution."));
        // Refused before the DB server is started.
        assertFalse(logged("Going to start DB server"));
    }

    private boolean logged(String part) {
        return log.stream().anyMatch(l -> l.contains(part));
    }

    /** The run's report, from the folder its logs were moved to ("" when no report was written). */
    private String report() throws Exception {
        // Every run must log its analyzer name, so orElseThrow fails the test when it is absent;
        // the regex strips everything through the prefix.
        String folder = log.stream().filter(l -> l.contains("analyzerName :: ")).findFirst().orElseThrow().replaceAll(".*analyzerName :: ", "");
        // Captures X from "Diff report X is created"; with no such line the empty string stays
        // empty.
        String file = log.stream().filter(l -> l.contains("Diff exists. Diff report ")).findFirst().orElse("").replaceAll(".*Diff report (\\S+) is created.*", "$1");
        return file.isEmpty() ? "" : Files.readString(Paths.get(DBAConstants.LOG_FOLDER_PATH, folder, file));
    }

    /** The "Table List" line the report writes under the sub-task's heading. */
    private static String tablesUnder(String report, String subTask) {
        String[] lines = report.split("\\R");
        // Stops one short of the end so lines[i + 1] always exists; a heading on the last line
        // yields "".
        for (int i = 0; i < lines.length - 1; i++) {
            if (lines[i].contains("SubTaskType :: " + subTask + " [")) {
                return lines[i + 1];
            }
        }
        return "";
    }

    private static int exec(String sql, Object... params) throws Exception {
        Properties db = new Properties();
        // The path is relative to the working directory, and the file is read again on every call.
        try (FileInputStream in = new FileInputStream("conf/database_params.conf")) {
            db.load(in);
        }
        try (Connection con = DriverManager.getConnection(db.getProperty("url"), db.getProperty("userName"), db.getProperty("password"));
             PreparedStatement stmt = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                stmt.setObject(i + 1, params[i]);
            }
            // When execute is true, the result is the first column of the first row, or -1 when
            // there are no rows. Otherwise it is the update count, for example 1 for a one-row
            // INSERT.
            if (stmt.execute()) {
                try (ResultSet rs = stmt.getResultSet()) {
                    return rs.next() ? rs.getInt(1) : -1;
                }
            }
            return stmt.getUpdateCount();
        }
    }
}
