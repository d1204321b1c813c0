/*
 * Holds four release numbers as public bytes; the constructor narrows each int with a cast, so a
 * value above 127 wraps negative.
 */
package com.norsarel.teradata.jtdgss;

/**
 * Release numbers of the security library.
 */
public class TdgssVersion {
    public byte MajorRelease, MinorRelease, MaintenanceRelease, EmergencyRelease;

    public TdgssVersion(int major, int minor, int maintenance, int emergency) {
        MajorRelease = (byte) major;
        MinorRelease = (byte) minor;
        MaintenanceRelease = (byte) maintenance;
        EmergencyRelease = (byte) emergency;
    }
}
