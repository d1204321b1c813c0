/*
 * Tests the persistence layer against a live MariaDB database. A one-time setup drops and
 * recreates the database, loads the bundled schema script, builds the connection pool and waits
 * for the engine's schema migration. Each test then stores rows through the persister singletons
 * and reads them back, or checks them with direct SQL. All tests share that one database and pool,
 * and several add rows to the admin account, so what one test leaves behind is visible to the
 * tests that run after it. Some tests check DataConnection and StringValue values without touching
 * the database.
 */
package com.norsalor.bridgegate.db;

import com.norsalor.bridgegate.Transaction;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.accountMgt.UserEvent;
import com.norsalor.bridgegate.db.managed.values.StringValue;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.scheduler.Scheduler;
import com.norsalor.bridgegate.workflow.IWorkflowStatus;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.oam.DatabaseBackupTransactionArchiver;
import com.norsalor.oam.Template;
import com.norsalor.oam.TransBackupHistory;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A fresh MariaDB database (bridgegate_test on 127.0.0.1:3306, user bridgegate, as .ci/mariadb.sh
 * sets up) gets the schema script, then the engine's own migration; the persisters then store and
 * read back what the engine saves.
 */
public class PersistenceMariaDbTest {
    private static final String SERVER = "jdbc:mysql://127.0.0.1:3306/";
    private static final String DB = "bridgegate_test";

    @BeforeClass
    public static void createDatabase() throws Exception {
        // Sets the BRIDGEGATE_ROOT system property to a new temporary directory before any
        // persister or pool is created.
        System.setProperty("BRIDGEGATE_ROOT", Files.createTempDirectory("bgroot-persistence").toString());
        // Connects to the server without choosing a database, so the test database can be dropped
        // and created again and every run starts empty.
        try (Connection c = DriverManager.getConnection(SERVER, "bridgegate", "bridgegate"); Statement s = c.createStatement()) {
            s.execute("DROP DATABASE IF EXISTS " + DB);
            s.execute("CREATE DATABASE " + DB);
        }
        // The schema script is read from the classpath and imported on a connection to the newly
        // created database, before the pool exists.
        try (Connection c = DriverManager.getConnection(SERVER + DB, "bridgegate", "bridgegate");
             InputStream in = PersistenceMariaDbTest.class.getResourceAsStream("/com/norsalor/bridgegate/schema/schema.sql")) {
            BridgegatePersister.importSQL(c, in);
        }
        // The pool is configured through the same attribute-name map the engine uses, pointing at
        // the test database.
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put("JDBCURL", SERVER + DB);
        attributes.put("USERNAME", "bridgegate");
        attributes.put("PASSWORD", "bridgegate");
        attributes.put("MAXCONN", "10");
        DBPool.createInstance(attributes);
        // Migration is checked by polling: up to 600 checks 100 ms apart, about 60 seconds in all.
        // If it is still unfinished, the assertion fails the class setup, and every test in the
        // class fails with it.
        BridgegatePersister.getInstance().migrateDBSchema();
        for (int i = 0; i < 600 && !SchemaMigratorUtil.isMigrationFinished(); i++) Thread.sleep(100);
        assertTrue("migration finished", SchemaMigratorUtil.isMigrationFinished());
    }

    @Test
    public void migrationUpgradesTheScriptToTheCurrentSchema() throws Exception {
        try (Connection c = DBPool.getConnection(); Statement s = c.createStatement()) {
            ResultSet rs = s.executeQuery("SELECT version FROM bg_schema_version");
            assertTrue(rs.next());
            // The greedy ".*_" strips everything up to the last underscore, so a version such as
            // "x_170" leaves "170", which must be above 161.
            assertTrue(rs.getString(1), Integer.parseInt(rs.getString(1).replaceAll(".*_", "")) > 161);
            // In SQL the pattern is '%\_8', where the backslash makes the underscore literal, so
            // only names ending in "_8" are counted.
            rs = s.executeQuery("SELECT COUNT(*) FROM information_schema.TABLES WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME LIKE '%\\_8'");
            rs.next();
            assertEquals("the 8.x tables are dropped", 0, rs.getInt(1));
        }
    }

