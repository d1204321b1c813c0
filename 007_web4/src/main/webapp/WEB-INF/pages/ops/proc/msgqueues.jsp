<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Operations - Processes - Message queues"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "ops/proc/msgqueues" of bGServicesFormMgrController: its form (GET), the list (listMsgQue, a POST to
     /bridgegate/ops/proc/msgqueues), and where newMsgQue, editMsgQue and bGServicesMgrController.delMsgQue (a row's Delete link) redirect --%>
<p>ACCOUNT_NAME: <c:out value="${ACCOUNT_NAME}"/></p>
<p>MODE: <c:out value="${MODE}"/></p>
<p>SELECTED_MSGQUE: <c:out value="${SELECTED_MSGQUE}"/> <c:out value="${SELECTED_MSGQUE_KEY}"/></p>
<h3>ACCNTS_LIST</h3>
<table border="1"><c:forEach var="e" items="${ACCNTS_LIST}"><tr><th><c:out value="${e.key}"/></th><td><c:out value="${e.value}"/></td></tr></c:forEach></table>
<form method="post" action="<c:url value='/bridgegate/ops/proc/msgqueues'/>"><input type="submit" value="List"/></form>
<c:if test="${not empty ACCOUNT_MSGQUELST}">
<h3>ACCOUNT_MSGQUELST</h3>
<%-- editMsgQue reads the rows as queueIdN, accountIdN, accountNameN, queueNameN, queueTypeN --%>
<form method="post" action="<c:url value='/bridgegate/ops/proc/msgqueues/edit'/>">
<table border="1"><tr><th>accountName</th><th>queueId</th><th>queueName</th><th>queueType</th><th></th></tr>
<c:forEach var="q" items="${ACCOUNT_MSGQUELST}" varStatus="i"><tr><td><c:out value="${q.accountName}"/><input type="hidden" name="accountId${i.index}" value="<c:out value='${q.accountId}'/>"/><input type="hidden" name="accountName${i.index}" value="<c:out value='${q.accountName}'/>"/></td>
 <td><c:out value="${q.queueId}"/><input type="hidden" name="queueId${i.index}" value="<c:out value='${q.queueId}'/>"/></td><td><input type="text" name="queueName${i.index}" value="<c:out value='${q.queueName}'/>"/></td><td><input type="text" name="queueType${i.index}" value="<c:out value='${q.queueType}'/>"/></td>
 <td><a href="<c:url value='/bridgegate/ops/proc/msgqueues/del'><c:param name='QID' value='${q.queueId}'/><c:param name='AID' value='${q.accountId}'/></c:url>">Delete</a></td></tr></c:forEach>
</table><input type="submit" value="Save"/></form>
</c:if>
<%-- bGServicesFormMgrController (MsgQueParams): a POST to /bridgegate/ops/proc/msgqueues/new adds the queue --%>
<form method="post" action="<c:url value='/bridgegate/ops/proc/msgqueues/new'/>">
<table>
 <tr><td>accountName</td><td><input type="text" name="accountName" value="<c:out value='${command.accountName}'/>"/></td></tr>
 <tr><td>queueName</td><td><input type="text" name="queueName" value="<c:out value='${command.queueName}'/>"/></td></tr>
 <tr><td>queueType</td><td><input type="text" name="queueType" value="<c:out value='${command.queueType}'/>"/></td></tr>
</table>
<input type="submit" value="Save"/>
</form>
</body></html>
