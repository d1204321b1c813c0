/*
 * Runs the scheduler against a migrated MariaDB database and checks schedules, calendars and
 * schedule sorting. The class setup writes two templates and a workflow into a test account's
 * directory and reloads the workflow group map, so the scheduler can find the workflow. One test
 * stores a ten-second schedule, starts the scheduler and waits for the workflow's output file. Two
 * tests build Quartz triggers from schedules and compare their first three fire times, and the
 * sort tests need no database. Teardown stops the scheduler and removes the account and work
 * directories.
 */
package com.norsalor.bridgegate.scheduler;

import com.norsalor.bridgegate.workflow.ExecuteWorkflowTest;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.TranslationTest;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.DBPool;
import com.norsalor.bridgegate.db.SchemaMigratorUtil;
import com.norsalor.bridgegate.ejb.scheduler.IScheduler;
import com.norsalor.bridgegate.workflow.WorkflowKey;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.impl.calendar.HolidayCalendar;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The scheduler as the engine starts it behind the licence check (the load-balance policy asks the
 * member's scheduler service to start), with its Quartz job store in the QRTZ_ tables of MariaDB
 * (database bridgegate_sched_test): a schedule stored as the web app's schedule form stores one
 * fires and runs its workflow.
 */
public class SchedulerTest
{
	private static final String SERVER = "jdbc:mysql://127.0.0.1:3306/";
	private static final String DB = "bridgegate_sched_test";
	private static final String ACCOUNT = "schedtest";
	private static final String GROUP = "timed";
	private static File work, accountDir;
	private static IScheduler scheduler;

	@BeforeClass
	public static void setUp() throws Exception
	{
		// The workflow test's helper prepares and migrates this class's own database, which the
		// scheduler and persisters then use.
		ExecuteWorkflowTest.migratedDatabase(DB);

		work = Files.createTempDirectory("schedtest").toFile();
		accountDir = new File(BridgeGateController.getInstance().getAccountRootDir(), ACCOUNT);
		write(new File(accountDir, "templates/in.xml"), TranslationTest.INBOUND);
		write(new File(accountDir, "templates/out.xml"), TranslationTest.OUTBOUND);
		// The three items are chained by id: ReadOrder (10) reads *.txt from work/in,
		// TranslateOrder names it as INBOUND_ID 10 and routes to outbound 30 through in.xml and
		// out.xml, and WriteOrder sends outbound 30 to work/out/scheduled.txt.
		write(new File(accountDir, GROUP + "/orders.xml"), "<WORKFLOW_DEFINITION><WORKFLOW ID=\"1\">"
				+ "<WF_ITEM ACTION=\"GET_DATA\" ID=\"10\" NAME=\"ReadOrder\"><INBOUND ADAPTER_TYPE=\"FILE\" FILE_LOCATION=\"" + new File(work, "in").getPath()
				+ "\" FILENAMEMASK=\"*.txt\"/></WF_ITEM>"
				+ "<WF_ITEM ACTION=\"TRANSLATE\" ID=\"15\" NAME=\"TranslateOrder\" INBOUND_ID=\"10\">"
				+ "<CONDITIONAL_TEMPLATE NAME=\"ORDERS\" TEMPLATE=\"in.xml\" TEMPLATE_LOCATION=\"" + ACCOUNT + "/templates\">"
				+ "<OUTBOUND_CONDITION NAME=\"FIXED\" OUTBOUND_ID=\"30\" TEMPLATE=\"out.xml\" TEMPLATE_LOCATION=\"" + ACCOUNT + "/templates\"/>"
				+ "</CONDITIONAL_TEMPLATE></WF_ITEM>"
				+ "<WF_ITEM ACTION=\"SEND_DATA\" ID=\"20\" NAME=\"WriteOrder\" OUTBOUND_ID=\"30\">"
				+ "<OUTBOUND ID=\"30\" ADAPTER_TYPE=\"FILE\" FILE_LOCATION=\"" + new File(work, "out").getPath() + "\" FILENAME=\"scheduled.txt\"/></WF_ITEM>"
				+ "</WORKFLOW></WORKFLOW_DEFINITION>");
		// Reloaded after the files are written, so the new group and workflow are in the
		// controller's map.
		BridgeGateController.getInstance().loadWfGroupMap();
		scheduler = SystemManager.getSchedulerEJB();
	}

	/** as BridgeGateLoadBalancePolicy.startScheduler does once the licence check has passed */
	private static void startScheduler() throws Exception
	{
		// Starts the scheduler of every scheduler service registered for this cluster member.
		for (IScheduler s : SystemManager.getSchedulerEJB(SystemManager.getCluster().getSelf()))
			s.startBridgeGateScheduler();
	}

	@AfterClass
	public static void tearDown()
	{
		Scheduler.stopInstance();
		delete(accountDir);
		delete(work);
	}

	private static void delete(File f)
	{
		// Children are deleted first because File.delete fails on a non-empty directory; listFiles
		// returns null for a plain file, which ends the recursion.
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				delete(c);
		f.delete();
	}

	private static void write(File f, String text) throws Exception
	{
		// Creates any missing parent directories, such as templates or the group folder, before
		// the write.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void storedScheduleFiresAndRunsItsWorkflow() throws Exception
	{
		write(new File(work, "in/order.txt"), "H,1001,ACME\nD,A1,5\nD,B2,12\n");
		Schedule schedule = new Schedule();
		schedule.setAccountName(ACCOUNT);
		schedule.setWfGroup(ACCOUNT + "/" + GROUP);
		schedule.setName("Every10s");
		schedule.setIntervalUnit("SECOND");
		schedule.setIntervalQty(10);
		schedule.setEnabled(true);
		schedule.addWorkflow(new WorkflowKey(ACCOUNT, GROUP, "orders"));
		schedule.setWfGroup(GROUP);
		// An empty string from addSchedule means the schedule was accepted.
		assertEquals("", scheduler.addSchedule(schedule));
		startScheduler();

		File out = new File(work, "out/scheduled.txt");
		// Polls up to 300 times 100 ms apart, about 30 seconds, which covers several 10-second
		// intervals.
		for (int i = 0; i < 300 && !out.exists(); i++)
			Thread.sleep(100);
		assertTrue("the schedule ran its workflow", out.exists());
		// The file can exist before the write to it has finished, so the test waits another 500 ms
		// before reading it.
		Thread.sleep(500);
		// The expected text shows the translation: 1001 is zero-padded to six digits and ACME
		// space-padded to eight, then each detail line pads its item to four characters and its
		// quantity to three digits, for example 5 to 005.
		assertEquals("ORD001001ACME    \nLINA1  005\nLINB2  012\n", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
	}

	/** every N days counts from the start date, across month ends */
	@Test
	public void everyThirdDayCountsFromTheStartDate() throws Exception
	{
		Schedule schedule = new Schedule();
		schedule.setAccountName(ACCOUNT);
		schedule.setWfGroup(GROUP);
		schedule.setName("EveryThirdDay");
		schedule.setIntervalUnit("DAY");
		schedule.setIntervalQty(3);
		// GregorianCalendar months start at 0, so the start is day 30 of a 31-day month at 06:00;
		// the time is set from a clone so the two settings do not share one object.
		java.util.Calendar start = new java.util.GregorianCalendar(2030, 0, 30, 6, 0, 0);
		schedule.setStartDate(start);
		schedule.setTime((java.util.Calendar) start.clone());
		TriggerWithCalendar twc = QuartzImplUtils.genQuartzTrigger(schedule);
		// Asks Quartz for the trigger's first three fire times, with the schedule's calendar
		// applied.
		java.util.List<java.util.Date> fires = org.quartz.TriggerUtils.computeFireTimes((org.quartz.spi.OperableTrigger) twc.trigger, twc.calendar, 3);
		// Counting in days from the start: day 30 plus 3 crosses the month end to day 2 of the
		// next month, then day 5.
		assertEquals(java.util.Arrays.asList(start.getTime(), new java.util.GregorianCalendar(2030, 1, 2, 6, 0).getTime(),
				new java.util.GregorianCalendar(2030, 1, 5, 6, 0).getTime()), fires);
	}

	/** every N weeks fires on the chosen week days at the schedule's time, in every N-th week from the start date */
	@Test
	public void everySecondWeekFiresOnItsDaysAtItsTime() throws Exception
	{
		Schedule schedule = new Schedule();
		schedule.setAccountName(ACCOUNT);
		schedule.setWfGroup(GROUP);
		schedule.setName("EverySecondWeek");
		schedule.setIntervalUnit("WEEK");
		schedule.setIntervalQty(2);
		// Only Monday and Wednesday are included, and the start date is a Monday.
		schedule.setIncludeDays(java.util.Calendar.MONDAY, true);
		schedule.setIncludeDays(java.util.Calendar.WEDNESDAY, true);
		schedule.setStartDate(new java.util.GregorianCalendar(2030, 0, 28));
		// Only the hour and minute of this value are used; its date differs from the start date.
		schedule.setTime(new java.util.GregorianCalendar(2030, 0, 1, 6, 0, 0));
		TriggerWithCalendar twc = QuartzImplUtils.genQuartzTrigger(schedule);
		java.util.List<java.util.Date> fires = org.quartz.TriggerUtils.computeFireTimes((org.quartz.spi.OperableTrigger) twc.trigger, twc.calendar, 3);
		// Monday and Wednesday of the first week fire, then the next week is skipped: 28 + 14 =
		// 42, which is day 11 of the next month, minus the 31 days of month 0.
		assertEquals(java.util.Arrays.asList(new java.util.GregorianCalendar(2030, 0, 28, 6, 0).getTime(), new java.util.GregorianCalendar(2030, 0, 30, 6, 0).getTime(),
				new java.util.GregorianCalendar(2030, 1, 11, 6, 0).getTime()), fires);
	}

	@Test
	public void savedCalendarIsStoredAndListed() throws Exception
	{
		startScheduler();
		HolidayCalendar holidays = new HolidayCalendar();
		holidays.setDescription("closed");
		// One excluded day is enough to give the calendar stored content.
		holidays.addExcludedDate(new java.util.GregorianCalendar(2030, 11, 25).getTime());
		scheduler.addOrReplaceCalendar(ACCOUNT, "Holidays", holidays);
		assertEquals(1, scheduler.getCalendars(ACCOUNT).size());
		assertEquals("Holidays", scheduler.getCalendars(ACCOUNT).get(0).getCalendarName());
		// The calendar is stored under the name account/calendar, which is how this lookup finds
		// it.
		assertEquals(1, BridgegatePersister.getInstance().fetchCalendarsByNames(java.util.Arrays.asList(ACCOUNT + "/Holidays")).size());
	}

	/** a schedule list sorted by workflow name (key wA), as the scheduler service sorts the account's schedules */
	@Test
	public void schedulesSortByWorkflowName() throws Exception
	{
		java.util.List<Schedule> list = new java.util.ArrayList<Schedule>();
		// By schedule name A would come first; A's workflow "zorders" sorts after "orders", so B
		// first shows the sort uses workflow names.
		for (String[] nw : new String[][] { { "A", "zorders" }, { "B", "orders" } })
		{
			Schedule schedule = new Schedule();
			schedule.setWfGroup(GROUP);
			schedule.setName(nw[0]);
			schedule.addWorkflow(new WorkflowKey(ACCOUNT, GROUP, nw[1]));
			list.add(schedule);
		}
		list.sort(new ScheduleSort("wA"));
		assertEquals("B", list.get(0).getName());
	}

	/** a schedule list sorted by status (key tA): the disabled schedules before the enabled ones */
	@Test
	public void schedulesSortByStatus() throws Exception
	{
		java.util.List<Schedule> list = new java.util.ArrayList<Schedule>();
		for (String name : new String[] { "A", "B" })
		{
			Schedule schedule = new Schedule();
			schedule.setWfGroup(GROUP);
			schedule.setName(name);
			// Only A is enabled, so B comes first only if disabled schedules sort before enabled
			// ones.
			schedule.setEnabled("A".equals(name));
			list.add(schedule);
		}
		list.sort(new ScheduleSort("tA"));
		assertEquals("B", list.get(0).getName());
	}
}
