// Stand-in for the archive toolkit's archiver: writes the password-protected archive (zip4j, AES) at the path given.
// Entries are the absolute paths given; with BaseDirInclusion.ENTIRE each is named <base dir name>/<path relative to the base dir>.
package com.zoho.toolkit.commons.archive;

import java.io.File;
import java.nio.file.Path;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.EncryptionMethod;

public class SevenZipArchiver {

    public void compress(SevenZipCompress compress) throws Exception {
        Path baseDir = compress.baseDirectory.toAbsolutePath();
        try (ZipFile zipFile = new ZipFile(compress.archiveFile.toFile(), compress.password)) {
            for (String entry : compress.entries) {
                String name = baseDir.relativize(new File(entry).toPath().toAbsolutePath()).toString().replace(File.separatorChar, '/');
                if (compress.baseDirInclusion == BaseDirInclusion.ENTIRE) {
                    name = baseDir.getFileName() + "/" + name;
                }
                ZipParameters parameters = new ZipParameters();
                parameters.setEncryptFiles(true);
                parameters.setEncryptionMethod(EncryptionMethod.AES);
                parameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
                parameters.setFileNameInZip(name);
                zipFile.addFile(new File(entry), parameters);
            }
        }
    }
}
