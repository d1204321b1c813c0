<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Migration - Wizard - Report"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/mig/wiz/report" of migrationFormController.migrateWfs --%>
<%-- what each step of the migration did: the workflows, their inbound and outbound templates, the schedules and the other events --%>
<c:forEach var="events" items="WORKFLOWS,INBOUND_TYPE,OUTBOUND_TYPE,SCHEDULES,GET_CHAR_MAP_EVENTS,MIG_CHAR_MAP_EVENTS,MIG_CAL_EVENTS,MIG_DC_EVENTS,MIG_DEPOT_EVENTS,MIG_TRADING_PARTNER_EVENTS,MIG_ACCOUNT_KEYS_EVENTS"><c:if test="${requestScope[events] != null}">
<h3><c:out value="${events}"/></h3>
<table border="1"><tr><th>type</th><th>accountName</th><th>wfGroup</th><th>nameId</th><th>currentEnvSuccessList</th><th>currentEnvErrorList</th><th>migrateEnvSuccessList</th><th>migrateEnvErrorList</th></tr>
<c:forEach var="row" items="${requestScope[events]}"><tr><td><c:out value="${row.type}"/></td><td><c:out value="${row.accountName}"/></td><td><c:out value="${row.wfGroup}"/></td><td><c:out value="${row.nameId}"/></td><td><c:out value="${row.currentEnvSuccessList}"/></td><td><c:out value="${row.currentEnvErrorList}"/></td><td><c:out value="${row.migrateEnvSuccessList}"/></td><td><c:out value="${row.migrateEnvErrorList}"/></td></tr></c:forEach></table></c:if>
</c:forEach>
<h3>COMMAND_OBJECT</h3>
<table border="1"><tr><th>accountName</th><td><c:out value="${COMMAND_OBJECT.accountName}"/></td></tr><tr><th>workFlowGroupName</th><td><c:out value="${COMMAND_OBJECT.workFlowGroupName}"/></td></tr><tr><th>workFlowName</th><td><c:out value="${COMMAND_OBJECT.workFlowName}"/></td></tr><tr><th>userName</th><td><c:out value="${COMMAND_OBJECT.userName}"/></td></tr><tr><th>scheduleName</th><td><c:out value="${COMMAND_OBJECT.scheduleName}"/></td></tr><tr><th>type</th><td><c:out value="${COMMAND_OBJECT.type}"/></td></tr><tr><th>migrationUrl</th><td><c:out value="${COMMAND_OBJECT.migrationUrl}"/></td></tr><tr><th>key</th><td><c:out value="${COMMAND_OBJECT.key}"/></td></tr></table>
</body></html>
