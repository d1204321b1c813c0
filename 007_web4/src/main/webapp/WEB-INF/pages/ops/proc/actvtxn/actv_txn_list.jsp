<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Operations - Processes - Active transactions - Active transaction list"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "ops/proc/actvtxn/actv_txn_list" of actvTxnMgrController.actvTxnsList --%>
<h3>ACCNTS_LIST</h3>
<ul><c:forEach var="row" items="${ACCNTS_LIST}"><li><c:out value="${row}"/></li></c:forEach></ul>
<p>ACCOUNT_NAME: <c:out value="${ACCOUNT_NAME}"/></p>
<p>WORKFLOW_ITEM_NAME: <c:out value="${WORKFLOW_ITEM_NAME}"/></p>
<h3>SERVERS</h3>
<table border="1"><c:forEach var="e" items="${SERVERS}"><tr><th><c:out value="${e.key}"/></th><td><c:out value="${e.value}"/></td></tr></c:forEach></table>
<p>TRANSACTION_SEARCH_LIST: <c:out value="${TRANSACTION_SEARCH_LIST}"/></p>
<h3>WORKFLOWS</h3>
<table border="1"><tr><th>name</th><th>revisionId</th><th>id</th><th>workflowId</th><th>parentWorkflowId</th><th>lastModDate</th></tr>
<c:forEach var="row" items="${WORKFLOWS}"><tr><td><c:out value="${row.name}"/></td><td><c:out value="${row.revisionId}"/></td><td><c:out value="${row.id}"/></td><td><c:out value="${row.workflowId}"/></td><td><c:out value="${row.parentWorkflowId}"/></td><td><c:out value="${row.lastModDate}"/></td></tr></c:forEach></table>
<p>lasttick: <c:out value="${lasttick}"/></p>
<p>error: <c:out value="${error}"/></p>
<p>actvchartjson: <c:out value="${actvchartjson}"/></p>
<p>actvchartvalues: <c:out value="${actvchartvalues}"/></p>
<p>wfschartjson: <c:out value="${wfschartjson}"/></p>
</body></html>
