/*
 * Builds a fixed, in-memory table describing the SQL types the driver reports, laid out like a
 * type-info result set with 18 column descriptors and one TypeInfoRow per type. The constructor
 * takes a release number and a premium flag and works in a set order: it sizes the row array with
 * getNumberOfRows, allocates both arrays, fills the column descriptors with insertCols, then fills
 * the rows with insertRows. insertRows stops early at the same release thresholds that
 * getNumberOfRows uses, so the two must change together or slots are left null or written past the
 * end. Most rows get their DATA_TYPE by passing a short code to ComUtil.teraMap.getSQLType; LONG
 * VARCHAR uses java.sql.Types.LONGVARCHAR directly. Callers then read the table through the count
 * and index accessors at the end of the class.
 */
package com.norsarel.teradata.jdbc_3.dbmetadata;

import com.norsarel.teradata.ComUtil;
import java.sql.Types;

/**
 * Holds both halves of the table, the column descriptors and the type rows, filled once by the
 * constructor. The class is final, so the protected members and methods below are reachable only
 * from this package, not from a subclass.
 */
public final class TypeInfoRows {

  /**
   * Set to 18 in the constructor before typeInfoCols is allocated; that matches the indices 0 to
   * 17 that insertCols writes, so every slot of the column array is filled.
   */
  protected int numOfCols ;
  /**
   * Column descriptors in result-set column order, from TYPE_NAME at index 0 to NUM_PREC_RADIX at
   * index 17. getColumnMetaData hands out this array itself rather than a copy.
   */
  protected ColumnInfo[] typeInfoCols ;

  /**
   * Sizes typeInfoRows. For every release tier, it matches the highest index
   * insertRows() fills plus one.
   */
  protected int numOfRows ;
  /**
   * One TypeInfoRow per reported type, always filled in the same index order by insertRows. Lower
   * release tiers simply stop sooner, so the rows for an older release are a prefix of the rows
   * for a newer one; for example, release 20 yields indices 0 to 10, which are the same eleven
   * types that open the table for release 70. The one difference is DECIMAL, whose precision
   * depends on the premium flag.
   */
  protected TypeInfoRow[] typeInfoRows ;

  /**
   * These four values are instance fields assigned by field initializers, which Java runs before
   * the constructor body, so they already hold 0 to 3 when the constructor calls insertRows. Every
   * row passes one of them as its eighth constructor argument: typePredNone for the byte and LOB
   * types, typePredBasic for the numeric, date, time and interval types, and typeSearchable for
   * the character, graphic, DISTINCT and STRUCT types.
   */
  int typePredNone = 0;           // SQL_PRED_NONE
  /**
   * Value 1, next in the 0 to 3 sequence named by the trailing comments.
   */
  int typePredChar = 1;           // SQL_PRED_CHAR
  /**
   * Value 2, the value given to every numeric, date, time and interval row, BIGINT included.
   */
  int typePredBasic = 2;          // SQL_PRED_BASIC
  /**
   * Value 3, the value given to every character and graphic row and to the DISTINCT and STRUCT
   * rows.
   */
  int typeSearchable = 3;         // SQL_SEARCHABLE

  /**
   * The release argument picks how many type rows exist, and jdbcPremium adds the BIGINT row (only
   * when release is 61 or above) and widens DECIMAL. Both arguments must be the same values for
   * getNumberOfRows and insertRows, which is why the constructor passes them through unchanged.
   */
  public TypeInfoRows(int release, boolean jdbcPremium) {
    
    // Must match the number of ColumnInfo entries insertCols creates; raising it without adding
    // entries leaves null descriptors at the end, and lowering it makes insertCols write past the
    // array.
    numOfCols = 18;

    // The row count is computed before allocation because Java arrays cannot grow, and insertRows
    // writes into fixed indices up to this count minus one.
    numOfRows = getNumberOfRows(release, jdbcPremium);
    // Allocated here, before insertRows runs, because insertRows assigns straight into indices and
    // would throw a NullPointerException on a null array.
    typeInfoRows = new TypeInfoRow [ numOfRows ];
    typeInfoCols = new ColumnInfo [ numOfCols ];
    // Columns are filled before rows, although neither step reads the other's array; both only
    // need their arrays allocated above.
    insertCols();
    // Receives the same release and premium values that sized the array, so the last index it
    // writes is numOfRows minus one in every tier.
    insertRows(release, jdbcPremium);
  } // end of constructor TypeInfoRows

