/*
 * Parses a DatabaseSchema.conf file into the analyzer's shared DBAParams maps. readStatements
 * strips "--" comments and splits the text on semicolons. Each statement is then matched whole
 * against the CREATE TABLE or CREATE INDEX pattern. split cuts table bodies at top-level commas
 * into column definitions and constraints. getTableDetailsFromDatabaseSchema fills
 * tableDefinitionFromDBSchemaConf and dbSchemaTablevsColumnType, and keeps TEXT columns in this
 * reader's own map for later getTextColumns calls, while getSchemaTables and getSchemaDDTables
 * only list table names.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the tables that DatabaseSchema.conf files create outside the data dictionaries: PostgreSQL "CREATE TABLE
 * name (...);" and "CREATE INDEX name ON table (cols);" statements. Names are kept as written; column types become
 * the generic names DatabaseReader gives back for PostgreSQL, and dbSchemaTablevsColumnType keeps the raw types.
 */
public class DBSchemaReader {

    private static Logger logger = Logger.getLogger(DBAConstants.LOGGER_NAME);

    /**
     * Every pattern ignores case and lets a dot cross newlines, since one statement in the file
     * can span several lines.
     */
    private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
    /**
     * Matches a whole statement: group 1 is the table name and group 2 the body. The greedy .*
     * runs to the last closing parenthesis, so nested ones such as DECIMAL(10,2) stay inside the
     * body.
     */
    private static final Pattern CREATE_TABLE = Pattern.compile("CREATE\\s+TABLE\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?(\\w+)\\s*\\((.*)\\)", FLAGS);
    /**
     * Group 1 is the index name, group 2 the table and group 3 the column list; UNIQUE is accepted
     * but not recorded on the IndexDefinition.
     */
    private static final Pattern CREATE_INDEX = Pattern.compile("CREATE\\s+(?:UNIQUE\\s+)?INDEX\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?(\\w+)\\s+ON\\s+(\\w+)\\s*\\((.*)\\)", FLAGS);
    /**
     * Matches a whole body part that starts with an optional CONSTRAINT name and then a key kind.
     * Groups 3 to 5 are the local columns, the referenced table and the referenced columns, and
     * group 6 keeps the rest for the ON DELETE search; "ID INT PRIMARY KEY" does not match because
     * matches() needs the kind at the start.
     */
    private static final Pattern CONSTRAINT = Pattern.compile("(?:CONSTRAINT\\s+(\\w+)\\s+)?(PRIMARY\\s+KEY|UNIQUE|FOREIGN\\s+KEY)\\s*\\(([^)]*)\\)(?:\\s*REFERENCES\\s+(\\w+)\\s*\\(([^)]*)\\))?(.*)", FLAGS);
    /**
     * The lookahead turns away CONSTRAINT and CHECK parts; group 1 is the name without double
     * quotes, group 2 the type word, group 3 the first number in its parentheses and group 4 the
     * options. For "NAME VARCHAR(100) NOT NULL" these are NAME, VARCHAR, 100 and " NOT NULL";
     * PRECISION is dropped, so DOUBLE PRECISION gives DOUBLE.
     */
    private static final Pattern COLUMN = Pattern.compile("(?!CONSTRAINT\\b|CHECK\\b)\"?(\\w+)\"?\\s+(\\w+)(?:\\s+PRECISION)?\\s*(?:\\(\\s*(\\d+)[^)]*\\))?(.*)", FLAGS);
    /**
     * A quoted default may hold doubled quotes, as in 'it''s'; an unquoted one ends at the first
     * whitespace, as in 1500.
     */
    private static final Pattern DEFAULT = Pattern.compile("DEFAULT\\s+('(?:[^']|'')*'|\\S+)", FLAGS);
    /**
     * Several spaces between the words are allowed here and collapsed before the DELETE_RULES
     * lookup.
     */
    private static final Pattern ON_DELETE = Pattern.compile("ON\\s+DELETE\\s+(NO\\s+ACTION|CASCADE|SET\\s+NULL|SET\\s+DEFAULT)", FLAGS);
    /** Delete rules by the codes of ForeignKeyDefinition.setConstraints. */
    private static final List<String> DELETE_RULES = Arrays.asList("NO ACTION", "CASCADE", "SET NULL", "SET DEFAULT");
    /** PostgreSQL types that DatabaseReader reports under another generic name; other types keep their own. */
    private static final Map<String, String> GENERIC_TYPES = new HashMap<>();

