// Stand-in for the persistence framework's data access error.
package com.adventnet.persistence;

public class DataAccessException extends Exception {

    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
