// Stand-in for the archive toolkit: how entries are named relative to the base directory.
package com.zoho.toolkit.commons.archive;

public enum BaseDirInclusion {
    ENTIRE
}
