package com.norsalor.bridgegate.web4.cloud;

/**
 * The send-link form: the shared file, the link and the URL that opens it, the e-mail it goes to
 * with its message, an optional password, and whether the file or the link is deleted after a
 * download.
 */
public class SendLink {

    private String fileName;
    private String filePath;
    private String link;
    private String url;
    private String email;
    private String message;
    private boolean addpassword;
    private String password;
    private boolean deleteFileOnDownload;
    private boolean deleteLinkOnDownload;

    public String getFileName() {
        return fileName;
    }
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
    public String getFilePath() {
        return filePath;
    }
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
    public String getLink() {
        return link;
    }
    public void setLink(String link) {
        this.link = link;
    }
    public String getUrl() {
        return url;
    }
    public void setUrl(String url) {
        this.url = url;
    }
    public String getEmail() {
        return email;
    }
    public void setEmail(String email) {
        this.email = email;
    }
    public String getMessage() {
        return message;
    }
    public void setMessage(String message) {
        this.message = message;
    }
    public boolean isAddpassword() {
        return addpassword;
    }
    public void setAddpassword(boolean addpassword) {
        this.addpassword = addpassword;
    }
    public String getPassword() {
        return password;
    }
    public void setPassword(String password) {
        this.password = password;
    }
    public boolean isDeleteFileOnDownload() {
        return deleteFileOnDownload;
    }
    public void setDeleteFileOnDownload(boolean deleteFileOnDownload) {
        this.deleteFileOnDownload = deleteFileOnDownload;
    }
    public boolean isDeleteLinkOnDownload() {
        return deleteLinkOnDownload;
    }
    public void setDeleteLinkOnDownload(boolean deleteLinkOnDownload) {
        this.deleteLinkOnDownload = deleteLinkOnDownload;
    }
}
