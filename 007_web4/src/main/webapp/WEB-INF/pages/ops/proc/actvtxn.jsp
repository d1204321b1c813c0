<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Operations - Processes - Active transactions"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "ops/proc/actvtxn" of actvTxnFormMgrController (form) actvTxnFormMgrController.listActvTxns --%>
<p><a href="<c:url value='/bridgegate/ops/proc/actvtxn/list'/>">Active transactions list</a></p>
<p>ACCNTS_LIST: <c:out value="${ACCNTS_LIST}"/></p>
<p>ACCOUNT_NAME: <c:out value="${ACCOUNT_NAME}"/></p>
<p>WORKFLOW_ITEM_NAME: <c:out value="${WORKFLOW_ITEM_NAME}"/></p>
<h3>TRANSACTION_SEARCH_LIST</h3>
<ul><c:forEach var="row" items="${TRANSACTION_SEARCH_LIST}"><li><c:out value="${row}"/></li></c:forEach></ul>
<h3>WORKFLOWS</h3>
<ul><c:forEach var="row" items="${WORKFLOWS}"><li><c:out value="${row}"/></li></c:forEach></ul>
<%-- actvTxnFormMgrController (ActvTxnParams): a POST to the address that showed this form (/bridgegate/ops/proc/actvtxn) runs the action mapped to it --%>
<form method="post">
<table>
 <tr><td>accountName</td><td><input type="text" name="accountName" value="<c:out value='${command.accountName}'/>"/></td></tr>
 <tr><td>accountOptions</td><td><input type="text" name="accountOptions" value="<c:out value='${command.accountOptions}'/>"/></td></tr>
 <tr><td>actionReq</td><td><input type="text" name="actionReq" value="<c:out value='${command.actionReq}'/>"/></td></tr>
 <tr><td>refreshrate</td><td><input type="text" name="refreshrate" value="<c:out value='${command.refreshrate}'/>"/></td></tr>
 <tr><td>srvrSelect</td><td><input type="text" name="srvrSelect" value="<c:out value='${command.srvrSelect}'/>"/></td></tr>
 <tr><td>statusChgType</td><td><input type="text" name="statusChgType" value="<c:out value='${command.statusChgType}'/>"/></td></tr>
 <tr><td>wfGroup</td><td><input type="text" name="wfGroup" value="<c:out value='${command.wfGroup}'/>"/></td></tr>
 <tr><td>wfName</td><td><input type="text" name="wfName" value="<c:out value='${command.wfName}'/>"/></td></tr>
</table>
<input type="submit" value="Save"/>
</form>
</body></html>
