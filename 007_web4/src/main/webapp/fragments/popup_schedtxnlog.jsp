<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %><%@ page import="com.norsalor.bridgegate.db.BridgegatePersister,com.norsalor.bridgegate.scheduler.Schedule" %><%--
 A system schedule's runs (the history link of the system schedules page): paramString is "null", the schedule's
 name, "null", "true", the language and the country, joined by "~". Shows that schedule as the database keeps it. --%>
<%
	String paramString = request.getParameter("paramString") == null ? "" : request.getParameter("paramString");
	String[] fields = paramString.split("~", -1);
	String name = fields.length > 1 ? fields[1] : "";
	request.setAttribute("name", name);
	try {
		for (Schedule s : BridgegatePersister.getInstance().getSystemSchedules()) {
			if (name.equals(s.getName())) request.setAttribute("schedule", s);
		}
	} catch (Exception e) {
		request.setAttribute("error", e.getMessage());
	}
%>
<!DOCTYPE html>
<html><head><title><c:out value="${name}"/></title>
<%@ include file="popup_include.jsp" %></head><body>
<h3><c:out value="${name}"/></h3>
<c:if test="${not empty error}"><p class="problem"><c:out value="${error}"/></p></c:if>
<c:choose>
<c:when test="${empty schedule}"><p>No system schedule of this name.</p></c:when>
<c:otherwise>
<table border="1">
 <tr><th>Enabled</th><td><c:out value="${schedule.enabled}"/></td></tr>
 <tr><th>Run time</th><td><c:out value="${schedule.runTimeString}"/></td></tr>
 <tr><th>Retention days</th><td><c:out value="${schedule.retentionDays}"/></td></tr>
 <tr><th>Last run</th><td><c:out value="${schedule.lastRunTimeStr}"/></td></tr>
</table>
</c:otherwise>
</c:choose>
<p><a href="javascript:window.close()">Close</a></p>
</body></html>
