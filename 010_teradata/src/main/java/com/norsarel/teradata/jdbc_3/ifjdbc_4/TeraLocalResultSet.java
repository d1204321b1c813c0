package com.norsarel.teradata.jdbc_3.ifjdbc_4;

import com.norsarel.teradata.TeraResultSet;

/**
 * The result set of a local connection: a TeraResultSet over the rows its TDSession received.
 */
public class TeraLocalResultSet extends TeraResultSet {
}
