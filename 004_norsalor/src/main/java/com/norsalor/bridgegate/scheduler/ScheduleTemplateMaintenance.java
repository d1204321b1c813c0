/*
 * Maps each schedule of a workflow group to one XML file in that group's schedules folder, and
 * back. loadSchedules lists the folder's .xml files and passes each one to readSchedule. It then
 * tags each Schedule with the group's account and name and stores it in the group's map under its
 * lowercased name. toXML writes the same attributes back and saveScheduleEx writes that text
 * through a file transaction, so the attribute names and the DATE and TIME patterns must stay
 * identical on both sides for a saved file to read back the same.
 */
package com.norsalor.bridgegate.scheduler;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.atomic.Transaction;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.workflow.WorkflowKey;
import com.norsalor.util.log.Log;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads and writes the schedule files of a workflow group: ACCOUNT_ROOT/account/group/schedules/NAME.xml,
 * one SCHEDULE element whose attributes hold the settings, with a WORKFLOW child per workflow it runs and a
 * CALENDAR child per Quartz calendar it uses.
 */
public class ScheduleTemplateMaintenance {

    public static final String SCHEDULE = "SCHEDULE";
    public static final String SCHEDULES_FOLDER = "schedules";
    /**
     * These patterns are shared by reading and writing, and TIME needs seconds, so a file holding
     * "14:30" would fail in cal and the whole schedule file would be skipped.
     */
    private static final String DATE = "MM/dd/yyyy", TIME = "HH:mm:ss";

    /**
     * For account a1 and group g1 this is ACCOUNT_ROOT/a1/g1/schedules.
     */
    private static File folder(String account, String wfGroup) {
        return new File(BridgeGateController.getInstance().getAccountRootDir(), account + File.separator + wfGroup + File.separator + SCHEDULES_FOLDER);
    }

    public static boolean doesScheduleFileNameExist(WorkflowGroup wfGroup, String scheduleName) {
        // The name is lowercased the same way saveScheduleEx names files, so a check for "Nightly"
        // finds nightly.xml.
        return new File(folder(wfGroup.getAccountName(), wfGroup.getName()), scheduleName.toLowerCase() + ".xml").isFile();
    }

    /** Reads every schedule file of the group into its schedule map. */
    public static void loadSchedules(WorkflowGroup wfGroup) {
        // listFiles returns null when the folder is missing or is not a directory, which is why
        // files is checked before the loop.
        File[] files = folder(wfGroup.getAccountName(), wfGroup.getName()).listFiles((d, n) -> n.toLowerCase().endsWith(".xml"));
        if (files != null) for (File f : files) {
            try {
                Schedule s = readSchedule(f);
                s.setAccountName(wfGroup.getAccountName());
                s.setWfGroup(wfGroup.getName());
                wfGroup.getScheduleMap().put(s.getName().toLowerCase(), s);
            } catch (Exception e) {
                Log.error(ScheduleTemplateMaintenance.class, "Unable to read schedule " + f + ": " + e.getMessage(), e);
            }
        }
    }

    private static Calendar cal(String value, String pattern) throws ParseException {
        // A missing attribute (getAttribute gives "") leaves the setting null instead of failing.
        if (value == null || value.isEmpty()) return null;
        Calendar c = Calendar.getInstance();
        // A time-only pattern parses to that time on 1 January 1970 in the default time zone.
        c.setTime(new SimpleDateFormat(pattern).parse(value));
        return c;
    }

    private static int num(Element e, String attr) {
        String v = e.getAttribute(attr);
        // An absent attribute gives 0, but a non-numeric one throws NumberFormatException, which
        // fails the whole file.
        return v.isEmpty() ? 0 : Integer.parseInt(v);
    }

    public static Schedule readSchedule(File file) throws Exception {
        Element e = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
        Schedule s = new Schedule();
        String name = e.getAttribute("NAME");
        // With no NAME attribute the file name is used, so Nightly.XML becomes the schedule
        // "nightly".
        s.setName((name.isEmpty() ? file.getName().replaceFirst("(?i)\\.xml$", "") : name).toLowerCase());
        s.setIntervalUnit(e.getAttribute("INTERVAL_UNIT").isEmpty() ? "DAY" : e.getAttribute("INTERVAL_UNIT"));
        s.setIntervalQty(num(e, "INTERVAL_QTY"));
        s.setTime(cal(e.getAttribute("TIME"), TIME));
        s.setEndTime(cal(e.getAttribute("END_TIME"), TIME));
        s.setStartDate(cal(e.getAttribute("START_DATE"), DATE));
        s.setEndDate(cal(e.getAttribute("END_DATE"), DATE));
        // Missing ENABLED means enabled, while missing CONCURRENT means not concurrent, because
        // only the explicit opposite value flips each.
        s.setEnabled(!"FALSE".equalsIgnoreCase(e.getAttribute("ENABLED")));
        s.setRunConcurrent("TRUE".equalsIgnoreCase(e.getAttribute("CONCURRENT")));
        s.setPriority(num(e, "PRIORITY"));
        s.setDayOfMonth(num(e, "DAY_OF_MONTH"));
        s.setDayOfWeek(num(e, "DAY_OF_WEEK"));
        s.setWeekOfMonth(num(e, "WEEK_OF_MONTH"));
        s.setMonthOfYear(num(e, "MONTH_OF_YEAR"));
        // "1, 3" sets include days 1 and 3, and blank entries are skipped.
        for (String d : TextUtil.split(e.getAttribute("INCLUDE_DAYS"), ",")) if (!d.trim().isEmpty()) s.setIncludeDays(Integer.parseInt(d.trim()), true);
        // The CRON string is applied after the interval fields above have been read.
        if (!e.getAttribute("CRON").isEmpty()) s.getCronExprBuilder().setToCronString(e.getAttribute("CRON"));
        s.setMisfireInstruction(e.getAttribute("MISFIRE").isEmpty() ? null : e.getAttribute("MISFIRE"));
        s.setRevisionId(e.getAttribute("REVISION_ID").isEmpty() ? null : e.getAttribute("REVISION_ID"));
        s.setRunOnServer(e.getAttribute("RUN_ON_SERVER").isEmpty() ? null : e.getAttribute("RUN_ON_SERVER"));
        // The root's ACCOUNT and WF_GROUP are defaults for WORKFLOW children that lack their own.
        String account = e.getAttribute("ACCOUNT"), group = e.getAttribute("WF_GROUP");
        // getElementsByTagName also matches nested descendants, not only direct children.
        NodeList wfs = e.getElementsByTagName("WORKFLOW");
        for (int i = 0; i < wfs.getLength(); i++) {
            Element w = (Element) wfs.item(i);
            s.addWorkflow(new WorkflowKey(w.getAttribute("ACCOUNT").isEmpty() ? account : w.getAttribute("ACCOUNT"),
                    w.getAttribute("WF_GROUP").isEmpty() ? group : w.getAttribute("WF_GROUP"), w.getAttribute("NAME").toLowerCase()));
        }
        NodeList cals = e.getElementsByTagName("CALENDAR");
        // Calendar names are kept as written, unlike workflow names, which are lowercased.
        for (int i = 0; i < cals.getLength(); i++) s.addCalendarName(((Element) cals.item(i)).getAttribute("NAME"));
        return s;
    }

