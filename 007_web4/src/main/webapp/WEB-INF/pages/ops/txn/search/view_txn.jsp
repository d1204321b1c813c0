<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Operations - transaction - Search - View transaction"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "ops/txn/search/view_txn" of txnMgrController.editTxnFile txnMgrController.viewTxn --%>
<p>ACCOUNT_NAME: <c:out value="${ACCOUNT_NAME}"/></p>
<h3>transaction</h3>
<table border="1"><tr><th>hostName</th><td><c:out value="${transaction.hostName}"/></td></tr><tr><th>workflowGroupName</th><td><c:out value="${transaction.workflowGroupName}"/></td></tr><tr><th>accountName</th><td><c:out value="${transaction.accountName}"/></td></tr><tr><th>workflowName</th><td><c:out value="${transaction.workflowName}"/></td></tr><tr><th>transactionId</th><td><c:out value="${transaction.transactionId}"/></td></tr><tr><th>workflowId</th><td><c:out value="${transaction.workflowId}"/></td></tr><tr><th>transactionWfRefId</th><td><c:out value="${transaction.transactionWfRefId}"/></td></tr><tr><th>beginTransactionTime</th><td><c:out value="${transaction.beginTransactionTime}"/></td></tr></table>
<p>TRANSACTIONLINKSLIST: <c:out value="${TRANSACTIONLINKSLIST}"/></p>
<h3>WORKFLOW_</h3>
<table border="1"><tr><th>name</th><td><c:out value="${WORKFLOW_.name}"/></td></tr><tr><th>revisionId</th><td><c:out value="${WORKFLOW_.revisionId}"/></td></tr><tr><th>id</th><td><c:out value="${WORKFLOW_.id}"/></td></tr><tr><th>workflowId</th><td><c:out value="${WORKFLOW_.workflowId}"/></td></tr><tr><th>parentWorkflowId</th><td><c:out value="${WORKFLOW_.parentWorkflowId}"/></td></tr><tr><th>lastModDate</th><td><c:out value="${WORKFLOW_.lastModDate}"/></td></tr><tr><th>type</th><td><c:out value="${WORKFLOW_.type}"/></td></tr><tr><th>status</th><td><c:out value="${WORKFLOW_.status}"/></td></tr></table>
</body></html>
