package com.norsalor.bridgegate;

import java.io.Serializable;
import java.util.Date;

/**
 * One backed-up key store file that can be restored: its name, size (as shown) and date.
 */
public class RestoreKeystoreProperties implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Size is display text, not a byte count. All fields are set once in the constructor.
     */
    private final String fileName, size;
    private final Date date;

    public RestoreKeystoreProperties(String fileName, String size, Date date) {
        this.fileName = fileName;
        this.size = size;
        this.date = date;
    }

    public String getFileName() { return fileName; }
    public String getSize() { return size; }
    public Date getDate() { return date; }
}
