<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Operations - transaction - Search - View transaction summary"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "ops/txn/search/view_txn_sumry" of txnMgrController.viewTxnSumry --%>
<p><a href="<c:url value='/bridgegate/ops/txn/summary/list'/>">Summary list</a></p>
<%-- the summary of a month and workflow group (txnMgrController.viewTxnSumryLink) --%>
<form method="get" action="<c:url value='/bridgegate/ops/txn/summary/summarylink'/>"><input type="hidden" name="isTxnSumryLink" value="true"/>
<select name="monthToView"><option value="CURRENT">current month</option><option value="PREVIOUS" ${monthToDisplay == 'PREVIOUS' ? 'selected' : ''}>previous month</option></select>
<select name="wfgSelect"><c:forEach var="e" items="${WORKFLOW_GROUPS}"><option value="<c:out value='${e.key}'/>"><c:out value="${e.value}"/></option></c:forEach></select>
<input type="submit" value="Summary"/></form>
<h3>ACCNTS_LIST</h3>
<ul><c:forEach var="row" items="${ACCNTS_LIST}"><li><c:out value="${row}"/></li></c:forEach></ul>
<p>ACCOUNT_NAME: <c:out value="${ACCOUNT_NAME}"/></p>
<h3>WORKFLOW_GROUPS</h3>
<table border="1"><c:forEach var="e" items="${WORKFLOW_GROUPS}"><tr><th><c:out value="${e.key}"/></th><td><c:out value="${e.value}"/></td></tr></c:forEach></table>
<p>monthToDisplay: <c:out value="${monthToDisplay}"/></p>
<h3>TRANSACTION_STATS</h3>
<ul><c:forEach var="row" items="${TRANSACTION_STATS}"><li><c:out value="${row}"/></li></c:forEach></ul>
<p>WORKFLOW_GROUP: <c:out value="${WORKFLOW_GROUP}"/></p>
</body></html>
