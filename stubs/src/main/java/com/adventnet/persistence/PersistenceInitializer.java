// Stand-in for the persistence framework's start-up: opens the database of the server home and loads TD into MetaDataUtil.
package com.adventnet.persistence;

public class PersistenceInitializer {

    public static void initialize(String confPath) throws Exception {
        throw new UnsupportedOperationException("Persistence on PostgreSQL and the full standalone scan");
    }

    public static void loadModule(String moduleName) throws Exception {
        throw new UnsupportedOperationException("Persistence on PostgreSQL and the full standalone scan");
    }

    public static void stopDB() {
        throw new UnsupportedOperationException("Persistence on PostgreSQL and the full standalone scan");
    }
}
