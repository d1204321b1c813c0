package com.norsalor.ftp.server;

/**
 * The helpers as the user manager and its wizard use them: the same as common.
 */
class common2 extends common {
    /**
     * Only passes the flag on; every helper comes from common.
     */
    public common2(boolean macbinary_enabled) {
        super(macbinary_enabled);
    }
}
