<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Operations - Schedules - Calendar - Edit"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "ops/schedadmin/cal/edit" of calendarFormController (form) --%>
<%-- calendarFormController (ScheduleCalendar): a POST to the address that showed this form (/bridgegate/ops/schedadmin/cal/del, /bridgegate/ops/schedadmin/cal/delete, /bridgegate/ops/schedadmin/cal/edit, /bridgegate/ops/schedadmin/cal/new) runs the action mapped to it --%>
<form method="post">
<table>
 <tr><td>accountName</td><td><input type="text" name="accountName" value="<c:out value='${command.accountName}'/>"/></td></tr>
 <tr><td>calendarName</td><td><input type="text" name="calendarName" value="<c:out value='${command.calendarName}'/>"/></td></tr>
 <tr><td>description</td><td><input type="text" name="description" value="<c:out value='${command.description}'/>"/></td></tr>
 <c:forEach var="d" items="${command.calParams}" varStatus="i"><tr><td>calParams[${i.index}] (exclude date yyyy/mm/dd, range Y, to)</td><td><input type="text" name="calParams[${i.index}][0]" value="<c:out value='${d[0]}'/>"/><input type="text" name="calParams[${i.index}][1]" value="<c:out value='${d[1]}'/>"/><input type="text" name="calParams[${i.index}][4]" value="<c:out value='${d[4]}'/>"/></td></tr></c:forEach>
 <tr><td>infinite</td><td><input type="text" name="infinite" value="<c:out value='${command.infinite}'/>"/></td></tr>
</table>
<input type="submit" value="Save"/>
</form>
</body></html>
