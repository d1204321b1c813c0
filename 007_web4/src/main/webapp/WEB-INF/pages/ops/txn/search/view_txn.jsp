<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Operations - transaction - Search - View transaction"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "ops/txn/search/view_txn" of txnMgrController.viewTxn, and of editTxnFile after a change (COMMENT, UPDTRANSSTAT,
     MODIFYFILE), which hands no model: the transaction and its workflow are then those viewTxn kept in the session --%>
<c:set var="txnId" value="${sessionScope.TRANS_ID}"/>
<c:set var="t" value="${empty transaction ? sessionScope.transaction : transaction}"/>
<c:set var="wf" value="${empty WORKFLOW_ ? sessionScope['WORKFLOW_/'.concat(txnId)] : WORKFLOW_}"/>
<p>ACCOUNT_NAME: <c:out value="${ACCOUNT_NAME}"/></p>
<h3>transaction</h3>
<table border="1"><tr><th>transactionId</th><td><c:out value="${t.transactionId}"/></td></tr><tr><th>accountName</th><td><c:out value="${t.accountName}"/></td></tr>
<tr><th>workflowGroupName</th><td><c:out value="${t.workflowGroupName}"/></td></tr><tr><th>workflowName</th><td><c:out value="${t.workflowName}"/></td></tr>
<tr><th>hostName</th><td><c:out value="${t.hostName}"/></td></tr><tr><th>status</th><td><c:out value="${t.status}"/></td></tr>
<tr><th>comment</th><td><c:out value="${t.comment}"/></td></tr><tr><th>beginTransactionTime</th><td><c:out value="${t.beginTransactionTime}"/></td></tr></table>
<p>TRANSACTIONLINKSLIST: <c:out value="${TRANSACTIONLINKSLIST}"/></p>
<h3>items of <c:out value="${wf.name}"/> (<c:out value="${wf.status}"/>)</h3>
<table border="1"><tr><th>id</th><th>name</th><th>action</th><th>status</th></tr>
<c:forEach var="item" items="${wf.workFlowItemsSequential}"><tr><td><c:out value="${item.id}"/></td>
 <td><a href="<c:url value='/bridgegate/ops/txn/dtl/item'><c:param name='TRANS_ID' value='${txnId}'/><c:param name='MODE' value='WFITEM'/><c:param name='WORKFLOW_ITEM_ID' value='${item.workflowId}'/><c:param name='ID' value='${item.id}'/></c:url>"><c:out value="${item.name}"/></a></td>
 <td><c:out value="${item.action}"/></td><td><c:out value="${item.status}"/></td></tr></c:forEach></table>
<form method="post" action="<c:url value='/bridgegate/ops/txn/dtl/edit'/>"><input type="hidden" name="MODE" value="COMMENT"/><input type="hidden" name="TRANS_ID" value="<c:out value='${txnId}'/>"/>
Comment <input type="text" name="comments" size="60"/> <input type="submit" value="Add comment"/></form>
<form method="post" action="<c:url value='/bridgegate/ops/txn/dtl/edit'/>"><input type="hidden" name="MODE" value="UPDTRANSSTAT"/><input type="hidden" name="TRANS_ID" value="<c:out value='${txnId}'/>"/>
Status <select name="status"><c:forEach var="s" items="SUCCESS,ERROR,RESOLVED,COMPLETE,USER_CANCELLED"><option ${s == t.status ? 'selected' : ''}><c:out value="${s}"/></option></c:forEach></select> <input type="submit" value="Change status"/></form>
</body></html>
