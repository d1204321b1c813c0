<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Dashboard - Activity monitoring - Activity monitoring"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "dashboard/bam/bam" of bamMgrController.bamView --%>
<h3>bamAlertsRed</h3>
<table border="1"><tr><th>ruleName</th><th>id</th><th>rule_id</th><th>rule_group_id</th><th>as2_id</th><th>eventTime</th></tr>
<c:forEach var="row" items="${bamAlertsRed}"><tr><td><c:out value="${row.ruleName}"/></td><td><c:out value="${row.id}"/></td><td><c:out value="${row.rule_id}"/></td><td><c:out value="${row.rule_group_id}"/></td><td><c:out value="${row.as2_id}"/></td><td><c:out value="${row.eventTime}"/></td></tr></c:forEach></table>
<h3>bamAlertsYellow</h3>
<table border="1"><tr><th>ruleName</th><th>id</th><th>rule_id</th><th>rule_group_id</th><th>as2_id</th><th>eventTime</th></tr>
<c:forEach var="row" items="${bamAlertsYellow}"><tr><td><c:out value="${row.ruleName}"/></td><td><c:out value="${row.id}"/></td><td><c:out value="${row.rule_id}"/></td><td><c:out value="${row.rule_group_id}"/></td><td><c:out value="${row.as2_id}"/></td><td><c:out value="${row.eventTime}"/></td></tr></c:forEach></table>
<h3>bamAlertsGreen</h3>
<table border="1"><tr><th>ruleName</th><th>id</th><th>rule_id</th><th>rule_group_id</th><th>as2_id</th><th>eventTime</th></tr>
<c:forEach var="row" items="${bamAlertsGreen}"><tr><td><c:out value="${row.ruleName}"/></td><td><c:out value="${row.id}"/></td><td><c:out value="${row.rule_id}"/></td><td><c:out value="${row.rule_group_id}"/></td><td><c:out value="${row.as2_id}"/></td><td><c:out value="${row.eventTime}"/></td></tr></c:forEach></table>
<p>bamAlertsRedSize: <c:out value="${bamAlertsRedSize}"/></p>
<p>bamAlertsYellowSize: <c:out value="${bamAlertsYellowSize}"/></p>
<p>bamAlertsGreenSize: <c:out value="${bamAlertsGreenSize}"/></p>
</body></html>
