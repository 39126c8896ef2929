/*
 * Runs DBAStarter.doDBHealthCheck the way a host does and checks, through captured log lines
 * alone, that three things end the run before any database work: refused consent, a disabled type
 * and a broken configuration. Tests write their own contents over the working task config and task
 * properties files. keepShippedFiles reads the originals once before any test. restore writes them
 * back and resets standard input after every test, so no test sees another's edits. run attaches a
 * handler to the shared "dbanalyzer" logger, and logged searches what that handler collected.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.itom.healthchecker.dbanalyzer.DBAConstants.DBAType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Jobs 1 and 2: the standalone consent and the configuration DBAStarter reads for a type. Every run
 * here stops before the database (refused consent, a disabled type or a bad configuration). The
 * configuration files of the working dir's conf/ are rewritten by some tests and restored after each.
 */
class ConfigurationTest {

    private static final Path TASK_CONFIG = Paths.get(DBAConstants.TASKCONFIG_FILE_PATH);
    private static final Path TASK_PROPS = Paths.get(DBAConstants.TASKPROPS_FILE_PATH);
    private static byte[] shippedConfig, shippedProps;

    /**
     * Standard input as it stood when this test instance was built, which is before the consent
     * test swaps it; restore puts it back.
     */
    private final InputStream stdin = System.in;
    /**
     * Each line is the level, a space, the formatted message and, when a throwable is attached, a
     * space and its toString.
     */
    private final List<String> log = new ArrayList<>();

    @BeforeAll
    static void keepShippedFiles() throws Exception {
        shippedConfig = Files.readAllBytes(TASK_CONFIG);
        shippedProps = Files.readAllBytes(TASK_PROPS);
    }

    @AfterEach
    void restore() throws Exception {
        // Files.write with no options creates the file when it is missing, so this also brings
        // back the properties file a test deleted.
        Files.write(TASK_CONFIG, shippedConfig);
        Files.write(TASK_PROPS, shippedProps);
        System.setIn(stdin);
    }

    /** Runs the health check for the type as the host does, collecting the log lines of the run. */
    private boolean run(DBAType type, Properties props) {
        DBAStarter starter = new DBAStarter(type);
        Logger.getLogger("dbanalyzer").addHandler(new Handler() {
            public void publish(LogRecord r) {
                // formatMessage fills in the record's parameters, giving lines such as "INFO
                // getConsent() returned false. Hence DBAnalyzer not invoked." that the tests
                // compare in full.
                log.add(r.getLevel() + " " + new SimpleFormatter().formatMessage(r) + (r.getThrown() == null ? "" : " " + r.getThrown()));
            }
            public void flush() {}
            public void close() {}
        });
        // The type goes in as the enum itself rather than its name, so put is used; setProperty
        // accepts only strings.
        props.put("DBAType", type);
        return starter.doDBHealthCheck(props);
    }

    private String logged(String part) {
        // Gives the first matching line, or "" when none matches, so assertEquals("", logged(x))
        // proves the phrase never appeared.
        return log.stream().filter(l -> l.contains(part)).findFirst().orElse("");
    }

    private static void writeConfig(String typeXml) throws Exception {
        // The whole file becomes one root holding only the given type, so every other type
        // disappears from the configuration.
        Files.writeString(TASK_CONFIG, "<dbaconfig>" + typeXml + "</dbaconfig>");
    }

    // Job 1: consent

    @ParameterizedTest
    @ValueSource(strings = {"2\n", ""})
    void refusedOrMissingConsentReturnsFalseBeforeAnyDbWork(String answer) {
        // The first case answers "2" and the second gives an immediately empty stream; both must
        // lead to a false return.
        System.setIn(new ByteArrayInputStream(answer.getBytes(UTF_8)));
        assertFalse(run(DBAType.STANDALONE, new Properties()));
        assertTrue(log.contains("INFO getConsent() returned false. Hence DBAnalyzer not invoked."), log::toString);
        // Neither the database-detection message nor the DB start message may appear, showing the
        // run stopped before the database.
        assertEquals("", logged("isPgSQLDB"));
        assertEquals("", logged("start DB"));
    }

