package com.norsalor.bridgegate.db;

public class TradingPartnerPersister extends DBUtils {
    private static TradingPartnerPersister instance;

    public static synchronized TradingPartnerPersister getInstance() {
        if (instance == null) instance = new TradingPartnerPersister();
        return instance;
    }
}
