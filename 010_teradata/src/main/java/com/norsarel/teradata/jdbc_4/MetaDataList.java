package com.norsarel.teradata.jdbc_4;

import com.norsarel.teradata.TeraResultSetMetaData;

import java.util.ArrayList;

/**
 * The metadata of the statements of a request, in order.
 */
public class MetaDataList {
    private final ArrayList list = new ArrayList();

    public void addMetaData(TeraResultSetMetaData md) {
        list.add(md);
    }

    public TeraResultSetMetaData getFirstMetaData() {
        // Returns null when no metadata was added, so callers must check for it.
        return list.isEmpty() ? null : (TeraResultSetMetaData) list.get(0);
    }
}