    // Job 2: configuration

    @Test
    void shippedSchedulerBuildsWithItsScheduleAndDisabledTypeReturnsTrue() throws Exception {
        // Only the SCHEDULER enabled attribute is flipped, so its shipped schedule and tasks are
        // still read. If the exact text is absent, replace changes nothing and the
        // isDBAEnabled=false check fails.
        Files.writeString(TASK_CONFIG, new String(shippedConfig, UTF_8)
                .replace("<type name=\"SCHEDULER\" enabled=\"true\">", "<type name=\"SCHEDULER\" enabled=\"false\">"));
        // A disabled type is not an error: the run returns true without executing.
        assertTrue(run(DBAType.SCHEDULER, new Properties()), log::toString);
        String conf = logged("dbaType=SCHEDULER");
        assertTrue(conf.contains("isDBAEnabled=false"), conf);
        assertTrue(conf.contains("startDelay='30'") && conf.contains("scheduleFrequency='1440'"), conf);
        assertTrue(conf.contains("subTaskType = FIND_TABLE_CORRUPTION | isScan = true | isAction = false"), conf);
        assertFalse(conf.contains("isAction = true"), "SCHEDULER scans only");
        assertTrue(log.contains("CONFIG DBA is currently disabled. Hence returning without execution."));
        assertEquals("", logged("start DB"));
    }