    static {
        // Each comma-separated pair reads raw=generic, so VARCHAR is stored as CHAR and BYTEA as
        // SCHAR.
        for (String pair : "VARCHAR=CHAR,TEXT=CHAR,CITEXT=CHAR,INET=CHAR,INT=INTEGER,SERIAL=INTEGER,BIGSERIAL=BIGINT,SMALLINT=TINYINT,NUMERIC=DECIMAL,REAL=FLOAT,BYTEA=SCHAR".split(",")) {
            GENERIC_TYPES.put(pair.split("=")[0], pair.split("=")[1]);
        }
    }

    /**
     * The maps written by this reader belong to the caller's DBAParams, so its results outlive the
     * reader.
     */
    private DBAParams dbaParams;

    /** TEXT columns per schema table (names as written), filled by getTableDetailsFromDatabaseSchema. */
    private Map<String, List<String>> textColumns = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    protected DBSchemaReader(DBAParams dbaParams) {
        this.dbaParams = dbaParams;
    }

    /**
     * Returns the lower-case names of the tables the file creates, in a list the caller may change;
     * a missing file gives an empty list.
     */
    protected List<String> getSchemaTables(String schemaConfPath) throws Exception {
        List<String> schemaTables = new ArrayList<>();
        for (String statement : readStatements(schemaConfPath)) {
            Matcher table = CREATE_TABLE.matcher(statement);
            // Only a statement that is a CREATE TABLE from start to end counts, and the name is
            // lower-cased here, while getTableDetailsFromDatabaseSchema keeps it as written.
            if (table.matches()) {
                schemaTables.add(table.group(1).toLowerCase());
            }
        }
        return schemaTables;
    }

    /** Returns the lower-case names of the schema tables that tableDefinitionFromDD also holds. */
    protected List<String> getSchemaDDTables(String schemaConfPath) throws Exception {
        List<String> schemaDDTables = new ArrayList<>();
        // Re-reads the file through getSchemaTables and looks each lower-cased name up as it is.
        for (String tableName : getSchemaTables(schemaConfPath)) {
            if (dbaParams.tableDefinitionFromDD.containsKey(tableName)) {
                schemaDDTables.add(tableName);
            }
        }
        return schemaDDTables;
    }

    /**
     * Puts a TableDefinition per created table into tableDefinitionFromDBSchemaConf and the raw type
     * of each column (upper-case, e.g. SERIAL, VARCHAR, CITEXT) into dbSchemaTablevsColumnType.
     */
    protected void getTableDetailsFromDatabaseSchema(String moduleName, String schemaConfPath) throws Exception {
        // Statements are handled in file order, so a CREATE INDEX finds its table only when that
        // table's CREATE TABLE came earlier in this file or in an earlier call.
        for (String statement : readStatements(schemaConfPath)) {
            Matcher table = CREATE_TABLE.matcher(statement);
            Matcher index = CREATE_INDEX.matcher(statement);
            if (table.matches()) {
                // The key is the table name as written in the file, e.g. Device rather than
                // device.
                TableDefinition tableDefinition = getTableDefinition(moduleName, table.group(1), table.group(2));
                dbaParams.tableDefinitionFromDBSchemaConf.put(tableDefinition.getTableName(), tableDefinition);
            } else if (index.matches() && dbaParams.tableDefinitionFromDBSchemaConf.containsKey(index.group(2))) {
                // Reached only for an index whose table is already in the map; an index on any
                // other table falls through to the FINE log below.
                IndexDefinition indexDefinition = new IndexDefinition();
                indexDefinition.setName(index.group(1));
                // The parenthesised list is cut by split, so "(A, B)" adds A and then B.
                split(index.group(3)).forEach(indexDefinition::addColumn);
                dbaParams.tableDefinitionFromDBSchemaConf.get(index.group(2)).addIndex(indexDefinition);
            } else {
                logger.log(Level.FINE, "Skipping statement of {0} :: {1}", new Object[]{schemaConfPath, statement});    //NO I18N
            }
        }
        logger.log(Level.INFO, "Tables read from {0} :: {1}", new Object[]{schemaConfPath, dbaParams.tableDefinitionFromDBSchemaConf.keySet()});    //NO I18N
    }

    /** Returns the TEXT columns of the schema table, or null when it has none. */
    protected List<String> getTextColumns(String tableName) {
        // The lookup ignores case, so "device" finds a table written as Device; entries accumulate
        // over every file this reader has read.
        return textColumns.get(tableName);
    }

