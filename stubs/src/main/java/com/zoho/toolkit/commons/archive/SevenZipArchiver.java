// Stand-in for the archive toolkit's archiver: writes a password-protected archive.
package com.zoho.toolkit.commons.archive;

public class SevenZipArchiver {

    public void compress(SevenZipCompress compress) throws Exception {
        throw new UnsupportedOperationException("Cleanup archive");
    }
}
