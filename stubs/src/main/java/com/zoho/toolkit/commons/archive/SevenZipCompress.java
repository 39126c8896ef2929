// Stand-in for the archive toolkit's compress request and its builder.
package com.zoho.toolkit.commons.archive;

import java.nio.file.Path;
import java.util.List;

public class SevenZipCompress {

    Path archiveFile;
    Path baseDirectory;
    List<String> entries;
    char[] password;
    BaseDirInclusion baseDirInclusion;

    public static class Builder {

        private final SevenZipCompress compress = new SevenZipCompress();

        public Builder archiveFile(Path archiveFile) { compress.archiveFile = archiveFile; return this; }
        public Builder baseDirectory(Path baseDirectory) { compress.baseDirectory = baseDirectory; return this; }
        public Builder entriesToInclude(List<String> entries) { compress.entries = entries; return this; }
        public Builder validateExtension(boolean validate) { return this; }
        public Builder password(char[] password) { compress.password = password; return this; }
        public Builder baseDirInclusion(BaseDirInclusion inclusion) { compress.baseDirInclusion = inclusion; return this; }
        public SevenZipCompress build() { return compress; }
    }
}
