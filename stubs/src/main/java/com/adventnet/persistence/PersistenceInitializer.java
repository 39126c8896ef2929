// Stand-in for the persistence framework's start-up: opens the database of the server home and loads TD into MetaDataUtil.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.nms.util.FileConstants;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import jdbc.BackupDBUtil;

public class PersistenceInitializer {

    /** The framework's own modules, registered from its dictionaries; loadModule leaves them as they are. */
    private static final Set<String> FRAMEWORK_MODULES = new HashSet<>();

    private static final String MODULE_TABLES = " JOIN TableDetails t ON t.TABLE_ID = x.TABLE_ID WHERE t.MODULENAME = ?";

    public static void initialize(String confPath) throws Exception {
        RelationalAPI.getInstance().setDBProps(BackupDBUtil.getInstance().getDBProps(FileConstants.DBPARAMS_CONF));
        for (String dictionary : new String[] {"conf/meta-dd.xml", "conf/data-dictionary.xml"}) {
            DataDictionary dd = DataDictionaryParser.getDataDictionary(DataDictionary.class.getResource(dictionary));
            FRAMEWORK_MODULES.add(dd.getName());
            for (TableDefinition td : dd.getTableDefinitions()) {
                MetaDataUtil.addTableDefinition(dd.getName(), td);
            }
        }
    }

    /** Reads the module's TableDetails, ColumnDetails, ConstraintDefinition and key column rows into MetaDataUtil. */
    public static void loadModule(String moduleName) throws Exception {
        if (FRAMEWORK_MODULES.contains(moduleName)) {
            return;
        }
        Map<Long, TableDefinition> tables = new LinkedHashMap<>();
        Map<Long, ColumnDefinition> columns = new HashMap<>();
        Map<Long, Object> constraints = new HashMap<>();
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            try (ResultSet rs = query(con, "SELECT x.TABLE_ID, x.TABLE_NAME FROM TableDetails x" + MODULE_TABLES + " ORDER BY x.TABLE_ORDER, x.TABLE_ID", moduleName)) {
                while (rs.next()) {
                    TableDefinition td = new TableDefinition();
                    td.setTableID(rs.getLong(1));
                    td.setTableName(rs.getString(2));
                    tables.put(td.getTableID(), td);
                }
            }
            try (ResultSet rs = query(con, "SELECT x.COLUMN_ID, x.TABLE_ID, x.COLUMN_NAME, x.DATA_TYPE, x.MAX_SIZE, x.NULLABLE, x.DEFAULT_VALUE, x.IS_UNIQUE FROM ColumnDetails x"
                    + MODULE_TABLES + " ORDER BY x.COLUMN_ID", moduleName)) {
                while (rs.next()) {
                    ColumnDefinition cd = new ColumnDefinition();
                    cd.setColumnName(rs.getString(3));
                    cd.setDataType(rs.getString(4));
                    cd.setMaxLength(rs.getObject(5) == null ? -1 : rs.getInt(5));
                    cd.setNullable(rs.getBoolean(6));
                    cd.setDefaultValue(rs.getString(7));
                    cd.setUnique(rs.getBoolean(8));
                    tables.get(rs.getLong(2)).addColumnDefinition(cd);
                    columns.put(rs.getLong(1), cd);
                }
            }
            try (ResultSet rs = query(con, "SELECT x.CONSTRAINT_ID, x.TABLE_ID, x.CONSTRAINT_NAME, x.CONSTRAINT_TYPE, x.REFERENCE_TABLE, x.ON_DELETE FROM ConstraintDefinition x"
                    + MODULE_TABLES + " ORDER BY x.CONSTRAINT_ID", moduleName)) {
                while (rs.next()) {
                    TableDefinition td = tables.get(rs.getLong(2));
                    String name = rs.getString(3);
                    Object constraint;
                    switch (rs.getString(4).trim()) {
                        case "PK":
                            PrimaryKeyDefinition pk = new PrimaryKeyDefinition();
                            pk.setName(name);
                            td.setPrimaryKey(pk);
                            constraint = pk;
                            break;
                        case "FK":
                            ForeignKeyDefinition fk = new ForeignKeyDefinition();
                            fk.setName(name);
                            fk.setSlaveTableName(td.getTableName());
                            fk.setMasterTableName(rs.getString(5));
                            fk.setConstraints(rs.getInt(6));
                            td.addForeignKey(fk);
                            constraint = fk;
                            break;
                        case "UK":
                            UniqueKeyDefinition uk = new UniqueKeyDefinition();
                            uk.setName(name);
                            td.addUniqueKey(uk);
                            constraint = uk;
                            break;
                        default:
                            IndexDefinition index = new IndexDefinition();
                            index.setName(name);
                            td.addIndex(index);
                            constraint = index;
                    }
                    constraints.put(rs.getLong(1), constraint);
                }
            }
            String keyColumns = "SELECT CONSTRAINT_ID, COLUMN_ID, NULL, POSITION FROM PKDefinition"
                    + " UNION ALL SELECT CONSTRAINT_ID, COLUMN_ID, REF_COLUMN_NAME, POSITION FROM FKDefinition"
                    + " UNION ALL SELECT UNIQUE_CONS_ID, COLUMN_ID, NULL, POSITION FROM UniqueKeyDefinition"
                    + " UNION ALL SELECT CONSTRAINT_ID, COLUMN_ID, NULL, POSITION FROM IndexDefinition ORDER BY 4";
            try (PreparedStatement ps = con.prepareStatement(keyColumns); ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Object constraint = constraints.get(rs.getLong(1));
                    ColumnDefinition cd = columns.get(rs.getLong(2));
                    if (constraint == null || cd == null) {
                        continue;
                    }
                    if (constraint instanceof PrimaryKeyDefinition) {
                        ((PrimaryKeyDefinition) constraint).addColumnName(cd.getColumnName());
                    } else if (constraint instanceof ForeignKeyDefinition) {
                        ColumnDefinition referenced = new ColumnDefinition();
                        referenced.setColumnName(rs.getString(3));
                        ForeignKeyColumnDefinition fkColumn = new ForeignKeyColumnDefinition();
                        fkColumn.setLocalColumnDefinition(cd);
                        fkColumn.setReferencedColumnDefinition(referenced);
                        ((ForeignKeyDefinition) constraint).addForeignKeyColumns(fkColumn);
                    } else if (constraint instanceof UniqueKeyDefinition) {
                        ((UniqueKeyDefinition) constraint).addColumn(cd.getColumnName());
                    } else {
                        ((IndexDefinition) constraint).addColumn(cd.getColumnName());
                    }
                }
            }
        }
        for (TableDefinition td : tables.values()) {
            MetaDataUtil.addTableDefinition(moduleName, td);
        }
    }

    public static void stopDB() {
        RelationalAPI.getInstance().setDBProps(null);
        MetaDataUtil.clear();
        FRAMEWORK_MODULES.clear();
    }

    private static ResultSet query(Connection con, String sql, Object param) throws Exception {
        PreparedStatement ps = con.prepareStatement(sql);
        ps.setObject(1, param);
        ps.closeOnCompletion();
        return ps.executeQuery();
    }
}