    @Test
    void typeSettingsTasksSubTasksListsAndLogFolderCountAreRead() throws Exception {
        // The typeprops cover audit, dynamic tables, the log folder count and every scan and skip
        // list. The task-level scan="false" sits beside a sub-task that keeps its own scan
        // default.
        writeConfig("<type name=\"BACKUP\" enabled=\"false\">"
                + "<typeprop name=\"do.audit\" value=\"false\"/><typeprop name=\"skip.dynamic.tables\" value=\"true\"/>"
                + "<typeprop name=\"maintain.log.folder.count\" value=\"2\"/>"
                + "<typeprop name=\"scan.dd.tables\" value=\"Device,Vendor\"/><typeprop name=\"additional.dd.tables\" value=\"Interface\"/>"
                + "<typeprop name=\"skip.dd.tables\" value=\"DeviceStats\"/><typeprop name=\"scan.schema.tables\" value=\"AuditTrail\"/>"
                + "<typeprop name=\"skip.schema.tables\" value=\"AuditDetail\"/>"
                + "<task name=\"COLUMN_ANALYSIS\" scan=\"false\">"
                + "<taskprop name=\"skip.tables.pgsql\" value=\"Device\"/><taskprop name=\"skip.tables.mssql\" value=\"Vendor\"/>"
                + "<subtask name=\"COLUMN_NULL_ROWS_IN_DB\" action=\"true\" block=\"true\"/></task>"
                + "<task name=\"DUPLICATE_ROW_ANALYSIS\"><subtask name=\"FIND_DUPLICATE_ROWS\" scan=\"false\"/></task></type>");
        // The PGSQL value carries surrounding spaces; the expected actionSkipTables = [device]
        // shows it trimmed and lower-cased, and only that entry is expected in the action list.
        Files.writeString(TASK_PROPS, "ACTION_SKIP_COLUMN_NULL_ROWS_IN_DB_PGSQL= Device \nACTION_SKIP_COLUMN_NULL_ROWS_IN_DB_MSSQL=Vendor\n"
                + "ACTION_WHITELIST_FIND_DUPLICATE_ROWS=Vendor\n");
        File logs = new File(DBAConstants.LOG_FOLDER_PATH);
        FileUtils.deleteDirectory(logs);
        // Three earlier run folders exist before the run; their names sort by suffix, and 000003
        // sorts last.
        for (String old : new String[] {"DBAnalyzer_20000101_000001", "DBAnalyzer_20000101_000002", "DBAnalyzer_20000101_000003"}) {
            new File(logs, old).mkdirs();
        }
        Properties props = new Properties();
        // A skip list passed in the props wins over the typeprop: the expected schemaTablesToSkip
        // is [licenseusage], not [auditdetail].
        props.setProperty("skip.schema.tables", "LicenseUsage");

        assertTrue(run(DBAType.BACKUP, props), log::toString);
        String conf = logged("dbaType=BACKUP");
        for (String expected : new String[] {"isAudit=false", "skipDynamicTables=true",
                "DBATask [taskType=COLUMN_ANALYSIS, isScan=false, skipTables=[device]",
                "DBATask [taskType=DUPLICATE_ROW_ANALYSIS, isScan=true, skipTables=null",
                "subTaskType = COLUMN_NULL_ROWS_IN_DB | isScan = true | isAction = true | isBlock = true | skipTablesCount = ''"
                        + " | skipTables = [] | actionSkipTablesCount = 1 | actionSkipTables = [device] | actionWhiteListTablesCount = ''",
                "subTaskType = FIND_DUPLICATE_ROWS | isScan = false | isAction = false | isBlock = false",
                "actionSkipTables = [] | actionWhiteListTablesCount = 1 | actionWhiteListTables = [vendor]",
                "COLUMN_NULL_ROWS_IN_DB=COLUMN_ANALYSIS", "FIND_DUPLICATE_ROWS=DUPLICATE_ROW_ANALYSIS",
                "ddTablesToScanCount=3", "ddTablesToSkip=[devicestats]", "schemaTablesToScan=[audittrail]",
                "schemaTablesToSkip=[licenseusage]"}) {
            // ddTablesToScanCount=3 comes from the two scan.dd.tables names plus the one
            // additional.dd.tables name.
            assertTrue(conf.contains(expected), expected + " in " + conf);
        }
        assertTrue(conf.contains("Interface") && conf.contains("Device") && conf.contains("Vendor"), "scan.dd.tables keep their case");
        // A count of 2 keeps the newest old folder and then adds this run's folder.
        String analyzerName = logged("analyzerName :: ").replace("INFO analyzerName :: ", "");
        List<String> folders = Arrays.asList(logs.list());
        // Worked through: there are 3 old folders, the two older ones are removed, and 1 new
        // folder is added, giving 2.
        assertEquals(2, folders.size(), folders::toString);
        assertTrue(folders.contains("DBAnalyzer_20000101_000003") && folders.contains(analyzerName), folders::toString);
    }

    /**
     * Each row gives the type name written to the config, extra typeprops, whether to delete the
     * properties file and the reason expected in the log. In a CsvSource, '' is an empty string.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "STANDALONE|''|false|Provide DBA type is not configured",
        "BACKUP|<typeprop name=\"additional.dd.tables\" value=\"Device\"/>|false|Additional DD tables cannot be given when scan DD tables is emtpy",
        "BACKUP|<typeprop name=\"additional.schema.tables\" value=\"AuditTrail\"/>|false|Additional schema tables cannot be given when scan schema tables is emtpy",
        "BACKUP|''|true|dbatask.properties is missing."})
    void badConfigurationEndsInFalseWithTheReasonLogged(String typeName, String typeProps, boolean dropProps, String reason) throws Exception {
        // The run always asks for BACKUP, so the STANDALONE row leaves BACKUP unconfigured.
        writeConfig("<type name=\"" + typeName + "\" enabled=\"false\">" + typeProps + "<task name=\"TABLE_ANALYSIS\"/></type>");
        if (dropProps) {
            // restore recreates the deleted file after the test.
            Files.delete(TASK_PROPS);
        }
        assertFalse(run(DBAType.BACKUP, new Properties()));
        // The reason must appear inside the one configuration-loading exception line, not just
        // anywhere in the log.
        assertTrue(logged("Exception occurred while trying to load configurations").contains(reason), log::toString);
        assertEquals("", logged("start DB"));
    }
}
