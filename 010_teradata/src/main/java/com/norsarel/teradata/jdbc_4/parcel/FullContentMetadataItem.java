package com.norsarel.teradata.jdbc_4.parcel;

public class FullContentMetadataItem {
}
