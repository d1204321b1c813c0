<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Dashboard - Activity monitoring - Rules - Edit"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "dashboard/bam/rules/edit" of ruleFormController (form) --%>
<%-- ruleFormController (Rule): a POST to the address that showed this form (/bridgegate/dashboard/bam/rules/edit, /bridgegate/dashboard/bam/rules/new) runs the action mapped to it --%>
<form method="post">
<table>
 <tr><td>seconds</td><td><input type="text" name="seconds" value="<c:out value='${command.seconds}'/>"/></td></tr>
 <tr><td>minutes</td><td><input type="text" name="minutes" value="<c:out value='${command.minutes}'/>"/></td></tr>
 <tr><td>hours</td><td><input type="text" name="hours" value="<c:out value='${command.hours}'/>"/></td></tr>
 <tr><td>dayOfMonth</td><td><input type="text" name="dayOfMonth" value="<c:out value='${command.dayOfMonth}'/>"/></td></tr>
 <tr><td>month</td><td><input type="text" name="month" value="<c:out value='${command.month}'/>"/></td></tr>
 <tr><td>dayOfWeek</td><td><input type="text" name="dayOfWeek" value="<c:out value='${command.dayOfWeek}'/>"/></td></tr>
 <tr><td>year</td><td><input type="text" name="year" value="<c:out value='${command.year}'/>"/></td></tr>
 <tr><td>id</td><td><input type="text" name="id" value="<c:out value='${command.id}'/>"/></td></tr>
 <tr><td>interval</td><td><input type="text" name="interval" value="<c:out value='${command.interval}'/>"/></td></tr>
 <tr><td>warn_interval</td><td><input type="text" name="warn_interval" value="<c:out value='${command.warn_interval}'/>"/></td></tr>
 <tr><td>group_id</td><td><input type="text" name="group_id" value="<c:out value='${command.group_id}'/>"/></td></tr>
 <tr><td>as2_id</td><td><input type="text" name="as2_id" value="<c:out value='${command.as2_id}'/>"/></td></tr>
</table>
<input type="submit" value="Save"/>
</form>
</body></html>