    @Test
    public void transactionAndWorkflowAreStoredAndReadBack() throws Exception {
        // The transaction is built with a null id; saveTransaction must assign one, because the
        // workflow item and every later read use that id.
        Transaction trans = new Transaction(null, "admin", "orders", "inbound");
        trans.setStatus(IWorkflowStatus.STATUS_QUEUED);
        WorkFlowPersister.getInstance().saveTransaction(trans);
        assertNotNull(trans.getTransactionId());

        Workflow wf = new Workflow();
        wf.setId("inbound");
        wf.setName("inbound");
        wf.setStatus(IWorkflowStatus.STATUS_QUEUED);
        wf.setTransactionId(trans.getTransactionId());
        // The workflow item is linked to the stored transaction by its id, which is how
        // getWorkFlow and the queued-workflow query find it.
        WorkFlowPersister.getInstance().saveWorkFlowItem(wf, true);

        Transaction read = BridgegatePersister.getInstance().getTransactionById(trans.getTransactionId(), "admin", "orders", false);
        assertEquals("orders", read.getWorkflowGroupName());
        assertEquals("inbound", read.getWorkflowName());
        assertEquals(IWorkflowStatus.STATUS_QUEUED, read.getStatus());
        Workflow back = WorkFlowPersister.getInstance().getWorkFlow(trans.getTransactionId());
        assertEquals("inbound", back.getName());
        // The filter text is appended to the persister's own query and refers to its wfi and t
        // aliases; restricting it to this TRANS_ID keeps rows from other tests out of the count.
        assertEquals(1, WorkFlowPersister.getInstance().getQueuedWorkFlows("WHERE wfi.STATUS_XREF = 6 AND t.TRANS_ID = "
                + trans.getTransactionId()).size());
    }

    @Test
    public void userAndTemplateAreStoredAndReadBack() throws Exception {
        User user = new User();
        user.setUserName("p7user");
        user.setPassword("secret");
        user.setDefaultAccount("admin");
        user.setAuthService(AdminPersister.getInstance().getAuthService(1));
        // List.of gives an immutable list, so it is wrapped in an ArrayList to hand the user a
        // list that can be modified.
        user.setPermissionIds(new java.util.ArrayList<>(java.util.List.of(AdminPersister.getInstance().getPermissionIdByName("TEMPLATE_TRANSFER_RIGHTS"))));
        AdminPersister.getInstance().createUser(user);
        User back = AdminPersister.getInstance().getUserByUserName("p7user");
        assertEquals("p7user", back.getUserName());
        try (Connection c = DBPool.getConnection()) {
            // The permission was stored by id, but it is checked here by right name, so the id
            // looked up by name must map back to the same right.
            assertTrue("a right granted by name is stored", AdminPersister.getInstance().getUserPermissions(back, c).hasRight("TEMPLATE_TRANSFER_RIGHTS"));
        }

        // The template is stored under a path and revision "1", and is read back by that same
        // pair.
        AdminPersister.getInstance().addRevisionHistory(new Template("admin/templates/in.xml", "<template/>", "p7user", "1"));
        assertEquals("<template/>", AdminPersister.getInstance().getTemplateByRevisionId("admin/templates/in.xml", "1").getData());
    }

    @Test
    public void passwordOfAnExistingUserIsChanged() throws Exception {
        User user = new User();
        user.setUserName("pwuser");
        user.setPassword("old");
        user.setAuthService(AdminPersister.getInstance().getAuthService(1));
        AdminPersister.getInstance().createUser(user);
        AdminPersister.getInstance().updatePasswordForUser("new", "pwuser");
        // getUser takes the user name and the new password; a non-null result means the updated
        // password is the one now stored.
        assertNotNull(AdminPersister.getInstance().getUser("pwuser", "new"));
    }

    @Test
    public void activeAccountsListOnlyTheirFtpUsers() throws Exception {
        // Two users go into the admin account: one with FTP_RIGHTS and one with only
        // TEMPLATE_TRANSFER_RIGHTS. Only the first may appear in the account's active list.
        for (String[] nameAndRight : new String[][] {{"ftpuser", "FTP_RIGHTS"}, {"noftp", "TEMPLATE_TRANSFER_RIGHTS"}}) {
            User user = new User();
            user.setUserName(nameAndRight[0]);
            user.setAuthService(AdminPersister.getInstance().getAuthService(1));
            user.setAccounts(java.util.List.of(AdminPersister.getInstance().getAccountByName("admin")));
            user.setPermissionIds(new ArrayList<>(java.util.List.of(AdminPersister.getInstance().getPermissionIdByName(nameAndRight[1]))));
            AdminPersister.getInstance().createUser(user);
        }
        assertEquals(java.util.List.of("ftpuser"), AdminPersister.getInstance().getAllActiveAccounts().get("admin"));
    }

