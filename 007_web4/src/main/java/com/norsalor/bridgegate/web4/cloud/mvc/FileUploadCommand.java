/*
 * Carries one uploaded multipart file, which setFile stores and getFile hands back as the same
 * object.
 */
package com.norsalor.bridgegate.web4.cloud.mvc;

import org.springframework.web.multipart.commons.CommonsMultipartFile;

/**
 * The file of a cloud-drive upload request.
 */
public class FileUploadCommand {

    private CommonsMultipartFile file;

    public CommonsMultipartFile getFile() {
        return file;
    }
    public void setFile(CommonsMultipartFile file) {
        this.file = file;
    }
}