  // Number of type rows available for the given release
  private int getNumberOfRows(int release, boolean jdbcPremium) {
    if (release < 30)
       return 11;
    else if (release < 51)
       return 31;
    else if (release < 61)
       return 33;
    else if (jdbcPremium)
       return 36;
    else
       return 35;
  }
  /**
   * Fills indices 0 to 10 for every release, then appends later tiers behind guards that return
   * early rather than branch, so each call stops exactly at the last slot getNumberOfRows
   * allocated. Each row passes 13 values in a fixed order; the columns UNSIGNED_ATTRIBUTE,
   * FIXED_PREC_SCALE, AUTO_INCREMENT, SQL_DATA_TYPE and SQL_DATETIME_SUB get no argument here.
   * NUM_PREC_RADIX is 2 for FLOAT, DATE, the time and timestamp types and every interval, and 10
   * for the rest. The MINIMUM_SCALE and MAXIMUM_SCALE slots hold length or value bounds for some
   * types, such as 1 to 64000 for CHAR and -128 to 127 for BYTEINT.
   */
  private void insertRows(int release, boolean jdbcPremium) {

     // Row: BYTEINT
     typeInfoRows[0] = new TypeInfoRow( "BYTEINT",            // TYPE_NAME
                                         ComUtil.teraMap.getSQLType("I1"),
                                         3,                      // PRECISION
                                         null,                   // LITERAL_PREFIX
                                         null,                   // LITERAL_SUFFIX
                                         null,                   // CREATE_PARAMS
                                         0,                      // NULLABLE
                                         typePredBasic,          // CASE_SENSITIVE
                                         0,                      // SEARCHABLE
                                         "BYTEINT",              // LOCAL_TYPE_NAME
                                         -128,                   // MINIMUM_SCALE
                                         127,                    // MAXIMUM_SCALE
                                         10 ) ;                  // NUM_PREC_RADIX

     // Row: VARBYTE
     typeInfoRows[1] = new TypeInfoRow( "VARBYTE",            // TYPE_NAME
                                         ComUtil.teraMap.getSQLType("BV"),
                                         32000,                  // PRECISION
                                         "'",                    // LITERAL_PREFIX
                                         "'XB",                  // LITERAL_SUFFIX
                                         "max length",           // CREATE_PARAMS
                                         0,                      // NULLABLE
                                         typePredNone,           // CASE_SENSITIVE
                                         0,                      // SEARCHABLE
                                         "VARBYTE",              // LOCAL_TYPE_NAME
                                         1,                      // MINIMUM_SCALE
                                         32000,                  // MAXIMUM_SCALE
                                         10 ) ;                  // NUM_PREC_RADIX

     // Row: BYTE
     typeInfoRows[2] = new TypeInfoRow( "BYTE",               // TYPE_NAME
                                         ComUtil.teraMap.getSQLType("BF"),
                                         32000,                  // PRECISION
                                         "'",                    // LITERAL_PREFIX
                                         "'XB",                  // LITERAL_SUFFIX
                                         "max length",           // CREATE_PARAMS
                                         0,                      // NULLABLE
                                         typePredNone,           // CASE_SENSITIVE
                                         0,                      // SEARCHABLE
                                         "BYTE",                 // LOCAL_TYPE_NAME
                                         1,                      // MINIMUM_SCALE
                                         32000,                  // MAXIMUM_SCALE
                                         10 ) ;                  // NUM_PREC_RADIX

    // Row: LONG VARCHAR
    typeInfoRows[3] = new TypeInfoRow( "LONG VARCHAR",       // TYPE_NAME
                                        Types.LONGVARCHAR,
                                        64000,                  // PRECISION
                                        "'",                    // LITERAL_PREFIX
                                        "'",                    // LITERAL_SUFFIX
                                        null,                   // CREATE_PARAMS
                                        1,                      // NULLABLE
                                        typeSearchable,         // CASE_SENSITIVE
                                        0,                      // SEARCHABLE
                                        "LONG VARCHAR",         // LOCAL_TYPE_NAME
                                        1,                      // MINIMUM_SCALE
                                        64000,                  // MAXIMUM_SCALE
                                        10 ) ;                  // NUM_PREC_RADIX

    // Row: CHAR
    typeInfoRows[4] = new TypeInfoRow( "CHAR",               // TYPE_NAME
                                        ComUtil.teraMap.getSQLType("CF"),
                                        64000,                  // PRECISION
                                        "'",                    // LITERAL_PREFIX
                                        "'",                    // LITERAL_SUFFIX
                                        "max length",           // CREATE_PARAMS
                                        1,                      // NULLABLE
                                        typeSearchable,         // CASE_SENSITIVE
                                        0,                      // SEARCHABLE
                                        "CHAR",                 // LOCAL_TYPE_NAME
                                        1,                      // MINIMUM_SCALE
                                        64000,                  // MAXIMUM_SCALE
                                        10 ) ;                  // NUM_PREC_RADIX

    // Row: DECIMAL
    int precision = 18;
    // Precision and maximum scale always move together for DECIMAL; the row reports a minimum
    // scale of 0, so the allowed scale range is 0 to maxScale.
    int maxScale  = 18;
    // The premium flag widens DECIMAL for every release, unlike BIGINT, which also needs release
    // 61 or above. For example, release 40 with premium reports DECIMAL precision 38 but has only
    // 31 rows and no BIGINT.
    if (jdbcPremium) {
       // Without premium the row keeps the defaults of 18 and 18; with it both become 38.
       precision = 38;
       // Kept equal to precision so that MAXIMUM_SCALE never exceeds PRECISION for this row.
       maxScale  = 38;
    }
    // Slot 5 is filled in every tier, so DECIMAL appears even for releases below 30; CREATE_PARAMS
    // names both precision and scale, unlike the single-parameter types around it.
    typeInfoRows[5] = new TypeInfoRow( "DECIMAL",            // TYPE_NAME
                                        ComUtil.teraMap.getSQLType("D "),
                                        precision,              // PRECISION
                                        null,                   // LITERAL_PREFIX
                                        null,                   // LITERAL_SUFFIX
                                        "Precision, Scale",     // CREATE_PARAMS
                                        0,                      // NULLABLE
                                        typePredBasic,          // CASE_SENSITIVE
                                        0,                      // SEARCHABLE
                                        "DECIMAL",              // LOCAL_TYPE_NAME
                                        0,                      // MINIMUM_SCALE
                                        maxScale,               // MAXIMUM_SCALE
                                        10 ) ;                  // NUM_PREC_RADIX

    // Row: INTEGER
    typeInfoRows[6] = new TypeInfoRow( "INTEGER",            // TYPE_NAME
                                        ComUtil.teraMap.getSQLType("I "),
                                        10,                     // PRECISION
                                        null,                   // LITERAL_PREFIX
                                        null,                   // LITERAL_SUFFIX
                                        null,                   // CREATE_PARAMS
                                        0,                      // NULLABLE
                                        typePredBasic,          // CASE_SENSITIVE
                                        0,                      // SEARCHABLE
                                        "INTEGER",              // LOCAL_TYPE_NAME
                                        0,                      // MINIMUM_SCALE
                                        10,                     // MAXIMUM_SCALE
                                        10 ) ;                  // NUM_PREC_RADIX

    // Row: SMALLINT
    typeInfoRows[7] = new TypeInfoRow( "SMALLINT",           // TYPE_NAME
                                        ComUtil.teraMap.getSQLType("I2"),
                                        5,                      // PRECISION
                                        null,                   // LITERAL_PREFIX
                                        null,                   // LITERAL_SUFFIX
                                        null,                   // CREATE_PARAMS
                                        0,                      // NULLABLE
                                        typePredBasic,          // CASE_SENSITIVE
                                        0,                      // SEARCHABLE
                                        "SMALLINT",             // LOCAL_TYPE_NAME
                                        0,                      // MINIMUM_SCALE
                                        5,                      // MAXIMUM_SCALE
                                        10 ) ;                  // NUM_PREC_RADIX

    // Row: FLOAT
    typeInfoRows[8] = new TypeInfoRow( "FLOAT",              // TYPE_NAME
                                        ComUtil.teraMap.getSQLType("F "),
                                        15,                     // PRECISION
                                        null,                   // LITERAL_PREFIX
                                        null,                   // LITERAL_SUFFIX
                                        null,                   // CREATE_PARAMS
                                        0,                      // NULLABLE
                                        typePredBasic,          // CASE_SENSITIVE
                                        0,                      // SEARCHABLE
                                        "FLOAT",                // LOCAL_TYPE_NAME
                                        0,                      // MINIMUM_SCALE
                                        15,                     // MAXIMUM_SCALE
                                        2 ) ;                   // NUM_PREC_RADIX

    // Row: VARCHAR
    typeInfoRows[9] = new TypeInfoRow( "VARCHAR",            // TYPE_NAME
                                        ComUtil.teraMap.getSQLType("CV"),
                                       64000,                   // PRECISION
                                       "'",                     // LITERAL_PREFIX
                                       "'",                     // LITERAL_SUFFIX
                                       "max length",            // CREATE_PARAMS
                                       1,                       // NULLABLE
                                       typeSearchable,          // CASE_SENSITIVE
                                       0,                       // SEARCHABLE
                                       "VARCHAR",               // LOCAL_TYPE_NAME
                                       1,                       // MINIMUM_SCALE
                                       64000,                   // MAXIMUM_SCALE
                                       10 ) ;                   // NUM_PREC_RADIX

    // Row: DATE
    typeInfoRows[10] = new TypeInfoRow( "DATE",              // TYPE_NAME
                                         ComUtil.teraMap.getSQLType("DA"),
                                         10,                    // PRECISION
                                         "DATE'",               // LITERAL_PREFIX
                                         "'",                   // LITERAL_SUFFIX
                                         null,                  // CREATE_PARAMS
                                         0,                     // NULLABLE
                                         typePredBasic,         // CASE_SENSITIVE
                                         0,                     // SEARCHABLE
                                         "DATE",                // LOCAL_TYPE_NAME
                                         0,                     // MINIMUM_SCALE
                                         0,                     // MAXIMUM_SCALE
                                         2 ) ;                  // NUM_PREC_RADIX

    // Releases below 30 stop here after DATE at index 10, which fills exactly the 11 slots
    // getNumberOfRows returned. For example, release 20 ends with indices 0 to 10 filled and no
    // time, interval or graphic types.
    if (release < 30)
       return;

    // Row: TIME
    typeInfoRows[11] = new TypeInfoRow( "TIME",              // TYPE_NAME
                                        ComUtil.teraMap.getSQLType("AT"),
                                        15,                     // PRECISION
                                        "TIME'",                // LITERAL_PREFIX
                                        "'",                    // LITERAL_SUFFIX
                                        "scale",                // CREATE_PARAMS
                                        0,                      // NULLABLE
                                        typePredBasic,          // CASE_SENSITIVE
                                        0,                      // SEARCHABLE
                                        "TIME",                 // LOCAL_TYPE_NAME
                                        0,                      // MINIMUM_SCALE
                                        6,                      // MAXIMUM_SCALE
                                        2 ) ;                   // NUM_PREC_RADIX

    // Row: TIMESTAMP
    typeInfoRows[12] = new TypeInfoRow( "TIMESTAMP",         // TYPE_NAME
                                        ComUtil.teraMap.getSQLType("TS"),
                                        26,                     // PRECISION
                                        "TIMESTAMP'",           // LITERAL_PREFIX
                                        "'",                    // LITERAL_SUFFIX
                                        "scale",                // CREATE_PARAMS
                                        0,                      // NULLABLE
                                        typePredBasic,          // CASE_SENSITIVE
                                        0,                      // SEARCHABLE
                                        "TIMESTAMP",            // LOCAL_TYPE_NAME
                                        0,                      // MINIMUM_SCALE
                                        6,                      // MAXIMUM_SCALE
                                        2 ) ;                   // NUM_PREC_RADIX
    // Row: TIMESTAMP WITH ZONE
    typeInfoRows[13] = new TypeInfoRow( "TIMESTAMP WITH ZONE", // TYPE_NAME
                                         ComUtil.teraMap.getSQLType("SZ"),
                                         26,                    // PRECISION
                                         "TIMESTAMP'",          // LITERAL_PREFIX
                                         "'",                   // LITERAL_SUFFIX
                                         "precision",           // CREATE_PARAMS
                                         0,                     // NULLABLE
                                         typePredBasic,         // CASE_SENSITIVE
                                         0,                     // SEARCHABLE
                                         "TIMESTAMP WITH ZONE", // LOCAL_TYPE_NAME
                                         0,                     // MINIMUM_SCALE
                                         6,                     // MAXIMUM_SCALE
                                         2 ) ;                  // NUM_PREC_RADIX

    // Row: TIME WITH ZONE
    typeInfoRows[14] = new TypeInfoRow( "TIME WITH ZONE",   // TYPE_NAME
                                         ComUtil.teraMap.getSQLType("TZ"),
                                         26,                   // PRECISION
                                         "TIME'",              // LITERAL_PREFIX
                                         "'",                  // LITERAL_SUFFIX
                                         "precision",          // CREATE_PARAMS
                                         0,                    // NULLABLE
                                         typePredBasic,        // CASE_SENSITIVE
                                         0,                    // SEARCHABLE
                                         "TIME WITH ZONE",     // LOCAL_TYPE_NAME
                                         0,                    // MINIMUM_SCALE
                                         6,                    // MAXIMUM_SCALE
                                         2 ) ;                 // NUM_PREC_RADIX

    // Row: INTERVALs
    // Row: INTERVAL YEAR
    typeInfoRows[15] = new TypeInfoRow( "INTERVAL YEAR",     // TYPE_NAME
                                         ComUtil.teraMap.getSQLType("YR"),
                                         4,                    // PRECISION
                                         "INTERVAL'",          // LITERAL_PREFIX
                                         "'YEAR",              // LITERAL_SUFFIX
                                         "precision",          // CREATE_PARAMS
                                         0,                    // NULLABLE
                                         typePredBasic,        // CASE_SENSITIVE
                                         0,                    // SEARCHABLE
                                         "INTERVAL YEAR",      // LOCAL_TYPE_NAME
                                         0,                    // MINIMUM_SCALE
                                         0,                    // MAXIMUM_SCALE
                                         2 ) ;                 // NUM_PREC_RADIX

    // Row: INTERVAL MONTH
    typeInfoRows[16] = new TypeInfoRow( "INTERVAL MONTH",    // TYPE_NAME
                                         ComUtil.teraMap.getSQLType("MO"),
                                         4,                    // PRECISION
                                         "INTERVAL'",          // LITERAL_PREFIX
                                         "'MONTH",             // LITERAL_SUFFIX
                                         "precision",          // CREATE_PARAMS
                                         0,                    // NULLABLE
                                         typePredBasic,        // CASE_SENSITIVE
                                         0,                    // SEARCHABLE
                                         "INTERVAL MONTH",     // LOCAL_TYPE_NAME
                                         0,                    // MINIMUM_SCALE
                                         0,                    // MAXIMUM_SCALE
                                         2 ) ;                 // NUM_PREC_RADIX

    // Row: INTERVAL DAY
    typeInfoRows[17] = new TypeInfoRow( "INTERVAL DAY",      // TYPE_NAME
                                         ComUtil.teraMap.getSQLType("DY"),
                                         4,                    // PRECISION
                                         "INTERVAL'",          // LITERAL_PREFIX
                                         "'DAY",               // LITERAL_SUFFIX
                                         "precision",          // CREATE_PARAMS
                                         0,                    // NULLABLE
                                         typePredBasic,        // CASE_SENSITIVE
                                         0,                    // SEARCHABLE
                                         "INTERVAL DAY",       // LOCAL_TYPE_NAME
                                         0,                    // MINIMUM_SCALE
                                         0,                    // MAXIMUM_SCALE
                                         2 ) ;                 // NUM_PREC_RADIX

    // Row: INTERVAL HOUR
    typeInfoRows[18] = new TypeInfoRow( "INTERVAL HOUR",     // TYPE_NAME
                                         ComUtil.teraMap.getSQLType("HR"),
                                         4,                    // PRECISION
                                         "INTERVAL'",          // LITERAL_PREFIX
                                         "'HOUR",              // LITERAL_SUFFIX
                                         "precision",          // CREATE_PARAMS
                                         0,                    // NULLABLE
                                         typePredBasic,        // CASE_SENSITIVE
                                         0,                    // SEARCHABLE
                                         "INTERVAL HOUR",      // LOCAL_TYPE_NAME
                                         0,                    // MINIMUM_SCALE
                                         0,                    // MAXIMUM_SCALE
                                         2 ) ;                 // NUM_PREC_RADIX

    // Row: INTERVAL MINUTE
    typeInfoRows[19] = new TypeInfoRow( "INTERVAL MINUTE",   // TYPE_NAME
                                         ComUtil.teraMap.getSQLType("MI"),
                                         4,                    // PRECISION
                                         "INTERVAL'",          // LITERAL_PREFIX
                                         "'MINUTE",            // LITERAL_SUFFIX
                                         "precision",          // CREATE_PARAMS
                                         0,                    // NULLABLE
                                         typePredBasic,        // CASE_SENSITIVE
                                         0,                    // SEARCHABLE
                                         "INTERVAL MINUTE",    // LOCAL_TYPE_NAME
                                         0,                    // MINIMUM_SCALE
                                         0,                    // MAXIMUM_SCALE
                                         2 ) ;                 // NUM_PREC_RADIX

    // Row: INTERVAL SECOND
    typeInfoRows[20] = new TypeInfoRow( "INTERVAL SECOND",   // TYPE_NAME
                                         ComUtil.teraMap.getSQLType("SC"),
                                         11,                   // PRECISION
                                         "INTERVAL'",          // LITERAL_PREFIX
                                         "'SECOND",            // LITERAL_SUFFIX
                                         "precision",          // CREATE_PARAMS
                                         0,                    // NULLABLE
                                         typePredBasic,        // CASE_SENSITIVE
                                         0,                    // SEARCHABLE
                                         "INTERVAL SECOND",    // LOCAL_TYPE_NAME
                                         0,                    // MINIMUM_SCALE
                                         6,                    // MAXIMUM_SCALE
                                         2 ) ;                 // NUM_PREC_RADIX

    // Row: INTERVAL YEAR TO MONTH
    typeInfoRows[21] = new TypeInfoRow( "INTERVAL YEAR TO MONTH",  // TYPE_NAME
                                         ComUtil.teraMap.getSQLType("YM"),
                                         7,                           // PRECISION
                                         "INTERVAL'",                 // LITERAL_PREFIX
                                         "'YEAR TO MONTH",            // LITERAL_SUFFIX
                                         "precision",                 // CREATE_PARAMS
                                         0,                           // NULLABLE
                                         typePredBasic,               // CASE_SENSITIVE
                                         0,                           // SEARCHABLE
                                         "INTERVAL YEAR TO MONTH",    // LOCAL_TYPE_NAME
                                         0,                           // MINIMUM_SCALE
                                         0,                           // MAXIMUM_SCALE
                                         2 ) ;                        // NUM_PREC_RADIX

    // Row: INTERVAL DAY TO HOUR
    typeInfoRows[22] = new TypeInfoRow( "INTERVAL DAY TO HOUR",   // TYPE_NAME
                                         ComUtil.teraMap.getSQLType("DH"),
                                         7,                  // PRECISION
                                         "INTERVAL'",        // LITERAL_PREFIX
                                         "'DAY TO HOUR",     // LITERAL_SUFFIX
                                         "precision",        // CREATE_PARAMS
                                         0,                  // NULLABLE
                                         typePredBasic,      // CASE_SENSITIVE
                                         0,                  // SEARCHABLE
                                         "INTERVAL DAY TO HOUR",   // LOCAL_TYPE_NAME
                                         0,                  // MINIMUM_SCALE
                                         0,                  // MAXIMUM_SCALE
                                         2 ) ;               // NUM_PREC_RADIX

    // Row: INTERVAL DAY TO MINUTE
    typeInfoRows[23] = new TypeInfoRow( "INTERVAL DAY TO MINUTE",  // TYPE_NAME
                                         ComUtil.teraMap.getSQLType("DM"),
                                         10,                              // PRECISION
                                         "INTERVAL'",                     // LITERAL_PREFIX
                                         "'DAY TO MINUTE",                // LITERAL_SUFFIX
                                         "precision",                     // CREATE_PARAMS
                                         0,                               // NULLABLE
                                         typePredBasic,                   // CASE_SENSITIVE
                                         0,                               // SEARCHABLE
                                         "INTERVAL DAY TO MINUTE",        // LOCAL_TYPE_NAME
                                         0,                               // MINIMUM_SCALE
                                         0,                               // MAXIMUM_SCALE
                                         2 ) ;                            // NUM_PREC_RADIX

    // Row: INTERVAL DAY TO SECOND
    typeInfoRows[24] = new TypeInfoRow( "INTERVAL DAY TO SECOND",   // TYPE_NAME
                                         ComUtil.teraMap.getSQLType("DS"),
                                         20,                          // PRECISION
                                         "INTERVAL'",                 // LITERAL_PREFIX
                                         "'DAY TO SECOND",            // LITERAL_SUFFIX
                                         "precision",                 // CREATE_PARAMS
                                         0,                           // NULLABLE
                                         typePredBasic,               // CASE_SENSITIVE
                                         0,                           // SEARCHABLE
                                         "INTERVAL DAY TO SECOND",    // LOCAL_TYPE_NAME
                                         0,                           // MINIMUM_SCALE
                                         6,                           // MAXIMUM_SCALE
                                         2 ) ;                        // NUM_PREC_RADIX

    // Row: INTERVAL HOUR TO MINUTE
    typeInfoRows[25] = new TypeInfoRow( "INTERVAL HOUR TO MINUTE",   // TYPE_NAME
                                         ComUtil.teraMap.getSQLType("HM"),
                                         7,                             // PRECISION
                                         "INTERVAL'",                   // LITERAL_PREFIX
                                         "'HOUR TO MINUTE",             // LITERAL_SUFFIX
                                         "precision",                   // CREATE_PARAMS
                                         0,                             // NULLABLE
                                         typePredBasic,                 // CASE_SENSITIVE
                                         0,                             // SEARCHABLE
                                         "INTERVAL HOUR TO MINUTE",     // LOCAL_TYPE_NAME
                                         0,                             // MINIMUM_SCALE
                                         0,                             // MAXIMUM_SCALE
                                         2 ) ;                          // NUM_PREC_RADIX

    // Row: INTERVAL HOUR TO SECOND
    typeInfoRows[26] = new TypeInfoRow( "INTERVAL HOUR TO SECOND",  // TYPE_NAME
                                         ComUtil.teraMap.getSQLType("HS"),
                                         17,                            // PRECISION
                                         "INTERVAL'",                   // LITERAL_PREFIX
                                         "'HOUR TO SECOND",             // LITERAL_SUFFIX
                                         "precision",                   // CREATE_PARAMS
                                         0,                             // NULLABLE
                                         typePredBasic,                 // CASE_SENSITIVE
                                         0,                             // SEARCHABLE
                                         "INTERVAL HOUR TO SECOND",     // LOCAL_TYPE_NAME
                                         0,                             // MINIMUM_SCALE
                                         6,                             // MAXIMUM_SCALE
                                         2 ) ;                          // NUM_PREC_RADIX

    // Row: INTERVAL MINUTE TO SECOND
    typeInfoRows[27] = new TypeInfoRow( "INTERVAL MINUTE TO SECOND",  // TYPE_NAME
                                         ComUtil.teraMap.getSQLType("MS"),
                                         14,                               // PRECISION
                                         "INTERVAL'",                      // LITERAL_PREFIX
                                         "'MINUTE TO SECOND",              // LITERAL_SUFFIX
                                         "precision",                      // CREATE_PARAMS
                                         0,                                // NULLABLE
                                         typePredBasic,                    // CASE_SENSITIVE
                                         0,                                // SEARCHABLE
                                         "INTERVAL MINUTE TO SECOND",      // LOCAL_TYPE_NAME
                                         0,                                // MINIMUM_SCALE
                                         6,                                // MAXIMUM_SCALE
                                         2 ) ;                             // NUM_PREC_RADIX

    // Row: GRAPHIC
    typeInfoRows[28] = new TypeInfoRow( "GRAPHIC",                   // TYPE_NAME
                                         ComUtil.teraMap.getSQLType("GF"),
                                         32000,                         // PRECISION
                                         "G'",                          // LITERAL_PREFIX
                                         "'",                           // LITERAL_SUFFIX
                                         "max length",                  // CREATE_PARAMS
                                         1,                             // NULLABLE
                                         typeSearchable,                // CASE_SENSITIVE
                                         0,                             // SEARCHABLE
                                         "GRAPHIC",                     // LOCAL_TYPE_NAME
                                         1,                             // MINIMUM_SCALE
                                         32000,                         // MAXIMUM_SCALE
                                         10 ) ;                         // NUM_PREC_RADIX

    // Row: VARGRAPHIC
    typeInfoRows[29] = new TypeInfoRow( "VARGRAPHIC",                // TYPE_NAME
                                         ComUtil.teraMap.getSQLType("GV"),
                                         32000,                         // PRECISION
                                         "G'",                          // LITERAL_PREFIX
                                         "'",                           // LITERAL_SUFFIX
                                         "max length",                  // CREATE_PARAMS
                                         1,                             // NULLABLE
                                         typeSearchable,                // CASE_SENSITIVE
                                         0,                             // SEARCHABLE
                                         "VARGRAPHIC",                  // LOCAL_TYPE_NAME
                                         1,                             // MINIMUM_SCALE
                                         32000,                         // MAXIMUM_SCALE
                                         10 ) ;                         // NUM_PREC_RADIX

    // Row: LONG VARGRAPHIC
    typeInfoRows[30] = new TypeInfoRow( "LONG VARGRAPHIC",           // TYPE_NAME
                                         ComUtil.teraMap.getSQLType("GV"),
                                         32000,                         // PRECISION
                                         "G'",                          // LITERAL_PREFIX
                                         "'",                           // LITERAL_SUFFIX
                                         null,                          // CREATE_PARAMS
                                         1,                             // NULLABLE
                                         typeSearchable,                // CASE_SENSITIVE
                                         0,                             // SEARCHABLE
                                         "LONG VARGRAPHIC",             // LOCAL_TYPE_NAME
                                         1,                             // MINIMUM_SCALE
                                         32000,                         // MAXIMUM_SCALE
                                         10 ) ;                         // NUM_PREC_RADIX

    // Releases 30 to 50 stop here after LONG VARGRAPHIC at index 30, filling all 31 slots. That
    // row and VARGRAPHIC at index 29 both pass "GV" to getSQLType, so they differ only in name,
    // CREATE_PARAMS and LOCAL_TYPE_NAME. BLOB and CLOB below report 2097088000 as precision and
    // maximum scale, a value that still fits in a Java int, whose maximum is 2147483647.
    if (release < 51)
       return;

    // Row: BLOB
    typeInfoRows[31] = new TypeInfoRow( "BLOB",                      // TYPE_NAME
                                         ComUtil.teraMap.getSQLType("BO"),
                                         2097088000,                    // PRECISION
                                         null,			        // LITERAL_PREFIX
                                         null,                          // LITERAL_SUFFIX
                                         "max length",                  // CREATE_PARAMS
                                         1,                             // NULLABLE
                                         typePredNone,                  // CASE_SENSITIVE
                                         0,                             // SEARCHABLE
                                         "BLOB",                        // LOCAL_TYPE_NAME
                                         1,                             // MINIMUM_SCALE
                                         2097088000,                    // MAXIMUM_SCALE
                                         10 ) ;                         // NUM_PREC_RADIX

    // Row: CLOB
    typeInfoRows[32] = new TypeInfoRow( "CLOB",                      // TYPE_NAME
                                         ComUtil.teraMap.getSQLType("CO"),
                                         2097088000,                    // PRECISION
					 null,                          // LITERAL_PREFIX
                                         null,                          // LITERAL_SUFFIX
                                         "max length",                  // CREATE_PARAMS
                                         1,                             // NULLABLE
                                         typePredNone,                  // CASE_SENSITIVE
                                         0,                             // SEARCHABLE
                                         "CLOB",                        // LOCAL_TYPE_NAME
                                         1,                             // MINIMUM_SCALE
                                         2097088000,                    // MAXIMUM_SCALE
                                         10 ) ;                         // NUM_PREC_RADIX

    // Releases 51 to 60 stop here after CLOB at index 32, filling all 33 slots. The premium flag
    // is not checked before this point, so even with premium these releases never reach the BIGINT
    // step, matching getNumberOfRows, which tests release before jdbcPremium.
    if (release < 61)
       return;

    // Row: DISTINCT
    typeInfoRows[33] = new TypeInfoRow( "DISTINCT",                  // TYPE_NAME
                                         ComUtil.teraMap.getSQLType("UD"),
                                         64000,                         // PRECISION
                                         null,                          // LITERAL_PREFIX
                                         null,                          // LITERAL_SUFFIX
                                         "as",                          // CREATE_PARAMS
                                         1,                             // NULLABLE
                                         typeSearchable,                // CASE_SENSITIVE
                                         0,                             // SEARCHABLE
                                         "DISTINCT",                    // LOCAL_TYPE_NAME
                                         1,                             // MINIMUM_SCALE
                                         64000,                         // MAXIMUM_SCALE
                                         10 ) ;                         // NUM_PREC_RADIX

    // Row: STRUCT
    typeInfoRows[34] = new TypeInfoRow( "STRUCT",                    // TYPE_NAME
                                         ComUtil.teraMap.getSQLType("US"),
                                         64000,                         // PRECISION
                                         null,                          // LITERAL_PREFIX
                                         null,                          // LITERAL_SUFFIX
                                         "as",                          // CREATE_PARAMS
                                         1,                             // NULLABLE
                                         typeSearchable,                // CASE_SENSITIVE
                                         0,                             // SEARCHABLE
                                         "STRUCT",                      // LOCAL_TYPE_NAME
                                         1,                             // MINIMUM_SCALE
                                         64000,                         // MAXIMUM_SCALE
                                         10 ) ;                         // NUM_PREC_RADIX

    // Only releases of 61 or above get here. Without premium the method ends after STRUCT at index
    // 34, filling 35 slots; with premium it goes on to write BIGINT at index 35, the last of 36
    // slots. For example, release 70 with jdbcPremium false yields 35 rows, and with true it
    // yields 36.
    if (!jdbcPremium)
      return;

    // Row: BIGINT
    typeInfoRows[35] = new TypeInfoRow( "BIGINT",                    // TYPE_NAME
                                         ComUtil.teraMap.getSQLType("I8"),
                                         19,                            // PRECISION
                                         null,                          // LITERAL_PREFIX
                                         null,                          // LITERAL_SUFFIX
                                         null,                          // CREATE_PARAMS
                                         0,                             // NULLABLE
                                         typePredBasic,                 // CASE_SENSITIVE
                                         0,                             // SEARCHABLE
                                         "BIGINT",                      // LOCAL_TYPE_NAME
                                         0,                             // MINIMUM_SCALE
                                         19,                            // MAXIMUM_SCALE
                                         10 ) ;                         // NUM_PREC_RADIX
  } // end of method insertRows()

