<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Migration - Wizard - Report"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/mig/wiz/report" of migrationFormController.migrateWfs --%>
<p>GET_CHAR_MAP_EVENTS: <c:out value="${GET_CHAR_MAP_EVENTS}"/></p>
<h3>COMMAND_OBJECT</h3>
<table border="1"><tr><th>accountName</th><td><c:out value="${COMMAND_OBJECT.accountName}"/></td></tr><tr><th>workFlowGroupName</th><td><c:out value="${COMMAND_OBJECT.workFlowGroupName}"/></td></tr><tr><th>workFlowName</th><td><c:out value="${COMMAND_OBJECT.workFlowName}"/></td></tr><tr><th>userName</th><td><c:out value="${COMMAND_OBJECT.userName}"/></td></tr><tr><th>scheduleName</th><td><c:out value="${COMMAND_OBJECT.scheduleName}"/></td></tr><tr><th>type</th><td><c:out value="${COMMAND_OBJECT.type}"/></td></tr><tr><th>migrationUrl</th><td><c:out value="${COMMAND_OBJECT.migrationUrl}"/></td></tr><tr><th>key</th><td><c:out value="${COMMAND_OBJECT.key}"/></td></tr></table>
</body></html>
