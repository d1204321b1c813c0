<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Operations - transaction - Search - Transaction list"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "ops/txn/search/txn_list" of txnMgrController.txnsList --%>
<h3>ACCNTS_LIST</h3>
<ul><c:forEach var="row" items="${model['ACCNTS_LIST']}"><li><c:out value="${row}"/></li></c:forEach></ul>
<p>ACCOUNT_NAME: <c:out value="${model['ACCOUNT_NAME']}"/></p>
<p>WORKFLOW_ITEM_NAME: <c:out value="${model['WORKFLOW_ITEM_NAME']}"/></p>
<h3>TRANSACTION_SEARCH_LIST</h3>
<display:table name="${model['TRANSACTION_SEARCH_LIST']}" id="row" decorator="com.norsalor.bridgegate.web4.util.WorkflowDecorator" class="list">
 <display:column property="txnAction" title="select"/><display:column property="txnIdLink" title="transactionId"/>
 <display:column property="txnWorkflowGroupName" title="wfGroup"/><display:column property="txnWorkflowName" title="workflowName"/>
 <display:column property="txnDsplyStatus" title="status"/><display:column property="txnStRunTmFmtd" title="startTime"/>
 <display:column property="txnRunEndTmFmtd" title="endTime"/><display:column property="txnElapsTmFmtd" title="elapsedTime"/></display:table>
</body></html>
