// Stand-in for the framework's PostgreSQL adapter: its SQL generator and the data types a column may be converted to.
package com.adventnet.me.opmanager.dbmanager;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.adapter.postgres.ITOMPostgresSQLGenerator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class ITOMPostgresDBAdapter implements DBAdapter {

    private final SQLGenerator sqlGenerator = new ITOMPostgresSQLGenerator();

    public SQLGenerator getSQLGenerator() {
        return sqlGenerator;
    }

    /** Old DD type -> the DD types a PostgreSQL column of that type may be altered to without data loss. */
    public Map<String, HashSet<String>> getConvertibleDataTypes() {
        Map<String, HashSet<String>> types = new HashMap<>();
        types.put("CHAR", set("NCHAR"));
        types.put("NCHAR", set("CHAR"));
        types.put("TINYINT", set("SMALLINT", "INTEGER", "BIGINT", "DECIMAL", "DOUBLE", "CHAR", "NCHAR"));
        types.put("SMALLINT", set("TINYINT", "INTEGER", "BIGINT", "DECIMAL", "DOUBLE", "CHAR", "NCHAR"));
        types.put("INTEGER", set("BIGINT", "DECIMAL", "DOUBLE", "CHAR", "NCHAR"));
        types.put("BIGINT", set("DECIMAL", "CHAR", "NCHAR"));
        types.put("BOOLEAN", set("CHAR", "NCHAR"));
        types.put("FLOAT", set("REAL", "DOUBLE", "CHAR", "NCHAR"));
        types.put("REAL", set("FLOAT", "DOUBLE", "CHAR", "NCHAR"));
        types.put("DOUBLE", set("CHAR", "NCHAR"));
        types.put("DECIMAL", set("CHAR", "NCHAR"));
        types.put("DATE", set("TIMESTAMP", "DATETIME", "CHAR", "NCHAR"));
        types.put("TIMESTAMP", set("DATETIME", "CHAR", "NCHAR"));
        types.put("DATETIME", set("TIMESTAMP", "CHAR", "NCHAR"));
        types.put("SCHAR", set("BLOB", "SBLOB"));
        types.put("BLOB", set("SCHAR", "SBLOB"));
        types.put("SBLOB", set("SCHAR", "BLOB"));
        return types;
    }

    private static HashSet<String> set(String... types) {
        return new HashSet<>(Arrays.asList(types));
    }
}
