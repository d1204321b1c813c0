// Stand-in for the TNEF (winmail.dat) library's attachment: the title and data of one attachment
// read from the TNEF stream.
package com.mirrorworlds.lifestreams.mail.tnef;

public class TnefAttachment {
    String title;
    byte[] data = new byte[0];

    public String getTitle() {
        return title;
    }

    public byte[] getData() {
        return data;
    }

    public void printInfo() {
        System.out.println("attachment " + title + " (" + data.length + " bytes)");
    }
}