    /**
     * Each top-level part of the body is first tried as a table constraint and otherwise parsed as
     * a column. The raw types, gathered in body order, go to dbSchemaTablevsColumnType under the
     * table name as written.
     */
    private TableDefinition getTableDefinition(String moduleName, String tableName, String body) {
        TableDefinition tableDefinition = new TableDefinition();
        tableDefinition.setTableName(tableName);
        tableDefinition.setModuleName(moduleName);
        Map<String, String> columnTypes = new LinkedHashMap<>();
        for (String part : split(body)) {
            // Constraints are tried first because a part such as "PRIMARY KEY (ID)" would also fit
            // the column pattern, with PRIMARY as the name and KEY as the type.
            if (addConstraint(tableDefinition, part)) {
                continue;
            }
            Matcher column = COLUMN.matcher(part);
            if (!column.matches()) {
                logger.log(Level.FINE, "Skipping definition of table {0} :: {1}", new Object[]{tableName, part});    //NO I18N
                continue;
            }
            // Upper-casing lets GENERIC_TYPES and the SERIAL and TEXT checks work for types
            // written in any case.
            String rawType = column.group(2).toUpperCase();
            String options = column.group(4);
            ColumnDefinition columnDefinition = new ColumnDefinition();
            columnDefinition.setColumnName(column.group(1));
            // A type with no entry keeps its raw name, e.g. BIGINT or TIMESTAMP.
            columnDefinition.setDataType(GENERIC_TYPES.getOrDefault(rawType, rawType));
            // As the database reports them: a length for character types only, and text unbounded.
            if (column.group(3) != null && "CHAR".equals(columnDefinition.getDataType())) {
                // VARCHAR(100) gets 100; a number after a type that does not map to CHAR, such as
                // DECIMAL(10,2), is ignored.
                columnDefinition.setMaxLength(Integer.parseInt(column.group(3)));
            } else if ("TEXT".equals(rawType)) {
                // TEXT also maps to CHAR but has no length, so it gets the largest int and is
                // listed for getTextColumns; CITEXT is not listed.
                columnDefinition.setMaxLength(Integer.MAX_VALUE);
                textColumns.computeIfAbsent(tableName, k -> new ArrayList<>()).add(columnDefinition.getColumnName());
            }
            // An inline PRIMARY KEY, a SERIAL or BIGSERIAL type, or NOT NULL each make the column
            // not nullable; the options are searched anywhere in the text, in any case.
            boolean isPK = has("PRIMARY\\s+KEY", options);
            columnDefinition.setNullable(!isPK && !rawType.endsWith("SERIAL") && !has("NOT\\s+NULL", options));
            Matcher defaultValue = DEFAULT.matcher(options);
            if (defaultValue.find()) {
                String value = defaultValue.group(1);
                // The quotes are stripped and doubled quotes undone, so 'it''s' becomes it's; an
                // unquoted value such as 0 is kept as it is.
                columnDefinition.setDefaultValue(value.startsWith("'") ? value.substring(1, value.length() - 1).replace("''", "'") : value);
            }
            tableDefinition.addColumnDefinition(columnDefinition);
            // The map is linked, so column types keep their order in the body.
            columnTypes.put(columnDefinition.getColumnName(), rawType);
            if (isPK) {
                // An inline key goes through the table-constraint path, so it gets the name
                // table_pkey, e.g. device_pkey for Device.
                addConstraint(tableDefinition, "PRIMARY KEY (" + columnDefinition.getColumnName() + ")");
            }
        }
        dbaParams.dbSchemaTablevsColumnType.put(tableName, columnTypes);
        return tableDefinition;
    }

