package com.garralin.onemap.zbph.constant.base;

import java.io.File;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

public class ConfigConstant {

    /**
     * uploadDir is filled from project.uploadDir at start and ends in a file separator.
     */
    @Component
    public static class FileConfig {

        public static String uploadDir;

        @Value("${project.uploadDir}")
        public void setUploadDir(String dir) {
            uploadDir = dir.endsWith(File.separator) ? dir : dir + File.separator;
        }
    }
}
