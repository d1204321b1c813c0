<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Operations - Schedules - Schedule list"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "ops/schedadmin/sched_list" of scheduleMgrController.schedsList --%>
<h3>schedStatusByLB</h3>
<table border="1"><c:forEach var="e" items="${schedStatusByLB}"><tr><th><c:out value="${e.key}"/></th><td><c:out value="${e.value}"/></td></tr></c:forEach></table>
<h3>ACCOUNTS</h3>
<table border="1"><c:forEach var="e" items="${ACCOUNTS}"><tr><th><c:out value="${e.key}"/></th><td><c:out value="${e.value}"/></td></tr></c:forEach></table>
<h3>wfGrpByLB</h3>
<table border="1"><c:forEach var="e" items="${wfGrpByLB}"><tr><th><c:out value="${e.key}"/></th><td><c:out value="${e.value}"/></td></tr></c:forEach></table>
<h3>SCHEDULES_MODEL</h3>
<%-- the decorator's enable/disable links post this form to their address --%>
<script>function formActionSubmit(f, u) { var e = document.forms[f]; e.action = u; e.submit(); }</script>
<form name="schedform" method="post">
<display:table name="${SCHEDULES_MODEL}" id="row" decorator="com.norsalor.bridgegate.web4.util.ScheduleDecorator" class="list">
 <display:column property="scheduleName" title="scheduleName"/><display:column property="accountName" title="accountName" escapeXml="true"/>
 <display:column property="workflowGroup" title="workflowGroup"/><display:column property="workflowName" title="workflowName"/>
 <display:column property="status" title="status"/><display:column property="runCriteria" title="runCriteria"/>
 <display:column property="interval" title="interval"/><display:column property="schedCalendars" title="calendars"/>
 <display:column property="lastRunTime" title="lastRunTime"/><display:column property="nextRunTime" title="nextRunTime"/>
 <display:column property="remainingCount" title="remainingCount"/><display:column property="action" title="action"/></display:table>
</form>
</body></html>
