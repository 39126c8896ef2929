/*
 * Tests DBAUtil.zipDBAnalyzerCleanup on a cleanup folder built by hand with two table backups and
 * three audit files. setUp recreates UpgradeBackupDetails so the archive password can be stored,
 * and it creates the folder under the name and system property that a backup leaves. tearDown
 * removes both. The first test reads the stored password back to open the zip and checks that only
 * the backups were archived, encrypted and then deleted. The second test drops the table and
 * checks that the backups are kept.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.stream.Collectors;

import jdbc.BackupDBUtil;
import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CleanupArchiveTest {

    /**
     * Audit files that must stay beside the archive rather than go into it.
     */
    private static final List<String> AUDIT_FILES = List.of("duplicate_audit.txt", "orphaned_audit.txt", "null_rows_audit.txt");
    /**
     * Backups that must go into the zip; each holds "1", a tab and its own name, so every entry
     * can be matched to its file.
     */
    private static final List<String> BACKUP_FILES = List.of("Device.txt", "Interface.txt");

    private File cleanupDir;
    private DBAParams dbaParams;

    @BeforeEach
    void setUp() throws Exception {
        // RelationalAPI gets its connection properties from the DB params file before the first
        // connection is opened.
        RelationalAPI.getInstance().setDBProps(BackupDBUtil.getInstance().getDBProps(FileConstants.DBPARAMS_CONF));
        DataDictionary persistence = DataDictionaryParser.getDataDictionary(DataDictionary.class.getResource("conf/data-dictionary.xml"));
        // Registers the UpgradeBackupDetails definition from the data dictionary resource under
        // that dictionary's name.
        MetaDataUtil.addTableDefinition(persistence.getName(), persistence.getTableDefinitionByName("UpgradeBackupDetails"));
        sql("DROP TABLE IF EXISTS UpgradeBackupDetails");
        // The table is recreated empty, so the only row read later is the one the archive step
        // stores.
        sql("CREATE TABLE UpgradeBackupDetails (ID BIGINT PRIMARY KEY, BACKUP_PASSWORD VARCHAR(255) NOT NULL, LAST_UPDATED TIMESTAMP NOT NULL)");

        // The folder and property as DBAActionUtil.takeBackup makes them (the path ends with a separator).
        String backupDir = DBAConstants.SERVER_HOME + File.separator + "Patch" + File.separator + "DBAnalyzer" + File.separator
                + "DBAnalyzer_Cleanup_" + new SimpleDateFormat("MMMd_HHmmss").format(new Date()) + File.separator;
        cleanupDir = new File(backupDir);
        // A run in the same second as another test's may have left the same folder.
        FileUtils.deleteDirectory(cleanupDir);
        cleanupDir.mkdirs();
        // The property names the folder just as a backup run leaves it; dbaParams carries nothing
        // but isWindows.
        System.setProperty("DBAnalyzer_Cleanup_Dir", backupDir);
        for (String name : BACKUP_FILES) {
            Files.writeString(new File(cleanupDir, name).toPath(), "1\t" + name + "\n");
        }
        for (String name : AUDIT_FILES) {
            Files.writeString(new File(cleanupDir, name).toPath(), "Duplicate :: TableName -  Device\n");
        }
        dbaParams = new DBAParams();
        // isWindows is true when os.name, lower-cased with the English locale, contains "windows".
        dbaParams.isWindows = System.getProperty("os.name").trim().toLowerCase(Locale.ENGLISH).indexOf("windows") >= 0;
    }

    @AfterEach
    void tearDown() throws Exception {
        System.clearProperty("DBAnalyzer_Cleanup_Dir");
        FileUtils.deleteDirectory(cleanupDir);
    }

    @Test
    void cleanupIsArchivedWithTheStoredPasswordAndOriginalsDeleted() throws Exception {
        DBAUtil.zipDBAnalyzerCleanup(dbaParams);

        String password;
        try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("SELECT ID, BACKUP_PASSWORD FROM UpgradeBackupDetails")) {
            assertTrue(rs.next(), "password row stored in UpgradeBackupDetails");
            // The password row is stored under ID 1.
            assertEquals(1L, rs.getLong("ID"));
            password = rs.getString("BACKUP_PASSWORD");
        }
        File zip = new File(cleanupDir, "DBAnalyzer_Cleanup.zip");
        // The stored password is needed to read the encrypted entries.
        try (ZipFile zipFile = new ZipFile(zip, password.toCharArray())) {
            List<FileHeader> headers = zipFile.getFileHeaders();
            assertTrue(headers.stream().allMatch(FileHeader::isEncrypted));
            // Entries are named folder/file, and the archive may hold only the two backups, not
            // the audit files.
            assertEquals(new TreeSet<>(BACKUP_FILES.stream().map(n -> cleanupDir.getName() + "/" + n).collect(Collectors.toList())),
                    headers.stream().map(FileHeader::getFileName).collect(Collectors.toCollection(TreeSet::new)));
            for (FileHeader header : headers) {
                try (InputStream in = zipFile.getInputStream(header)) {
                    // Each entry must hold its own file's line, e.g. "1", a tab and "Device.txt"
                    // for Device.txt.
                    assertEquals("1\t" + Path.of(header.getFileName()).getFileName() + "\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        }
        for (String name : BACKUP_FILES) {
            assertFalse(new File(cleanupDir, name).exists(), name + " deleted after archiving");
        }
        // The audit files stay outside the archive.
        for (String name : AUDIT_FILES) {
            assertTrue(new File(cleanupDir, name).exists(), name + " kept");
        }
    }

    @Test
    void originalsStayWhenThePasswordCannotBeStored() throws Exception {
        // Without the table, the password cannot be stored.
        sql("DROP TABLE UpgradeBackupDetails");

        DBAUtil.zipDBAnalyzerCleanup(dbaParams);

        // Only the backups are checked here; whether a zip was written is not.
        for (String name : BACKUP_FILES) {
            assertTrue(new File(cleanupDir, name).exists(), name + " kept when no password was stored");
        }
    }

    private static void sql(String sql) throws Exception {
        // Each call opens and closes its own connection through RelationalAPI.
        try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
            st.execute(sql);
        }
    }
}
