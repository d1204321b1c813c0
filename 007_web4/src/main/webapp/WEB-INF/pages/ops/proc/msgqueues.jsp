<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Operations - Processes - Message queues"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "ops/proc/msgqueues" of bGServicesFormMgrController (form) --%>
<%-- bGServicesFormMgrController (MsgQueParams): a POST to the address that showed this form (/bridgegate/ops/proc/msgqueues, /bridgegate/ops/proc/msgqueues/edit, /bridgegate/ops/proc/msgqueues/new) runs the action mapped to it --%>
<form method="post">
<table>
 <tr><td>accountName</td><td><input type="text" name="accountName" value="<c:out value='${command.accountName}'/>"/></td></tr>
 <tr><td>queueName</td><td><input type="text" name="queueName" value="<c:out value='${command.queueName}'/>"/></td></tr>
 <tr><td>queueType</td><td><input type="text" name="queueType" value="<c:out value='${command.queueType}'/>"/></td></tr>
</table>
<input type="submit" value="Save"/>
</form>
</body></html>
