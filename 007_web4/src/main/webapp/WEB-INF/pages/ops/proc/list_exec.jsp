<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Operations - Processes - List execution"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "ops/proc/list_exec" of bGServicesMgrController.listExecData bGServicesMgrController.processData --%>
<h3>TRANSACTION_SEARCH_LIST</h3>
<table border="1"><tr><th>hostName</th><th>workflowGroupName</th><th>accountName</th><th>workflowName</th><th>transactionId</th><th>workflowId</th></tr>
<c:forEach var="row" items="${TRANSACTION_SEARCH_LIST}"><tr><td><c:out value="${row.hostName}"/></td><td><c:out value="${row.workflowGroupName}"/></td><td><c:out value="${row.accountName}"/></td><td><c:out value="${row.workflowName}"/></td><td><c:out value="${row.transactionId}"/></td><td><c:out value="${row.workflowId}"/></td></tr></c:forEach></table>
<h3>WORKFLOW_GROUPS</h3>
<table border="1"><c:forEach var="e" items="${model['WORKFLOW_GROUPS']}"><tr><th><c:out value="${e.key}"/></th><td><c:out value="${e.value}"/></td></tr></c:forEach></table>
<h3>ACCOUNTS</h3>
<table border="1"><c:forEach var="e" items="${model['ACCOUNTS']}"><tr><th><c:out value="${e.key}"/></th><td><c:out value="${e.value}"/></td></tr></c:forEach></table>
<p>ACCOUNT_NAME: <c:out value="${model['ACCOUNT_NAME']}"/></p>
<p>WORKFLOW_GROUP: <c:out value="${model['WORKFLOW_GROUP']}"/></p>
<p>WORKFLOW_ITEM_NAME: <c:out value="${model['WORKFLOW_ITEM_NAME']}"/></p>
<p>ALL_OR_ONE: <c:out value="${model['ALL_OR_ONE']}"/></p>
<p>WORKFLOW_FILES: <c:out value="${model['WORKFLOW_FILES']}"/></p>
<p>accOption: <c:out value="${model['accOption']}"/></p>
</body></html>
