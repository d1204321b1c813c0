package com.norsalor.ftp.ssh.server;

import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.data.Tuple2;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.CloudFilePersister;

/**
 * The SSH daemon's link to the engine for a signed-in user's FTP settings.
 */
public class SSHBGConnection {

    /**
     * Holds no state, so each caller gets a fresh instance.
     */
    public static SSHBGConnection apply() {
        return new SSHBGConnection();
    }

    /**
     * @return the user's root folder on disk (the default account's folder joined to the FTP start
     * directory, under the FTP user root) and the user's default account
     */
    public Tuple2<String, String> getFTPInfo(String username) {
        // The folder returned here is the one the public key provider searches for
        // .ssh/authorized_keys.
        User user = AdminPersister.getInstance().getFTPUser(username);
        return new Tuple2<>(CloudFilePersister.getLocalUserRoot(user).toString(), user.getDefaultAccount());
    }
}
