<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Operations - transaction - Search"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "ops/txn/search" of txnFormMgrController (form) txnFormMgrController.listTxns --%>
<p><a href="<c:url value='/bridgegate/ops/txn/search/list'/>">Search list</a> | <a href="<c:url value='/bridgegate/ops/txn/summary'/>">Summary</a></p>
<p>ACCNTS_LIST: <c:out value="${ACCNTS_LIST}"/></p>
<p>ACCOUNT_NAME: <c:out value="${ACCOUNT_NAME}"/></p>
<p>WORKFLOW_ITEM_NAME: <c:out value="${WORKFLOW_ITEM_NAME}"/></p>
<h3>TRANSACTION_SEARCH_LIST</h3>
<ul><c:forEach var="row" items="${TRANSACTION_SEARCH_LIST}"><li><c:out value="${row}"/></li></c:forEach></ul>
<%-- txnFormMgrController (TxnSearchParams): a POST to the address that showed this form (/bridgegate/ops/txn/search) runs the action mapped to it --%>
<form method="post">
<table>
 <tr><td>accountName</td><td><input type="text" name="accountName" value="<c:out value='${command.accountName}'/>"/></td></tr>
 <tr><td>changeStatus</td><td><input type="text" name="changeStatus" value="<c:out value='${command.changeStatus}'/>"/></td></tr>
 <tr><td>statusChgType</td><td><input type="text" name="statusChgType" value="<c:out value='${command.statusChgType}'/>"/></td></tr>
 <tr><td>wfGroup</td><td><input type="text" name="wfGroup" value="<c:out value='${command.wfGroup}'/>"/></td></tr>
 <tr><td>wfName</td><td><input type="text" name="wfName" value="<c:out value='${command.wfName}'/>"/></td></tr>
 <tr><td>startDateStr</td><td><input type="text" name="startDateStr" value="<c:out value='${command.startDateStr}'/>"/></td></tr>
 <tr><td>startTimeStr</td><td><input type="text" name="startTimeStr" value="<c:out value='${command.startTimeStr}'/>"/></td></tr>
 <tr><td>endDateStr</td><td><input type="text" name="endDateStr" value="<c:out value='${command.endDateStr}'/>"/></td></tr>
 <tr><td>endTimeStr</td><td><input type="text" name="endTimeStr" value="<c:out value='${command.endTimeStr}'/>"/></td></tr>
 <tr><td>qty</td><td><input type="text" name="qty" value="<c:out value='${command.qty}'/>"/></td></tr>
 <tr><td>recSzStr</td><td><input type="text" name="recSzStr" value="<c:out value='${command.recSzStr}'/>"/></td></tr>
 <tr><td>elapseTmHr</td><td><input type="text" name="elapseTmHr" value="<c:out value='${command.elapseTmHr}'/>"/></td></tr>
</table>
<input type="submit" value="Save"/>
</form>
</body></html>
