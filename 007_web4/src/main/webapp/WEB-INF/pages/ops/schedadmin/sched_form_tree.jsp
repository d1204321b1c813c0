<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Operations - Schedules - Schedule form tree"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "ops/schedadmin/sched_form_tree" of scheduleMgrController.getWfsAndCals --%>
<%-- scheduleMgrController (Schedule): a POST to the address that showed this form (/bridgegate/ops/schedadmin/cal, /bridgegate/ops/schedadmin/sched, /bridgegate/ops/schedadmin/sched/list, /bridgegate/ops/schedadmin/sched/tree, /bridgegate/ops/schedadmin/scheduler) runs the action mapped to it --%>
<form method="post">
<table>
 <tr><td>accountName</td><td><input type="text" name="accountName" value="<c:out value='${command.accountName}'/>"/></td></tr>
 <tr><td>misfireInstruction</td><td><input type="text" name="misfireInstruction" value="<c:out value='${command.misfireInstruction}'/>"/></td></tr>
</table>
<input type="submit" value="Save"/>
</form>
</body></html>
