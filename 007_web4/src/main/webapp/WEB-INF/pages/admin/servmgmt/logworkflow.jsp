<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Server - Logworkflow"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/servmgmt/logworkflow" of serverMgrController.getLogWorkflowProperties --%>
<h3>ACCOUNTS</h3>
<table border="1"><tr><th>accountName</th><th>accountCompanyName</th><th>accountId</th><th>accountAddressId</th><th>accountAdminUserId</th><th>accountFeePlanId</th></tr>
<c:forEach var="row" items="${ACCOUNTS}"><tr><td><c:out value="${row.accountName}"/></td><td><c:out value="${row.accountCompanyName}"/></td><td><c:out value="${row.accountId}"/></td><td><c:out value="${row.accountAddressId}"/></td><td><c:out value="${row.accountAdminUserId}"/></td><td><c:out value="${row.accountFeePlanId}"/></td></tr></c:forEach></table>
<h3>WORKFLOW_GROUPS</h3>
<table border="1"><c:forEach var="e" items="${WORKFLOW_GROUPS}"><tr><th><c:out value="${e.key}"/></th><td><c:out value="${e.value}"/></td></tr></c:forEach></table>
<p>WORKFLOW: <c:out value="${WORKFLOW}"/></p>
<%-- A workflow's own log level (WORKFLOW_, a workflow key account/group/name), then the workflows that have one --%>
<form method="post">
 <input type="hidden" name="SERVER_IP" value="<c:out value='${SERVER_IP}'/>"/>
 WORKFLOW_ <input type="text" name="WORKFLOW_" value=""/>
 newLogLevel <select name="newLogLevel"><option>debug</option><option>info</option><option>warn</option><option>error</option><option>fatal</option><option>off</option></select>
 <input type="submit" value="Set"/>
</form>
<h3>CUSTOM_LOGGERS</h3>
<display:table name="${CUSTOM_LOGGERS}" id="row" decorator="com.norsalor.bridgegate.web4.util.SrvrLogWorkflowPropertiesListDecorator" class="list">
 <display:column property="customLoggerKey" title="customLoggerKey"/><display:column property="customLoggerLevel" title="customLoggerLevel"/>
 <display:column property="customLoggerActions" title="customLoggerActions"/><display:column property="customLoggerRemove" title="customLoggerRemove"/></display:table>
</body></html>
