/*
 * Holds one queued request as a file name, a type code chosen from the five constants, and an
 * optional user name.
 */
package com.norsalor.bridgegate.gui.screen.transfer;

import com.norsalor.bridgegate.localization.LocalizedText;

public class TransferItem {
    public static final int IMPORT = 0;

    public static final int EXPORT = 1;

    public static final int MARK = 2;

    public static final int UNMARK = 3;

    public static final int DELETE = 4;

    public String fileName;

    /**
     * Not checked against the constants; MarkQueue acts only on MARK and UNMARK and silently drops
     * any other popped type.
     */
    public int type;

    public String userName;

    /**
     * Leaves userName null.
     */
    public TransferItem(String fn, int t) {
        this.fileName = fn;
        this.type = t;
    }

    public TransferItem(String fn, int t, String u) {
        this.fileName = fn;
        this.type = t;
        this.userName = u;
    }

    public String toString() {
        return LocalizedText.getLocalizedString("[TRANFERITEM]") + fileName;
    }

}
