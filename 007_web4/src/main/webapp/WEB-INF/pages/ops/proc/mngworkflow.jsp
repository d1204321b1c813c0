<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Operations - Processes - Workflows"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "ops/proc/mngworkflow" of mngWorkflowFormMgrController (form) mngWorkflowFormMgrController.chngWfs mngWorkflowFormMgrController.listWfs --%>
<h3>ACCNTS_LIST</h3>
<ul><c:forEach var="row" items="${ACCNTS_LIST}"><li><c:out value="${row}"/></li></c:forEach></ul>
<p>ACCOUNT_NAME: <c:out value="${ACCOUNT_NAME}"/></p>
<h3>WORKFLOWS</h3>
<display:table name="${WORKFLOWS}" id="row" decorator="com.norsalor.bridgegate.web4.util.MngWfDecorator" class="list">
 <display:column property="wfAccountName" title="accountName"/><display:column property="wfGroupName" title="wfGroup"/>
 <display:column property="workflowName" title="workflowName"/><display:column property="wfRevId" title="revisionId"/>
 <display:column property="wfLastModBy" title="lastModBy"/><display:column property="wfLastModDt" title="lastModDate"/>
 <display:column property="wfIsSvc" title="service"/><display:column property="wfLockedBy" title="lockedBy"/>
 <display:column property="wfAction" title="action"/></display:table>
<h3>wfStatusByLB</h3>
<table border="1"><c:forEach var="e" items="${wfStatusByLB}"><tr><th><c:out value="${e.key}"/></th><td><c:out value="${e.value}"/></td></tr></c:forEach></table>
<p>WORKFLOW_STATUS: <c:out value="${WORKFLOW_STATUS}"/></p>
<%-- mngWorkflowFormMgrController (MngWorkflowParams): a POST to the address that showed this form (/bridgegate/ops/proc/mngworkflow, /bridgegate/ops/proc/mngworkflow/details) runs the action mapped to it --%>
<form method="post">
<table>
 <tr><td>accountName</td><td><input type="text" name="accountName" value="<c:out value='${command.accountName}'/>"/></td></tr>
 <tr><td>accountOptions</td><td><input type="text" name="accountOptions" value="<c:out value='${command.accountOptions}'/>"/></td></tr>
 <tr><td>actionReq</td><td><input type="text" name="actionReq" value="<c:out value='${command.actionReq}'/>"/></td></tr>
 <tr><td>wfChgType</td><td><input type="text" name="wfChgType" value="<c:out value='${command.wfChgType}'/>"/></td></tr>
 <tr><td>wfGroup</td><td><input type="text" name="wfGroup" value="<c:out value='${command.wfGroup}'/>"/></td></tr>
 <tr><td>workflowName</td><td><input type="text" name="workflowName" value="<c:out value='${command.workflowName}'/>"/></td></tr>
 <tr><td>workflowStatus</td><td><input type="text" name="workflowStatus" value="<c:out value='${command.workflowStatus}'/>"/></td></tr>
</table>
<input type="submit" value="Save"/>
</form>
</body></html>
