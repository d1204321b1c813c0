<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Dashboard - Activity monitoring - Activity monitoring resolve"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "dashboard/bam/bam_resolve" of bamMgrController.bamResolveView --%>
<h3>eventHistory</h3>
<table border="1"><tr><th>ruleName</th><th>id</th><th>rule_id</th><th>rule_group_id</th><th>as2_id</th><th>eventTime</th></tr>
<c:forEach var="row" items="${eventHistory}"><tr><td><c:out value="${row.ruleName}"/></td><td><c:out value="${row.id}"/></td><td><c:out value="${row.rule_id}"/></td><td><c:out value="${row.rule_group_id}"/></td><td><c:out value="${row.as2_id}"/></td><td><c:out value="${row.eventTime}"/></td></tr></c:forEach></table>
</body></html>