    @Test
    public void communityGroupsOfTheScheduleHistoryAreListed() throws Exception {
        try (Connection c = DBPool.getConnection(); Statement s = c.createStatement()) {
            // The account is inserted with raw SQL, so the two history rows can refer to it
            // through the schema's get_xref_account_id function.
            s.execute("INSERT INTO bg_accounts (ACCOUNT_NAME, ADMIN_USER_ID, COMPANY_NAME, ACCOUNT_STATUS, ACCOUNT_TYPE)"
                    + " VALUES ('groups', '0', 'Groups', 'ACTIVE', 'CUSTOMER')");
            // One row names the group 'Orders' and one has a NULL group. The expected list holds
            // only "orders", so the NULL row adds nothing and the name comes back in the stored
            // lower-case form.
            s.execute("INSERT INTO bg_schedule_history (ACCOUNT_ID, WORKFLOW_GROUP_XREF) VALUES"
                    + " (get_xref_account_id('groups'), get_xref_wf_group('Orders')), (get_xref_account_id('groups'), NULL)");
        }
        assertEquals(java.util.List.of("orders"), AdminPersister.getInstance().getComGroups("groups"));
        // A null account name lists groups across all accounts, so the list contains at least this
        // test's group.
        assertTrue(AdminPersister.getInstance().getComGroups(null).contains("orders"));
    }

    @Test
    public void environmentEntryOfAnAccountIsFound() throws Exception {
        // The admin account comes from the schema script; insertEnv stores an entry under that
        // account's id, and the lookup must find it.
        String accountId = AdminPersister.getInstance().getAccountByName("admin").getAccountId();
        AdminPersister.getInstance().insertEnv(accountId, "http://127.0.0.1:18100/");
        assertTrue(AdminPersister.getInstance().doesEnvExistForAccount(accountId));
    }

    @Test
    public void equalDataConnectionsAreOneSetEntry() {
        Set<DataConnection> set = new HashSet<DataConnection>();
        // The two connections have the same name and direction but different attributes, one given
        // as a map and one as a string, and the set still keeps just one. So equality and hashing
        // ignore those attributes.
        set.add(new DataConnection("out", "OUT", new HashMap<String, String>()));
        set.add(new DataConnection("out", "OUT", "{HOST=a}"));
        assertEquals(1, set.size());
    }

    @Test
    public void dataConnectionsSortByNameThenDirection() {
        ArrayList<DataConnection> list = new ArrayList<DataConnection>();
        list.add(new DataConnection("a"));
        list.add(new DataConnection("b", "IN", new HashMap<String, String>()));
        // "a" sorts before "b" even though it was created with only a name, so the name is
        // compared before the direction.
        Collections.sort(list);
        assertEquals("a", list.get(0).getName());
    }

