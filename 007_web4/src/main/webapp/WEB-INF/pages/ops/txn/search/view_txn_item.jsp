<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Operations - transaction - Search - View transaction item"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "ops/txn/search/view_txn_item" of txnMgrController.reprocTxn txnMgrController.upldTxnFile txnMgrController.viewTxnItem --%>
<p>ACCOUNT_NAME: <c:out value="${ACCOUNT_NAME}"/></p>
<h3>WORKFLOW_</h3>
<table border="1"><tr><th>name</th><td><c:out value="${WORKFLOW_.name}"/></td></tr><tr><th>revisionId</th><td><c:out value="${WORKFLOW_.revisionId}"/></td></tr><tr><th>id</th><td><c:out value="${WORKFLOW_.id}"/></td></tr><tr><th>workflowId</th><td><c:out value="${WORKFLOW_.workflowId}"/></td></tr><tr><th>parentWorkflowId</th><td><c:out value="${WORKFLOW_.parentWorkflowId}"/></td></tr><tr><th>lastModDate</th><td><c:out value="${WORKFLOW_.lastModDate}"/></td></tr><tr><th>type</th><td><c:out value="${WORKFLOW_.type}"/></td></tr><tr><th>status</th><td><c:out value="${WORKFLOW_.status}"/></td></tr></table>
<p>showPopUp: <c:out value="${showPopUp}"/></p>
</body></html>
