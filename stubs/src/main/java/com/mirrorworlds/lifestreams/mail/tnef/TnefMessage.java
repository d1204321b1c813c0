// Stand-in for the TNEF library's message: the attachments of a TNEF stream.
package com.mirrorworlds.lifestreams.mail.tnef;

import java.util.ArrayList;
import java.util.List;

public class TnefMessage {
    final List<TnefAttachment> attachments = new ArrayList<>();

    public int getCount() {
        return attachments.size();
    }

    public TnefAttachment getAttachmentAt(int i) {
        return attachments.get(i);
    }

    public void printInfo() {
        System.out.println("TNEF message with " + attachments.size() + " attachment(s)");
    }
}