    @Test
    public void textWithDateAndTimeKeepsItsTime() throws Exception {
        // The parsed value must carry its 10:30:00 time, not just the date.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-01-02 10:30:00"),
                new StringValue("2024-01-02 10:30:00").toDate());
    }

    @Test
    public void longTextConvertsToItsExactNumber() {
        // 123456789012 is above the int maximum of 2147483647, so toLong must not pass through an
        // int.
        assertEquals(Long.valueOf(123456789012L), new StringValue("123456789012").toLong());
        assertEquals(Integer.valueOf(123456789), new StringValue("123456789").toInt());
    }

    @Test
    public void textConvertsToItsDateInConcurrentThreads() throws Exception {
        java.util.concurrent.ExecutorService pool = java.util.concurrent.Executors.newFixedThreadPool(8);
        java.util.List<java.util.concurrent.Future<Boolean>> results = new ArrayList<>();
        for (int t = 0; t < 8; t++) {
            // Each thread gets a different text: months run 01 to 08 and days 10 to 17, so a value
            // that leaked from another thread would show up as a wrong date.
            String text = "20" + (10 + t) + "-0" + (1 + t) + "-1" + t;
            Date expected = new SimpleDateFormat("yyyy-MM-dd").parse(text);
            results.add(pool.submit(() -> {
                // 2000 conversions per thread give the threads time to overlap; a task returns
                // false at its first mismatch.
                for (int i = 0; i < 2000; i++) if (!expected.equals(new StringValue(text).toDate())) return false;
                return true;
            }));
        }
        // shutdown lets the submitted tasks finish. get then waits for each task and rethrows any
        // exception it threw.
        pool.shutdown();
        for (java.util.concurrent.Future<Boolean> result : results) assertTrue(result.get());
    }

    @Test
    public void workflowRevisionInTheOldSpacedFormIsArchivedUnderItsNewUser() throws Exception {
        // The stored attribute is written as LAST_MODIFIED_USER = "..." with spaces around the
        // equals sign. The archived revision must show it rewritten without spaces and holding the
        // user passed to archiveTemplate.
        new com.norsalor.oam.TemplateArchiveManager().archiveTemplate("admin/orders/wf.xml",
                "<WORKFLOW_DEFINITION><WORKFLOW LAST_MODIFIED_USER = \"bob\" ID=\"1\"/></WORKFLOW_DEFINITION>", "alice", "2");
        assertEquals("<WORKFLOW_DEFINITION><WORKFLOW LAST_MODIFIED_USER=\"alice\" ID=\"1\"/></WORKFLOW_DEFINITION>",
                AdminPersister.getInstance().getTemplateByRevisionId("admin/orders/wf.xml", "2").getData());
    }

    @Test
    public void tradingPartnerCopiesThePartnerKeysOfTheAccount() {
        TradingPartnerPersister tp = TradingPartnerPersister.getInstance();
        // Adds the ISA_ID key to every partner of the account before the partner exists, so the
        // new partner must receive the account's existing keys.
        assertTrue(tp.createNewKeyForAllTradingPartnersInAccount("ISA_ID", "admin", "Y", "Y"));
        assertTrue(tp.createNewTradingPartner("acme", "admin", "adminoi"));
        assertTrue(tp.updateValueForSpecificTradingPartnerKey("ISA_ID", "ACME01", "acme", "admin"));
        // The value set for the key is read back from the first key map returned for the partner.
        assertEquals("ACME01", tp.getKeysForSpecificTradingPartner("acme", "admin").get(0).get("ISA_ID"));
        assertTrue(tp.getTradingPartnerListForUserName("adminoi").contains("acme"));
        // A non-null result means the value is refused: partner "other" asks for ACME01, which
        // acme already holds.
        assertNotNull("a unique key refuses a value another partner holds",
                tp.checkIfUniqueFieldForAccountAllowed("ISA_ID", "admin", "ACME01", "other"));
        assertTrue(tp.createNewKeyForAccount("REGION", "admin"));
        // The first account data entry is expected to belong to admin, the account these keys were
        // created in.
        assertEquals("the account key list names the key's account", "admin", tp.getAllAccountData().get(0).getAccountName());
    }

    @Test
    public void partnerWithoutKeysIsInTheAccountsPartnerList() throws Exception {
        try (Connection c = DBPool.getConnection(); Statement s = c.createStatement()) {
            // A new account is inserted with raw SQL so it starts with no keys, and its partner is
            // created without any.
            s.execute("INSERT INTO bg_accounts (ACCOUNT_NAME, ADMIN_USER_ID, COMPANY_NAME, ACCOUNT_STATUS, ACCOUNT_TYPE)"
                    + " VALUES ('partners', '0', 'Partners', 'ACTIVE', 'CUSTOMER')");
        }
        assertTrue(TradingPartnerPersister.getInstance().createNewTradingPartner("beta", "partners", "adminoi"));
        // The partner list must contain the keyless partner, so it counts exactly 1.
        assertEquals(1, AdminPersister.getInstance().getAccountByNameQuery("partners").getTradingPartnerInfoList().size());
    }

    @Test
    public void userEventIsFoundFromItsStartDateWithItsText() throws Exception {
        // The Java literal holds single backslashes; the description must come back with them
        // unchanged.
        UserEventPersister.logEvent(new UserEvent(null, "0", "1", UserEventPersister.SUPPORT, null, "Sent C:\\out\\orders.txt"));
        // The search starts 86400000 ms, that is 24 hours, before now, and the two null arguments
        // leave the range open.
        ArrayList events = UserEventPersister.getInstance().getEventsBy("0", "1", UserEventPersister.SUPPORT,
                new Date(System.currentTimeMillis() - 86400000L), null, null);
        assertEquals(1, events.size());
        assertEquals("Sent C:\\out\\orders.txt", ((UserEvent) events.get(0)).getDescription());
    }

    @Test
    public void queuedStatementIsRetriedUntilTheDatabaseTakesIt() throws Exception {
        try (Connection c = DBPool.getConnection(); Statement s = c.createStatement()) {
            // The direct insert of value 1 is there so that the queued insert of value 2 is not
            // taken on the first run.
            s.execute("INSERT INTO bg_sequence (NAME, VALUE) VALUES ('retry', 1)");
            DBSQLQueue.addSQLToQueue("INSERT INTO bg_sequence (NAME, VALUE) VALUES ('retry', 2)", null, "test");
            DBSQLQueue.runQueued();
            // DELETE removes every 'retry' row. A row with value 2 can therefore only exist at the
            // end if the statement stayed queued and the second runQueued inserted it.
            s.execute("DELETE FROM bg_sequence WHERE NAME='retry'");
            DBSQLQueue.runQueued();
            ResultSet rs = s.executeQuery("SELECT VALUE FROM bg_sequence WHERE NAME='retry'");
            assertTrue(rs.next());
            assertEquals(2, rs.getInt(1));
        }
    }

    @Test
    public void migrationNamesTheSystemSchedulesAsTheSchedulerReadsThem() throws Exception {
        Set<String> names = new HashSet<String>();
        // Schedule names are collected into a set, so the check does not depend on their order or
        // on any other system schedules.
        for (Schedule sched : BridgegatePersister.getInstance().getSystemSchedules()) names.add(sched.getName());
        assertTrue(names.toString(), names.contains(Scheduler.DATA_RETENTION_SCHEDULE_NAME)
                && names.contains(Scheduler.DB_TRANSACTION_SCHEDULE_NAME) && names.contains(Scheduler.DATABASE_BACKUP_TRANSACTION_TABLES));
    }

    @Test
    public void backupHistoryOfAFileAlreadyListedTakesNoId() throws Exception {
        TransBackupHistory history = new TransBackupHistory();
        history.setTransIdStart("1");
        history.setTransIdEnd("1");
        history.setFileName("listed.zip");
        history.setTransactionDate(new Date());
        AdminPersister.getInstance().createBackupHistory(history);
        // The id is cleared so that the second call has to report an id of its own.
        history.setId(null);
        // The same file name is already listed, so the second call adds no row and returns the
        // history without an id.
        assertNull("no row is added, so no id", AdminPersister.getInstance().createBackupHistory(history).getId());
    }

    @Test
    public void transactionBackupOfTheDayIsRestored() throws Exception {
        Transaction trans = new Transaction(null, "admin", "backup", "daily");
        trans.setStatus(IWorkflowStatus.STATUS_SUCCESS);
        WorkFlowPersister.getInstance().saveTransaction(trans);
        // The result text is expected to end with the zip path after its first space; the path is
        // cut from that position.
        String result = new DatabaseBackupTransactionArchiver().backUpTodaysData();
        File zip = new File(result.substring(result.indexOf(' ') + 1));
        assertTrue(result, zip.isFile());
        try (Connection c = DBPool.getConnection(); Statement s = c.createStatement()) {
            // The transaction row is deleted, so only the restore can bring it back.
            s.execute("DELETE FROM bg_transaction WHERE TRANS_ID=" + trans.getTransactionId());
        }
        assertTrue(BridgegatePersister.getInstance().executeBackupScript(zip.getPath()));
        assertEquals("daily", BridgegatePersister.getInstance()
                .getTransactionById(trans.getTransactionId(), "admin", "backup", false).getWorkflowName());
        // The zip is created outside the temporary folders JUnit manages, so it is deleted here.
        zip.delete();
    }
}
