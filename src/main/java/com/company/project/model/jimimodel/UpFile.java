/*
 * Immutable pair of a local file path and an upload name prefix, fixed by the constructor with no
 * null checks.
 */
package com.company.project.model.jimimodel;

/**
 * 待上传的文件：路径和上传文件名前缀（如 "IMG0_"）。
 */
public class UpFile {

    private String filePath;
    private String namePrefix;

    public UpFile(String filePath, String namePrefix) {
        this.filePath = filePath;
        this.namePrefix = namePrefix;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getNamePrefix() {
        return namePrefix;
    }
}
