package com.norsarel.teradata.jdbc.fastload;

public class LogonSequenceNumberParcel {
}
