package com.norsalor.bridgegate.db;

public class CloudPersister extends DBUtils {
    private static CloudPersister instance;

    public static synchronized CloudPersister getInstance() {
        if (instance == null) instance = new CloudPersister();
        return instance;
    }
}
