<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Operations - Processes - List txns"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "ops/proc/list_txns" of bGServicesMgrController.processData --%>
<h3>TRANSACTION_SEARCH_LIST</h3>
<table border="1"><tr><th>hostName</th><th>workflowGroupName</th><th>accountName</th><th>workflowName</th><th>transactionId</th><th>workflowId</th></tr>
<c:forEach var="row" items="${TRANSACTION_SEARCH_LIST}"><tr><td><c:out value="${row.hostName}"/></td><td><c:out value="${row.workflowGroupName}"/></td><td><c:out value="${row.accountName}"/></td><td><c:out value="${row.workflowName}"/></td><td><c:out value="${row.transactionId}"/></td><td><c:out value="${row.workflowId}"/></td></tr></c:forEach></table>
</body></html>