  /**
   * Writes all 18 descriptors, indices 0 to 17, each with a name, a java.sql.Types code, a
   * nullability flag, a database type code and a size. The pairs are consistent throughout:
   * VARCHAR columns use 448 and size 30, SMALLINT uses 500 and 6, INTEGER uses 496 and 11, and
   * TINYINT uses 756 and 5. A new column should follow the pair for its JDBC type and raise
   * numOfCols. Only LITERAL_PREFIX, LITERAL_SUFFIX, CREATE_PARAMS, LOCAL_TYPE_NAME, SQL_DATA_TYPE
   * and SQL_DATETIME_SUB are flagged nullable; the first three are exactly the columns for which
   * the rows pass null.
   */
  protected void insertCols() {
     // Col: TYPE_NAME
     typeInfoCols[0] = new ColumnInfo(
                           "TYPE_NAME",                 // ColumnName
                           Types.VARCHAR,               // ColumnType jdbc type
                           0,                           // ColumnNullable 0 = no; 1 = yes; 2 = unknown
                           448,                         // database type code
                           30                           // ColumnSize
                           );

     // Col: DATA_TYPE
     typeInfoCols[1] = new ColumnInfo(
                           "DATA_TYPE",                 // ColumnName
                           Types.SMALLINT,              // ColumnType jdbc type
                           0,                           // ColumnNullable 0 = no; 1 = yes; 2 = unknown
                           500,                         // database type code
                           6                            // ColumnSize
                           );

     // Col: PRECISION
     typeInfoCols[2] = new ColumnInfo(
                           "PRECISION",                 // ColumnName
                           Types.INTEGER,               // ColumnType jdbc type
                           0,                           // ColumnNullable 0 = no; 1 = yes; 2 = unknown
                           496,                         // database type code
                           11                           // ColumnSize
                           );

     // Col: LITERAL_PREFIX
     typeInfoCols[3] = new ColumnInfo(
                           "LITERAL_PREFIX",            // ColumnName
                           Types.VARCHAR,               // ColumnType jdbc type
                           1,                           // ColumnNullable 0 = no; 1 = yes; 2 = unknown
                           448,                         // database type code
                           30                           // ColumnSize
                           );

     // Col: LITERAL_SUFFIX
     typeInfoCols[4] = new ColumnInfo(
                           "LITERAL_SUFFIX",            // ColumnName
                           Types.VARCHAR,               // ColumnType jdbc type
                           1,                           // ColumnNullable 0 = no; 1 = yes; 2 = unknown
                           448,                         // database type code
                           30                           // ColumnSize
                           );

     // Col: CREATE_PARAMS
     typeInfoCols[5] = new ColumnInfo
                           ( "CREATE_PARAMS",           // ColumnName
                             Types.VARCHAR,             // ColumnType jdbc type
                             1,                         // ColumnNullable 0 = no; 1 = yes; 2 = unknown
                             448,                       // database type code
                             30                         // ColumnSize
                           );

     // Col: NULLABLE
     typeInfoCols[6] = new ColumnInfo
                           ( "NULLABLE",                // ColumnName
                             Types.SMALLINT,            // ColumnType jdbc type
                             0,                         // ColumnNullable 0 = no; 1 = yes; 2 = unknown
                             500,                       // database type code
                             6                          // ColumnSize
                           );

     // Col: CASE_SENSITIVE
     typeInfoCols[7] = new ColumnInfo
                           ( "CASE_SENSITIVE",          // ColumnName
                             Types.TINYINT,             // ColumnType jdbc type
                             0,                         // ColumnNullable 0 = no; 1 = yes; 2 = unknown
                             756,                       // database type code
                             5                          // ColumnSize
                           );

     // Col: SEARCHABLE
     typeInfoCols[8] = new ColumnInfo
                           ( "SEARCHABLE",              // ColumnName
                             Types.SMALLINT,            // ColumnType jdbc type
                             0,                         // ColumnNullable 0 = no; 1 = yes; 2 = unknown
                             500,                       // database type code
                             6                          // ColumnSize
                           );

     // Col: UNSIGNED_ATTRIBUTE
     typeInfoCols[9] = new ColumnInfo
                           ( "UNSIGNED_ATTRIBUTE",      // ColumnName
                             Types.TINYINT,             // ColumnType jdbc type
                             0,                         // ColumnNullable 0 = no; 1 = yes; 2 = unknown
                             756,                       // database type code
                             5                          // ColumnSize
                           );

     // Col: FIXED_PREC_SCALE
     typeInfoCols[10] = new ColumnInfo
                           ( "FIXED_PREC_SCALE",        // ColumnName
                             Types.TINYINT,             // ColumnType jdbc type
                             0,                         // ColumnNullable 0 = no; 1 = yes; 2 = unknown
                             756,                       // database type code
                             5                          // ColumnSize
                           );

     // Col: AUTO_INCREMENT
     typeInfoCols[11] = new ColumnInfo
                           ( "AUTO_INCREMENT",          // ColumnName
                             Types.TINYINT,             // ColumnType jdbc type
                             0,                         // ColumnNullable 0 = no; 1 = yes; 2 = unknown
                             756,                       // database type code
                             5                          // ColumnSize
                           );

     // Col: LOCAL_TYPE_NAME
     typeInfoCols[12] = new ColumnInfo
                           ( "LOCAL_TYPE_NAME",         // ColumnName
                             Types.VARCHAR,             // ColumnType jdbc type
                             1,                         // ColumnNullable 0 = no; 1 = yes; 2 = unknown
                             448,                       // database type code
                             30                         // ColumnSize
                           );

     // Col: MINIMUM_SCALE
     typeInfoCols[13] = new ColumnInfo
                           ( "MINIMUM_SCALE",           // ColumnName
                             Types.SMALLINT,            // ColumnType jdbc type
                             0,                         // ColumnNullable 0 = no; 1 = yes; 2 = unknown
                             500,                       // database type code
                             6                          // ColumnSize
                           );

     // Col: MAXIMUM_SCALE
     typeInfoCols[14] = new ColumnInfo
                           ( "MAXIMUM_SCALE",           // ColumnName
                             Types.SMALLINT,            // ColumnType jdbc type
                             0,                         // ColumnNullable 0 = no; 1 = yes; 2 = unknown
                             500,                       // database type code
                             6                          // ColumnSize
                           );

     // Col: SQL_DATA_TYPE
     typeInfoCols[15] = new ColumnInfo
                           ( "SQL_DATA_TYPE",           // ColumnName
                             Types.INTEGER,             // ColumnType jdbc type
                             1,                         // ColumnNullable 0 = no; 1 = yes; 2 = unknown
                             496,                       // database type code
                             11                         // ColumnSize
                           );

     // Col: SQL_DATETIME_SUB
     typeInfoCols[16] = new ColumnInfo
                           ( "SQL_DATETIME_SUB",        // ColumnName
                             Types.INTEGER,             // ColumnType jdbc type
                             1,                         // ColumnNullable 0 = no; 1 = yes; 2 = unknown
                             496,                       // database type code
                             11                         // ColumnSize
                           );

     // Col: NUM_PREC_RADIX
     typeInfoCols[17] = new ColumnInfo
                           ( "NUM_PREC_RADIX",          // ColumnName
                             Types.INTEGER,             // ColumnType jdbc type
                             0,                         // ColumnNullable 0 = no; 1 = yes; 2 = unknown
                             496,                       // database type code
                             11                         // ColumnSize
                           );

  } // end of insertCols()

