// Stand-in for the framework's SQL Server adapter: only the data types a column may be converted to (SQL Server cannot run here).
package com.adventnet.me.opmanager.dbmanager;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.SQLGenerator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class ITOMMssqlDBAdapter implements DBAdapter {

    public SQLGenerator getSQLGenerator() {
        throw new UnsupportedOperationException("SQL Server cannot run here");
    }

    /** Old DD type -> the DD types a SQL Server column of that type may be altered to without data loss. */
    public Map<String, HashSet<String>> getConvertibleDataTypes() {
        Map<String, HashSet<String>> types = new HashMap<>();
        types.put("CHAR", set("NCHAR"));
        types.put("NCHAR", set());
        types.put("TINYINT", set("SMALLINT", "INTEGER", "BIGINT", "DECIMAL", "REAL", "FLOAT", "DOUBLE", "CHAR", "NCHAR"));
        types.put("SMALLINT", set("INTEGER", "BIGINT", "DECIMAL", "REAL", "FLOAT", "DOUBLE", "CHAR", "NCHAR"));
        types.put("INTEGER", set("BIGINT", "DECIMAL", "DOUBLE", "CHAR", "NCHAR"));
        types.put("BIGINT", set("DECIMAL", "CHAR", "NCHAR"));
        types.put("BOOLEAN", set("TINYINT", "SMALLINT", "INTEGER", "BIGINT", "CHAR", "NCHAR"));
        types.put("FLOAT", set("REAL", "DOUBLE"));
        types.put("REAL", set("FLOAT", "DOUBLE"));
        types.put("DOUBLE", set());
        types.put("DECIMAL", set("CHAR", "NCHAR"));
        types.put("DATE", set("TIMESTAMP", "DATETIME", "CHAR", "NCHAR"));
        types.put("TIMESTAMP", set("DATETIME"));
        types.put("DATETIME", set("TIMESTAMP"));
        types.put("SCHAR", set("BLOB", "SBLOB"));
        types.put("BLOB", set("SBLOB"));
        types.put("SBLOB", set("BLOB"));
        return types;
    }

    private static HashSet<String> set(String... types) {
        return new HashSet<>(Arrays.asList(types));
    }
}
