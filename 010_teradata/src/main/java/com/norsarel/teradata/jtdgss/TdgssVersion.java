package com.norsarel.teradata.jtdgss;

/**
 * Release numbers of the security library.
 */
public class TdgssVersion {
    public int MajorRelease, MinorRelease, MaintenanceRelease, EmergencyRelease;

    public TdgssVersion(int major, int minor, int maintenance, int emergency) {
        MajorRelease = major;
        MinorRelease = minor;
        MaintenanceRelease = maintenance;
        EmergencyRelease = emergency;
    }
}
