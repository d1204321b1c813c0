<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Dashboard - Activity monitoring - Activity monitoring form tree"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "dashboard/bam/bam_form_tree" of bamMgrController.getWfsAndCals --%>
<%-- bamMgrController (Rule): a POST to the address that showed this form (/bridgegate/dashboard/bam/conn, /bridgegate/dashboard/bam/main, /bridgegate/dashboard/bam/notif, /bridgegate/dashboard/bam/notif/resolve, /bridgegate/dashboard/bam/notif/view, /bridgegate/dashboard/bam/rules, /bridgegate/dashboard/bam/rules/tree, /bridgegate/dashboard/bam/rules/view) runs the action mapped to it --%>
<form method="post">
<table>
 <tr><td>group_id</td><td><input type="text" name="group_id" value="<c:out value='${command.group_id}'/>"/></td></tr>
 <tr><td>details</td><td><input type="text" name="details" value="<c:out value='${command.details}'/>"/></td></tr>
 <tr><td>status</td><td><input type="text" name="status" value="<c:out value='${command.status}'/>"/></td></tr>
 <tr><td>rule_type</td><td><input type="text" name="rule_type" value="<c:out value='${command.rule_type}'/>"/></td></tr>
 <tr><td>monitor_account</td><td><input type="text" name="monitor_account" value="<c:out value='${command.monitor_account}'/>"/></td></tr>
 <tr><td>monitor_wf_group</td><td><input type="text" name="monitor_wf_group" value="<c:out value='${command.monitor_wf_group}'/>"/></td></tr>
 <tr><td>monitor_workflow</td><td><input type="text" name="monitor_workflow" value="<c:out value='${command.monitor_workflow}'/>"/></td></tr>
 <tr><td>accountName</td><td><input type="text" name="accountName" value="<c:out value='${command.accountName}'/>"/></td></tr>
 <tr><td>misfireInstruction</td><td><input type="text" name="misfireInstruction" value="<c:out value='${command.misfireInstruction}'/>"/></td></tr>
</table>
<input type="submit" value="Save"/>
</form>
</body></html>