    /** Adds the PK, UK or FK that the part of a CREATE TABLE statement defines; false when it defines none. */
    private boolean addConstraint(TableDefinition tableDefinition, String part) {
        Matcher constraint = CONSTRAINT.matcher(part);
        if (!constraint.matches()) {
            return false;
        }
        // Collapses runs of whitespace, so "FOREIGN   KEY" compares equal to "FOREIGN KEY".
        String kind = constraint.group(2).toUpperCase().replaceAll("\\s+", " ");
        List<String> columns = split(constraint.group(3));
        // Unnamed constraints get the names PostgreSQL gives them.
        String name = constraint.group(1) != null ? constraint.group(1) : (tableDefinition.getTableName() + "_"
                + (kind.equals("PRIMARY KEY") ? "pkey" : String.join("_", columns) + (kind.equals("UNIQUE") ? "_key" : "_fkey"))).toLowerCase();
        // For table Device, unnamed constraints come out as device_pkey, as device_a_b_key for
        // UNIQUE (A, B) and as device_vendor_id_fkey for FOREIGN KEY (VENDOR_ID); a CONSTRAINT
        // name keeps its own case.
        if (kind.equals("PRIMARY KEY")) {
            PrimaryKeyDefinition primaryKey = new PrimaryKeyDefinition();
            primaryKey.setName(name);
            for (String column : columns) {
                primaryKey.addColumnName(column);
                // Only columns already added to the table are found here and marked not nullable.
                if (tableDefinition.getColumnDefinitionByName(column) != null) {
                    tableDefinition.getColumnDefinitionByName(column).setNullable(false);
                }
            }
            tableDefinition.setPrimaryKey(primaryKey);
        } else if (kind.equals("UNIQUE")) {
            UniqueKeyDefinition uniqueKey = new UniqueKeyDefinition();
            uniqueKey.setName(name);
            columns.forEach(uniqueKey::addColumn);
            tableDefinition.addUniqueKey(uniqueKey);
        } else {
            ForeignKeyDefinition foreignKey = new ForeignKeyDefinition();
            foreignKey.setName(name);
            foreignKey.setSlaveTableName(tableDefinition.getTableName());
            foreignKey.setMasterTableName(constraint.group(4));
            Matcher onDelete = ON_DELETE.matcher(constraint.group(6));
            if (onDelete.find()) {
                // The rule's position in DELETE_RULES is the code, so SET NULL gives 2; without ON
                // DELETE no code is set.
                foreignKey.setConstraints(DELETE_RULES.indexOf(onDelete.group(1).toUpperCase().replaceAll("\\s+", " ")));
            }
            List<String> refColumns = split(constraint.group(5));
            // Local and referenced columns are paired by position, and the referenced side is a
            // new ColumnDefinition that holds only a name.
            for (int i = 0; i < columns.size(); i++) {
                ColumnDefinition referenced = new ColumnDefinition();
                referenced.setColumnName(refColumns.get(i));
                ForeignKeyColumnDefinition fkColumn = new ForeignKeyColumnDefinition();
                fkColumn.setLocalColumnDefinition(tableDefinition.getColumnDefinitionByName(columns.get(i)));
                fkColumn.setReferencedColumnDefinition(referenced);
                foreignKey.addForeignKeyColumns(fkColumn);
            }
            tableDefinition.addForeignKey(foreignKey);
        }
        return true;
    }

    /** Returns the statements of the file without "--" comments; none for a missing file. */
    private List<String> readStatements(String schemaConfPath) throws Exception {
        List<String> statements = new ArrayList<>();
        File schemaConf = new File(schemaConfPath);
        // A missing file is logged and gives no statements, so callers see empty results rather
        // than an exception.
        if (!schemaConf.exists()) {
            logger.log(Level.INFO, "{0} does not exist", schemaConf.getAbsolutePath());    //NO I18N
            return statements;
        }
        // Comments run from "--" to the end of the line and are removed before the text is split
        // on semicolons.
        String content = new String(Files.readAllBytes(schemaConf.toPath()), StandardCharsets.UTF_8).replaceAll("--[^\\n]*", "");
        for (String statement : content.split(";")) {
            // Blank pieces, such as the text after the last semicolon, are dropped and the rest
            // trimmed.
            if (!statement.trim().isEmpty()) {
                statements.add(statement.trim());
            }
        }
        return statements;
    }

    private static boolean has(String regex, String text) {
        // Compiles the pattern on each call with the class flags, so case is ignored; find()
        // accepts a match anywhere in the text.
        return Pattern.compile(regex, FLAGS).matcher(text).find();
    }

    /** Splits at the commas outside parentheses and quotes, e.g. "A INT, B DECIMAL(10,2)" into two parts. */
    private static List<String> split(String text) {
        List<String> parts = new ArrayList<>();
        int depth = 0, start = 0;
        boolean quoted = false;
        // Depth counts parentheses outside quotes, and a comma splits only at depth 0 outside
        // quotes, so "DEFAULT 'a,b'" stays one part.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Each quote flips the state, so a doubled quote inside a string flips twice and the
            // text stays quoted.
            quoted = c == '\'' ? !quoted : quoted;
            depth += quoted ? 0 : (c == '(' ? 1 : (c == ')' ? -1 : 0));
            if (c == ',' && depth == 0 && !quoted) {
                parts.add(text.substring(start, i).trim());
                start = i + 1;
            }
        }
        // The last part is always added, so empty text gives a single empty part.
        parts.add(text.substring(start).trim());
        return parts;
    }
}
