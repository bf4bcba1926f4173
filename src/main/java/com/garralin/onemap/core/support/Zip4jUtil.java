package com.garralin.onemap.core.support;

import net.lingala.zip4j.ZipFile;

import java.io.IOException;

public class Zip4jUtil {

    /**
     * Extracts all of zipPath into destDir; a null password means none.
     */
    public static void unzip(String zipPath, String destDir, String password) throws IOException {
        try (ZipFile zipFile = password == null ? new ZipFile(zipPath) : new ZipFile(zipPath, password.toCharArray())) {
            zipFile.extractAll(destDir);
        }
    }
}
