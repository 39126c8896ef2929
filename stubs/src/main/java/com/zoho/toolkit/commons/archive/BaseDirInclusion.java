// Stand-in for the archive toolkit: how entries are named relative to the base directory.
package com.zoho.toolkit.commons.archive;

public enum BaseDirInclusion {
    /** Entries keep the base directory's own name as their top folder, e.g. DBAnalyzer_Cleanup_x/file.txt. */
    ENTIRE
}
