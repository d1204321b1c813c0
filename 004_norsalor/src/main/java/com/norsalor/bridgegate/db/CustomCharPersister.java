/*
 * Stores per-account custom character mappings and their byte-pair details in the
 * bg_custom_char_mapping and bg_custom_char_detail tables, using connections from DBPool, which
 * the lazily created singleton sets up once. Save paths look up the account id, optionally delete
 * the account's mapping rows, then insert each mapping and its numbered details, all in one
 * transaction that is committed only after every insert succeeds. Load paths fetch mapping rows by
 * account name, attach details through loadDetails, and filter and order the results against a
 * fixed list of built-in mapping names and charset pairs. Every public method wraps failures in
 * BridgeGateException and hands the connection back with a rollback flag.
 */
package com.norsalor.bridgegate.db;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.charset.CustomCharMapping;
import com.norsalor.charset.MappingDetail;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.log.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class CustomCharPersister {

   /*--------------------------------------------------------------------------
     Public static members
     --------------------------------------------------------------------------*/

   /** Default mapping names */
   public static final String SJIS_TO_EBCDIC    = "SJIS_TO_EBCDIC";
   public static final String SJIS_TO_EBCDIK    = "SJIS_TO_EBCDIK";
   public static final String SJIS_TO_IBM_KANJI = "SJIS_TO_IBM-KANJI";
   public static final String EBCDIC_TO_SJIS    = "EBCDIC_TO_SJIS";
   public static final String EBCDIK_TO_SJIS    = "EBCDIK_TO_SJIS";
   public static final String IBM_KANJI_TO_SJIS = "IBM-KANJI_TO_SJIS";

   /**
    * The second group pairs the same Shift_JIS conversions with the JEF charsets; loadMappings
    * only returns mappings whose names appear among these twelve constants.
    */
   public static final String SJIS_TO_EBCDIC_JEF = "SJIS_TO_EBCDIC-JEF";
   public static final String SJIS_TO_EBCDIK_JEF = "SJIS_TO_EBCDIK-JEF";
   public static final String SJIS_TO_JEF_KANJI  = "SJIS_TO_JEF-KANJI";
   public static final String EBCDIC_JEF_TO_SJIS = "EBCDIC-JEF_TO_SJIS";
   public static final String EBCDIK_JEF_TO_SJIS = "EBCDIK-JEF_TO_SJIS";
   public static final String JEF_KANJI_TO_SJIS  = "JEF-KANJI_TO_SJIS";

   /** Convenience */
   private static final List BUILT_IN_MAPPINGS;

   /** Singleton */
   private static CustomCharPersister customCharPersister;

   /*--------------------------------------------------------------------------
     Private members
     --------------------------------------------------------------------------*/

   BridgeGateController bg = BridgeGateController.getInstance();

   /**
    * min() picks the smallest id when several accounts share a name, so every statement here
    * resolves a name to the same single account.
    */
   private static final String GET_ACCT_ID_SQL =
      "SELECT min(account_id) from bg_accounts where account_name = ?";
   private static final String DELETE_MAPPINGS_SQL =
      "DELETE FROM bg_custom_char_mapping WHERE " + "account_id = ?";
   private static final String INSERT_MAPPING_SQL =
      "INSERT INTO bg_custom_char_mapping " + "(account_id, name, src_charset, dest_charset) "
         + "VALUES(?, ?, ?, ?)";
   /**
    * The subselect repeats GET_ACCT_ID_SQL, so loads work from the account name alone without a
    * separate id lookup.
    */
   private static final String LOAD_MAPPINGS_SQL =
      "SELECT mapping_id, name, src_charset, dest_charset FROM "
         + "bg_custom_char_mapping WHERE account_id = "
         + "(SELECT min(account_id) from bg_accounts where account_name = ?)";
   /**
    * Same as LOAD_MAPPINGS_SQL but narrowed to one mapping name; a name stored more than once can
    * still match several rows.
    */
   private static final String LOAD_ONE_MAPPING_SQL =
      "SELECT mapping_id, name, src_charset, dest_charset FROM "
         + "bg_custom_char_mapping WHERE account_id = "
         + "(SELECT min(account_id) from bg_accounts where account_name = ?) " + "AND name = ?";
   private static final String INSERT_DETAIL_SQL =
      "INSERT INTO bg_custom_char_detail "
         + "(mapping_id, detail_num, src_bytes, dest_bytes) VALUES(?, ?, ?, ?)";
   /**
    * Ordering by detail_num restores details in the order saveMapping numbered them.
    */
   private static final String LOAD_DETAILS_SQL =
      "SELECT src_bytes, dest_bytes FROM bg_custom_char_detail "
         + "WHERE mapping_id = ? ORDER BY detail_num";

   /*--------------------------------------------------------------------------
    Initializer
    --------------------------------------------------------------------------*/

   static {
      // List order matters: loadMappings walks this list, so its results follow this order rather
      // than database order.
      List builtInMappings = new ArrayList(6);
      builtInMappings.add(new CustomCharMapping(SJIS_TO_EBCDIC, "OI-Shift_JIS", "EBCDIC-JP"));
      builtInMappings.add(new CustomCharMapping(SJIS_TO_EBCDIK, "OI-Shift_JIS", "EBCDIK-JP"));
      builtInMappings.add(new CustomCharMapping(SJIS_TO_IBM_KANJI, "OI-Shift_JIS",
         "IBM-KANJI_NO-MIX"));
      builtInMappings.add(new CustomCharMapping(EBCDIC_TO_SJIS, "EBCDIC-JP", "OI-Shift_JIS"));
      builtInMappings.add(new CustomCharMapping(EBCDIK_TO_SJIS, "EBCDIK-JP", "OI-Shift_JIS"));
      builtInMappings.add(new CustomCharMapping(IBM_KANJI_TO_SJIS, "IBM-KANJI_NO-MIX",
         "OI-Shift_JIS"));

      builtInMappings.add(new CustomCharMapping(SJIS_TO_EBCDIC_JEF, "OI-Shift_JIS", "EBCDIC-JEF"));
      builtInMappings.add(new CustomCharMapping(SJIS_TO_EBCDIK_JEF, "OI-Shift_JIS", "EBCDIK-JEF"));
      builtInMappings.add(new CustomCharMapping(SJIS_TO_JEF_KANJI, "OI-Shift_JIS", "JEF-KANJI"));
      builtInMappings.add(new CustomCharMapping(EBCDIC_JEF_TO_SJIS, "EBCDIC-JEF", "OI-Shift_JIS"));
      builtInMappings.add(new CustomCharMapping(EBCDIK_JEF_TO_SJIS, "EBCDIK-JEF", "OI-Shift_JIS"));
      builtInMappings.add(new CustomCharMapping(JEF_KANJI_TO_SJIS, "JEF-KANJI", "OI-Shift_JIS"));
      // Wrapped as unmodifiable so no caller can change the shared defaults; loadMappings also
      // hands out copies instead of these instances.
      BUILT_IN_MAPPINGS = Collections.unmodifiableList(builtInMappings);
   }

   /*--------------------------------------------------------------------------
     Constructors
     --------------------------------------------------------------------------*/

   private CustomCharPersister() throws Exception {
      // The bg field initializer runs before this body, so the controller is already available for
      // the pool attributes.
      DBPool.createInstance(bg.getDBPoolAttributes());
   }

   /*--------------------------------------------------------------------------
     Public static methods
     --------------------------------------------------------------------------*/

   /** Lazily creates the singleton; creation failures are logged and yield null. */
   public static CustomCharPersister getInstance() {

      try {
         // A failed construction leaves the field null, so getInstance returns null and the next
         // call tries to build the instance again.
         if(customCharPersister == null) {
            customCharPersister = new CustomCharPersister();
         }
      } catch (Exception e) {
         Log.exception(CustomCharPersister.class, e);
      }
      return customCharPersister;
   }

   /*--------------------------------------------------------------------------
     Public methods
     --------------------------------------------------------------------------*/

   /**
    * Replaces all mappings of the account with the given ones.
    *
    * @param accountName
    * @param mappings
    * @throws BridgeGateException
    */
   public void saveMappings(String accountName, List mappings) throws BridgeGateException {
      Connection conn = null;
      // Stays true until commit succeeds, so any exception makes closeConnection roll back
      // everything done on this connection.
      boolean rollback = true;

      try {
         conn = DBPool.getConnection();
         conn.setAutoCommit(false);
         int accountId = getAccountId(accountName, conn);
         // Deleting first gives replace semantics: after commit the account holds exactly the
         // mappings in the list.
         deleteMappings(accountId, conn);

         for(Iterator iter = mappings.iterator(); iter.hasNext();) {
            CustomCharMapping mapping = (CustomCharMapping) iter.next();
            // All inserts share conn, so one failing mapping undoes the delete and every earlier
            // insert.
            saveMapping(accountId, mapping, conn);
         }
         conn.commit();
         rollback = false;
      } catch (Exception ex) {
         Log.exception(CustomCharPersister.class, ex);
         // The original exception is logged above; only its text is carried in the new exception's
         // message.
         throw new BridgeGateException(LocalizedText.encodeKey("DB_EXCEPTION_") + ex);
      } finally {
         DBUtils.closeConnection(conn, rollback);
      }
   }

   /**
    * Adds the given mappings to the account without removing existing ones.
    *
    * @param accountName
    * @param mappings
    * @throws BridgeGateException
    */
   public void addMappings(String accountName, List mappings) throws BridgeGateException {
      Connection conn = null;
      boolean rollback = true;

      try {
         conn = DBPool.getConnection();
         conn.setAutoCommit(false);
         // Without a delete, saving a name that already exists adds a second row; loadMappings
         // then keeps only one of them per name.
         int accountId = getAccountId(accountName, conn);

         for(Iterator iter = mappings.iterator(); iter.hasNext();) {
            CustomCharMapping mapping = (CustomCharMapping) iter.next();
            saveMapping(accountId, mapping, conn);
         }
         conn.commit();
         rollback = false;
      } catch (Exception ex) {
         Log.exception(CustomCharPersister.class, ex);
         throw new BridgeGateException(LocalizedText.encodeKey("DB_EXCEPTION_") + ex);
      } finally {
         DBUtils.closeConnection(conn, rollback);
      }
   }

   public List loadMappings(String accountName) throws BridgeGateException {
      // Without defaults, built-in names that have no stored row are simply left out.
      return loadMappings(accountName, false);
   }

   /**
    * Loads the account's mappings from the database that match a built-in mapping name.
    * 
    * @param accountName
    * @param includeDefaults if <code>true</code>, include copies of built-in mappings that
    * were not in the database.
    * @return the list of mappings, in built-in mapping order
    * @throws BridgeGateException
    */
   public List loadMappings(String accountName, boolean includeDefaults)
         throws BridgeGateException {
      Connection conn = null;
      PreparedStatement stmt = null;
      ResultSet rst = null;
      boolean rollback = true;
      // Keyed by mapping name so each built-in can be matched in one lookup.
      HashMap dbMappings = new HashMap();
      List mappingList = new ArrayList(BUILT_IN_MAPPINGS.size());

      try {
         conn = DBPool.getConnection();
         conn.setAutoCommit(false);
         stmt = conn.prepareStatement(LOAD_MAPPINGS_SQL);
         stmt.setString(1, accountName);

         rst = stmt.executeQuery();
         while(rst.next()) {
            CustomCharMapping mapping =
               new CustomCharMapping(rst.getString("name"), rst.getString("src_charset"),
                  rst.getString("dest_charset"));
            mapping.setId(rst.getInt("mapping_id"));
            // If several rows share a name, the row read last replaces earlier ones in the map.
            dbMappings.put(mapping.getName(), mapping);
         }

         // Match existing mappings to built-in mappings, add to list that
         // will be returned to caller
         for(Iterator iter = BUILT_IN_MAPPINGS.iterator(); iter.hasNext();) {
            CustomCharMapping builtIn = (CustomCharMapping) iter.next();
            // Stored mappings whose names match no built-in are never looked up here and so are
            // dropped from the result.
            CustomCharMapping fromDb = (CustomCharMapping) dbMappings.get(builtIn.getName());

            if(fromDb != null) {
               // Details are loaded only for mappings that survive the match, on the same
               // connection.
               loadDetails(fromDb, conn);
               mappingList.add(fromDb);
            } else if(includeDefaults) {
               // Use a copy of a built-in mapping that does not exist in the database
               mappingList.add(new CustomCharMapping(builtIn.getName(), builtIn.getSrcCharset(),
                  builtIn.getDestCharset()));
            }
         }
         // Nothing was written; committing just lets the connection be closed with rollback set to
         // false.
         conn.commit();
         rollback = false;
      } catch (Exception ex) {
         // Unlike the save paths, this does not log and passes the cause on to the new exception.
         throw new BridgeGateException(LocalizedText.encodeKey("DB_EXCEPTION_") + ex, ex);
      } finally {
         DBUtils.closeDBObjects(rst, stmt, null);
         DBUtils.closeConnection(conn, rollback);
      }
      return mappingList;
   }

   /**
    * Load a single mapping plus details for the specified account and mapping name.
    * 
    * @param accountName
    * @param mappingName
    * @return the mapping, or <code>null</code> if none was found
    * @throws BridgeGateException
    */
   public CustomCharMapping loadMapping(String accountName, String mappingName)
         throws BridgeGateException {
      Connection conn = null;
      PreparedStatement stmt = null;
      ResultSet rst = null;
      boolean rollback = true;
      CustomCharMapping mapping = null;

      try {
         conn = DBPool.getConnection();
         conn.setAutoCommit(false);
         stmt = conn.prepareStatement(LOAD_ONE_MAPPING_SQL);
         stmt.setString(1, accountName);
         stmt.setString(2, mappingName);

         rst = stmt.executeQuery();
         // Only the first row is used; with duplicate names, which one comes first depends on the
         // database since the query has no ORDER BY.
         if(rst.next()) {
            mapping =
               new CustomCharMapping(rst.getString("name"), rst.getString("src_charset"),
                  rst.getString("dest_charset"));
            mapping.setId(rst.getInt("mapping_id"));
         }
         if(mapping != null) {
            // Skipped when no row matched, so the method returns null without a details query.
            loadDetails(mapping, conn);
         }
         conn.commit();
         rollback = false;
      } catch (Exception ex) {
         throw new BridgeGateException(LocalizedText.encodeKey("DB_EXCEPTION_") + ex, ex);
      } finally {
         DBUtils.closeDBObjects(rst, stmt, null);
         DBUtils.closeConnection(conn, rollback);
      }
      return mapping;
   }

   /*--------------------------------------------------------------------------
     Private / Protected methods
     --------------------------------------------------------------------------*/

   /**
    * @param accountName
    * @param conn
    * @return the account id, or -1 if no row was returned
    * @throws SQLException
    */
   private int getAccountId(String accountName, Connection conn) throws SQLException {
      // Returned unchanged when the query yields no row; callers use the value as given.
      int accountId = -1;
      PreparedStatement stmt = null;
      ResultSet rst = null;

      try {
         stmt = conn.prepareStatement(GET_ACCT_ID_SQL);
         stmt.setString(1, accountName);
         rst = stmt.executeQuery();
         // An aggregate with no GROUP BY normally returns one row, so for an unknown name min() is
         // NULL and JDBC getInt reads it as 0.
         if(rst.next()) {
            accountId = rst.getInt(1);
         }
         stmt.close();
      } finally {
         DBUtils.closeDBObjects(rst, stmt, null);
      }
      return accountId;
   }

   /**
    * @param accountId
    * @param conn
    * @throws SQLException
    */
   private void deleteMappings(int accountId, Connection conn) throws SQLException {
      PreparedStatement stmt = null;

      try {
         // Removes mapping rows only through bg_custom_char_mapping; the statement names no other
         // table.
         stmt = conn.prepareStatement(DELETE_MAPPINGS_SQL);
         stmt.setInt(1, accountId);
         stmt.executeUpdate();
      } finally {
         DBUtils.closeDBObjects(null, stmt, null);
      }
   }

   /**
    * @param accountId
    * @param mapping
    * @param conn
    */
   private void saveMapping(int accountId, CustomCharMapping mapping, Connection conn)
         throws SQLException {
      PreparedStatement stmt = null;
      ResultSet keys = null;

      try {
         // The generated key is the new mapping_id, needed as the foreign key for each detail row.
         stmt = conn.prepareStatement(INSERT_MAPPING_SQL, Statement.RETURN_GENERATED_KEYS);
         stmt.setInt(1, accountId);
         stmt.setString(2, mapping.getName());
         stmt.setString(3, mapping.getSrcCharset());
         stmt.setString(4, mapping.getDestCharset());
         stmt.executeUpdate();

         keys = stmt.getGeneratedKeys();
         int mappingId;

         try {
            keys.next();
            // The id is taken from the first column of the first generated-key row.
            mappingId = keys.getInt(1);
         } finally {
            // Closes the insert statement before stmt is reused for details; nulling both keeps
            // the outer finally from closing them twice.
            DBUtils.closeDBObjects(keys, stmt, null);
            keys = null;
            stmt = null;
         }
         MappingDetail[] details = mapping.getDetails();
         stmt = conn.prepareStatement(INSERT_DETAIL_SQL);
         for(int i = 0; i < details.length; i++) {
            // The details array may be partly filled: the first null ends the loop, so entries
            // after it are never stored.
            if(details[i] == null) {
               break;
            }
            stmt.setInt(1, mappingId);
            // detail_num is 1-based: details[0] is saved as 1 and details[1] as 2, which
            // LOAD_DETAILS_SQL later sorts on.
            stmt.setInt(2, (i + 1));
            // Byte arrays are stored as strings from getByteKey; loadDetails turns them back into
            // bytes with getBytesFromHex.
            stmt.setString(3, mapping.getByteKey(details[i].srcBytes));
            stmt.setString(4, mapping.getByteKey(details[i].destBytes));
            stmt.executeUpdate();
         }
      } finally {
         DBUtils.closeDBObjects(keys, stmt, null);
      }
   }

   private void loadDetails(CustomCharMapping mapping, Connection conn) throws SQLException {
      // Runs on the caller's connection so it shares the caller's transaction.
      PreparedStatement stmt = conn.prepareStatement(LOAD_DETAILS_SQL);
      stmt.setInt(1, mapping.getId());
      ResultSet rst = stmt.executeQuery();

      try {
         while(rst.next()) {
            String srcBytesStr = rst.getString("src_bytes");
            String destBytesStr = rst.getString("dest_bytes");
            // Each row becomes one detail pair, added in detail_num order.
            mapping.addDetail(GeneralUtil.getBytesFromHex(srcBytesStr), GeneralUtil
               .getBytesFromHex(destBytesStr));
         }
      } finally {
         DBUtils.closeDBObjects(rst, stmt, null);
      }
   }

   /*--------------------------------------------------------------------------
     Testing methods
     --------------------------------------------------------------------------*/
   public static void main(String[] args) {
      // Manual round trip: builds one mapping with two two-byte detail pairs, saves it for account
      // regtest, then reloads.
      CustomCharMapping mapping =
         new CustomCharMapping("testMapping", "windows-31j", "IBM-KANJI");
      byte[] b1 = new byte[] { (byte) 0x81, 0x41 };
      byte[] b2 = new byte[] { (byte) 0x68, (byte) 0x84 };
      byte[] b3 = new byte[] { (byte) 0x81, 0x42 };
      byte[] b4 = new byte[] { (byte) 0x68, (byte) 0x85 };
      mapping.addDetail(b1, b2);
      mapping.addDetail(b3, b4);
      List mappings = new ArrayList();
      mappings.add(mapping);

      try {
    	 CustomCharPersister db = getInstance();
         db.saveMappings("regtest", mappings);
         // testMapping is not a built-in name, so this reload leaves it out of the returned list.
         mappings = db.loadMappings("regtest");
      } catch (Throwable t) {
         Log.exception(CustomCharPersister.class, t);
      }
      // Exits explicitly so the process ends even if the pool keeps threads running.
      System.exit(0);
   }

}