  /**
   * Row indices run from 0 to getRowCount() minus one. Every slot in that range holds a row,
   * because insertRows fills each tier up to its allocated size.
   */
  public TypeInfoRow getTypeInfoRow(int row) {
     // An index outside the range throws ArrayIndexOutOfBoundsException; no bounds check or null
     // return happens here.
     return typeInfoRows[row];
  }
  /**
   * The count depends on the release and premium values given to the constructor, for example 11
   * for release 20 or 36 for release 61 with premium.
   */
  public int getRowCount() {
     // Reads the array length rather than numOfRows; the two are equal because the array was
     // allocated with numOfRows.
     return typeInfoRows.length;
  }

  /**
   * Gives callers the whole descriptor array in column order, for building result-set metadata in
   * one step.
   */
  public ColumnInfo[] getColumnMetaData() {
     // The returned reference is the field itself, so a caller that stores into the array changes
     // what getTypeInfoCol and later callers see.
     return typeInfoCols;
  }
  /**
   * Column indices run from 0 to 17, in the order insertCols wrote them, starting with TYPE_NAME.
   */
  public ColumnInfo getTypeInfoCol(int col) {
     // An index outside 0 to 17 throws ArrayIndexOutOfBoundsException instead of returning null.
     return typeInfoCols[col];
  }
  /**
   * Always 18 for this class, because numOfCols is fixed in the constructor and does not depend on
   * release or premium.
   */
  public int getColCount() {
     // Uses the array length, which equals numOfCols because the array was allocated with that
     // value.
     return typeInfoCols.length;
  }

} // end of class TypeInfoRows
