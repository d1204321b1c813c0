<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Dashboard - Activity monitoring - Activity monitoring rules"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "dashboard/bam/bam_rules" of bamMgrController.bamRulesView --%>
<h3>bamRules</h3>
<table border="1"><tr><th>accountName</th><th>name</th><th>calendarName</th><th>id</th><th>group_id</th><th>as2_id</th></tr>
<c:forEach var="row" items="${bamRules}"><tr><td><c:out value="${row.accountName}"/></td><td><c:out value="${row.name}"/></td><td><c:out value="${row.calendarName}"/></td><td><c:out value="${row.id}"/></td><td><c:out value="${row.group_id}"/></td><td><c:out value="${row.as2_id}"/></td></tr></c:forEach></table>
</body></html>
