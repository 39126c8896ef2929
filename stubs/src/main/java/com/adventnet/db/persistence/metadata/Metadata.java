// Helper of the persistence framework stand-in: name comparison shared by the definitions.
package com.adventnet.db.persistence.metadata;

import java.util.List;

final class Metadata {

    private Metadata() {
    }

    /** Same names in the same order, ignoring case (PostgreSQL folds unquoted names). */
    static boolean sameNames(List<String> first, List<String> second) {
        if (first.size() != second.size()) {
            return false;
        }
        for (int i = 0; i < first.size(); i++) {
            if (!first.get(i).equalsIgnoreCase(second.get(i))) {
                return false;
            }
        }
        return true;
    }
}
