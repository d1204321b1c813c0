<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Operations - Schedules - Schedule - Edit"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "ops/schedadmin/sched/edit" of scheduleFormController (form) scheduleFormController.delSched scheduleFormController.editSched scheduleFormController.newSched --%>
<h3>ACCOUNTS</h3>
<table border="1"><c:forEach var="e" items="${ACCOUNTS}"><tr><th><c:out value="${e.key}"/></th><td><c:out value="${e.value}"/></td></tr></c:forEach></table>
<h3>RUN_SERVER</h3>
<ul><c:forEach var="row" items="${RUN_SERVER}"><li><c:out value="${row}"/></li></c:forEach></ul>
<p>schedStatusByLB: <c:out value="${schedStatusByLB}"/></p>
<p>schedMisfireCronByLB: <c:out value="${schedMisfireCronByLB}"/></p>
<p>schedMisfireSimpleByLB: <c:out value="${schedMisfireSimpleByLB}"/></p>
<p>schedMisfireByLB: <c:out value="${schedMisfireByLB}"/></p>
<%-- scheduleFormController (Schedule): a POST to the address that showed this form (/bridgegate/ops/schedadmin/sched/chngstat, /bridgegate/ops/schedadmin/sched/del, /bridgegate/ops/schedadmin/sched/edit, /bridgegate/ops/schedadmin/sched/new, /bridgegate/ops/schedadmin/sched/view) runs the action mapped to it --%>
<form method="post">
<table>
 <tr><td>accountName</td><td><input type="text" name="accountName" value="<c:out value='${command.accountName}'/>"/></td></tr>
 <tr><td>wfGroup</td><td><input type="text" name="wfGroup" value="<c:out value='${command.wfGroup}'/>"/></td></tr>
 <tr><td>name</td><td><input type="text" name="name" value="<c:out value='${command.name}'/>"/></td></tr>
 <tr><td>wfIds (~account/group/workflow...)</td><td><input type="text" name="wfIds" value="<c:out value='${command.wfIds}'/>"/> <c:forEach var="w" items="${command.wfsAvailListTot}">~<c:out value="${w.wfGroup.accountName}/${w.wfGroup.name}/${w.name}"/> </c:forEach></td></tr>
 <tr><td>calIds (~account/cal/calendar...)</td><td><input type="text" name="calIds" value="<c:out value='${command.calIds}'/>"/> <c:forEach var="k" items="${command.calsAvailListTot}">~<c:out value="${k.accountName}/cal/${k.calendarName}"/> </c:forEach></td></tr>
 <tr><td>intervalUnit</td><td><input type="text" name="intervalUnit" value="<c:out value='${command.intervalUnit}'/>"/></td></tr>
 <tr><td>intervalQty</td><td><input type="text" name="intervalQty" value="<c:out value='${command.intervalQty}'/>"/></td></tr>
 <tr><td>intervalUnitType</td><td><input type="text" name="intervalUnitType" value="<c:out value='${command.intervalUnitType}'/>"/></td></tr>
 <tr><td>timeString</td><td><input type="text" name="timeString" value="<c:out value='${command.timeString}'/>"/></td></tr>
 <tr><td>endTimeString</td><td><input type="text" name="endTimeString" value="<c:out value='${command.endTimeString}'/>"/></td></tr>
 <tr><td>runTimeString</td><td><input type="text" name="runTimeString" value="<c:out value='${command.runTimeString}'/>"/></td></tr>
 <tr><td>startDateString</td><td><input type="text" name="startDateString" value="<c:out value='${command.startDateString}'/>"/></td></tr>
 <tr><td>endDateString</td><td><input type="text" name="endDateString" value="<c:out value='${command.endDateString}'/>"/></td></tr>
 <tr><td>monthRadio</td><td><input type="text" name="monthRadio" value="<c:out value='${command.monthRadio}'/>"/></td></tr>
</table>
<input type="submit" value="Save"/>
</form>
</body></html>
