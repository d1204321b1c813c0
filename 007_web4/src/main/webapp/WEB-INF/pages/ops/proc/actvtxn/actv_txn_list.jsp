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
<display:table name="${WORKFLOWS}" id="row" decorator="com.norsalor.bridgegate.web4.util.ActvTxnDecorator" class="list">
 <display:column property="txnIdLink" title="transactionId"/><display:column property="txnAccountName" title="accountName"/>
 <display:column property="txnWorkflowGroup" title="wfGroup"/><display:column property="txnWorkflowName" title="workflowName"/>
 <display:column property="txnElapsdTmFmtd" title="elapsedTime"/><display:column property="txnAction" title="action"/></display:table>
<p>lasttick: <c:out value="${lasttick}"/></p>
<p>error: <c:out value="${error}"/></p>
<p>actvchartjson: <c:out value="${actvchartjson}"/></p>
<p>actvchartvalues: <c:out value="${actvchartvalues}"/></p>
<p>wfschartjson: <c:out value="${wfschartjson}"/></p>
</body></html>
