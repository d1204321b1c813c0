package com.norsalor.bridgegate.web4.cloud;

/**
 * A folder to create in the cloud drive: its name and the path of the folder that holds it.
 */
public class CloudFolder {

    private String name;
    private String path;

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getPath() {
        return path;
    }
    public void setPath(String path) {
        this.path = path;
    }
}
