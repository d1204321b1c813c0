<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Operations - Schedules - List schedule"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "ops/schedadmin/sched" of scheduleMgrController.listScheds and of scheduleFormController after a change --%>
<p><a href="<c:url value='/bridgegate/ops/schedadmin/sched/list'/>">Schedule list</a></p>
<h3>schedStatusByLB</h3>
<table border="1"><c:forEach var="e" items="${schedStatusByLB}"><tr><th><c:out value="${e.key}"/></th><td><c:out value="${e.value}"/></td></tr></c:forEach></table>
<h3>ACCOUNTS</h3>
<table border="1"><c:forEach var="e" items="${ACCOUNTS}"><tr><th><c:out value="${e.key}"/></th><td><c:out value="${e.value}"/></td></tr></c:forEach></table>
<h3>wfGrpByLB</h3>
<table border="1"><c:forEach var="e" items="${wfGrpByLB}"><tr><th><c:out value="${e.key}"/></th><td><c:out value="${e.value}"/></td></tr></c:forEach></table>
</body></html>
