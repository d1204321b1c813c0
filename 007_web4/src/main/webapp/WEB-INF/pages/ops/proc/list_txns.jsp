<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Operations - Processes - Execute - Transactions"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "ops/proc/list_txns" of bGServicesMgrController.processData: the transactions of a run, each opening its detail --%>
<p><a href="<c:url value='/bridgegate/ops/proc/exec'/>">Execute</a></p>
<display:table name="${TRANSACTION_SEARCH_LIST}" id="row" decorator="com.norsalor.bridgegate.web4.util.WorkflowDecorator" class="list">
 <display:column property="txnIdLink" title="transactionId"/>
 <display:column property="txnWorkflowGroupName" title="wfGroup"/><display:column property="txnWorkflowName" title="workflowName"/>
 <display:column property="txnDsplyStatus" title="status"/><display:column property="txnStRunTmFmtd" title="startTime"/>
 <display:column property="txnRunEndTmFmtd" title="endTime"/></display:table>
</body></html>
