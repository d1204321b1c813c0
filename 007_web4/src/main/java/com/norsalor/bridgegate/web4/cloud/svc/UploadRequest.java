/*
 * Upload request carrying the multipart file, its destination relative to the FTP root, and
 * whether an existing file may be replaced.
 */
package com.norsalor.bridgegate.web4.cloud.svc;

import com.norsalor.bridgegate.accountMgt.User;

import java.nio.file.Path;

import org.springframework.web.multipart.commons.CommonsMultipartFile;

public class UploadRequest extends ActionRequest {
    public final CommonsMultipartFile file;
    public final Path destination;
    /**
     * When false, saveFile refuses to write over an existing file.
     */
    public final boolean overwrite;

    public UploadRequest(User user, String account, String clientAddress,
                         CommonsMultipartFile file, Path destination, boolean overwrite) {
        super(user, account, clientAddress);
        this.file = file;
        this.destination = destination;
        this.overwrite = overwrite;
    }
}
