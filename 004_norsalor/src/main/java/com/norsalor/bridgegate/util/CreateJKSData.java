package com.norsalor.bridgegate.util;

import java.io.Serializable;

/**
 * The form of the "create key store" page: the alias of the new key and where the new key store file goes.
 */
public class CreateJKSData implements Serializable {

    /**
     * Fixed serialVersionUID, so serialized forms stay readable while the fields stay the same.
     * Every field is null until set.
     */
    private static final long serialVersionUID = 1L;
    private String keyAlias, newFilePath, fileLocation;

    public String getKeyAlias() { return keyAlias; }
    public void setKeyAlias(String s) { keyAlias = s; }
    public String getNewFilePath() { return newFilePath; }
    public void setNewFilePath(String s) { newFilePath = s; }
    public String getFileLocation() { return fileLocation; }
    public void setFileLocation(String s) { fileLocation = s; }
}
