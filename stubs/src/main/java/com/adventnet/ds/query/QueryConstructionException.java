// Stand-in for the persistence framework's query construction error.
package com.adventnet.ds.query;

public class QueryConstructionException extends Exception {

    public QueryConstructionException(String message) {
        super(message);
    }
}