    private static String attr(String name, Object value) {
        // A null or "" value drops the attribute entirely, so reading it back yields the reader's
        // default. The value is escaped for use inside quotes.
        return value == null || "".equals(value) ? "" : " " + name + "=\"" + TextUtil.replaceForAttribs(String.valueOf(value)) + "\"";
    }

    private static String fmt(Calendar c, String pattern) {
        // A null Calendar formats to null, so attr omits that attribute.
        return c == null ? null : new SimpleDateFormat(pattern).format(c.getTime());
    }

    /** The schedule as the XML of its file. */
    public static String toXML(Schedule s) {
        StringBuilder days = new StringBuilder();
        // Index 0 is never written, so a flags array true at 2 and 5 gives "2,5".
        for (int d = 1; d < s.getIncludeDays().length; d++) if (s.getIncludeDays()[d]) days.append(days.length() > 0 ? "," : "").append(d);
        // ENABLED and CONCURRENT are always written explicitly, so a saved file never relies on
        // the reader's defaults for them.
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<").append(SCHEDULE)
                .append(attr("NAME", s.getName())).append(attr("ACCOUNT", s.getAccountName())).append(attr("WF_GROUP", s.getWfGroup()))
                .append(attr("INTERVAL_UNIT", s.getIntervalUnit())).append(attr("INTERVAL_QTY", s.getIntervalQty()))
                .append(attr("TIME", fmt(s.getTime(), TIME))).append(attr("END_TIME", fmt(s.getEndTime(), TIME)))
                .append(attr("START_DATE", fmt(s.getStartDate(), DATE))).append(attr("END_DATE", fmt(s.getEndDate(), DATE)))
                .append(attr("ENABLED", s.isEnabled() ? "TRUE" : "FALSE")).append(attr("CONCURRENT", s.getRunConcurrent() ? "TRUE" : "FALSE"))
                .append(attr("PRIORITY", s.getPriority())).append(attr("DAY_OF_MONTH", s.getDayOfMonth())).append(attr("DAY_OF_WEEK", s.getDayOfWeek()))
                .append(attr("WEEK_OF_MONTH", s.getWeekOfMonth())).append(attr("MONTH_OF_YEAR", s.getMonthOfYear())).append(attr("INCLUDE_DAYS", days))
                .append(attr("CRON", s.getCronExprBuilder().toString())).append(attr("MISFIRE", s.getMisfireInstruction()))
                .append(attr("REVISION_ID", s.getRevisionId())).append(attr("RUN_ON_SERVER", s.getRunOnServer())).append(">\n");
        // Each workflow carries its full key, so reading does not depend on the root defaults.
        for (WorkflowKey k : s.getWorkflows())
            sb.append("  <WORKFLOW").append(attr("ACCOUNT", k.getAccountName())).append(attr("WF_GROUP", k.getWorkflowGroup())).append(attr("NAME", k.getWorkflowName())).append("/>\n");
        for (String c : s.getCalendarNames()) sb.append("  <CALENDAR").append(attr("NAME", c)).append("/>\n");
        return sb.append("</").append(SCHEDULE).append(">\n").toString();
    }

    /** Writes the schedule's file inside the file transaction (when doSave) and returns its XML. */
    public static String saveScheduleEx(Schedule s, Transaction trx, boolean doSave) throws Exception {
        String xml = toXML(s);
        if (doSave) {
            // The file is named from the lowercased schedule name, matching
            // doesScheduleFileNameExist and readSchedule's name fallback.
            File f = new File(folder(s.getAccountName(), s.getWfGroup()), s.getName().toLowerCase() + ".xml");
            // The stream comes from the transaction, and closing the writer flushes the UTF-8
            // bytes before the stream closes.
            try (OutputStream out = trx.openOutputStream(f); Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8)) {
                w.write(xml);
            }
        }
        // The XML is returned even when doSave is false, so callers can get the text without
        // writing anything.
        return xml;
    }
}
