<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Dashboard - Activity monitoring - Rules - Edit"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "dashboard/bam/rules/edit" of ruleFormController (form) --%>
<%-- ruleFormController (Rule): a POST to the address that showed this form (/bridgegate/dashboard/bam/rules/edit, /bridgegate/dashboard/bam/rules/new) runs the action mapped to it --%>
<form method="post">
<table>
 <tr><td>accountName</td><td><select name="accountName"><c:forEach var="e" items="${ACCOUNTS}"><option value="<c:out value='${e.key}'/>" ${e.key == command.accountName ? 'selected="selected"' : ''}><c:out value="${e.value}"/></option></c:forEach></select></td></tr>
 <c:forEach var="f" items="name,description,email,emailwarn,subject,status"><tr><td><c:out value="${f}"/></td><td><input type="text" name="${f}" value="<c:out value='${command[f]}'/>"/></td></tr></c:forEach>
 <tr><td>rule_type</td><td><select name="rule_type"><c:forEach var="e" items="${RULETYPES}"><option value="<c:out value='${e.key}'/>" ${e.key == command.rule_type ? 'selected="selected"' : ''}><c:out value="${e.value}"/></option></c:forEach></select></td></tr>
 <tr><td>icon</td><td><select name="icon"><c:forEach var="e" items="${RULEICONS}"><option value="<c:out value='${e.key}'/>" ${e.key == command.icon ? 'selected="selected"' : ''}><c:out value="${e.value}"/></option></c:forEach></select></td></tr>
 <tr><td>emailpdc, emailpdcwarn (EMAIL or PDC)</td><td><input type="text" name="emailpdc" value="<c:out value='${command.emailpdc}'/>"/><input type="text" name="emailpdcwarn" value="<c:out value='${command.emailpdcwarn}'/>"/></td></tr>
 <tr><td>rule_pdc, rule_pdc_warn</td><td><c:forEach var="n" items="rule_pdc,rule_pdc_warn"><select name="${n}"><c:forEach var="e" items="${RULEPDCS}"><option value="<c:out value='${e.key}'/>"><c:out value="${e.value}"/></option></c:forEach></select></c:forEach></td></tr>
 <tr><td>wfIds (~/account/group/workflow...)</td><td><input type="text" name="wfIds" value="<c:out value='${command.wfIds}'/>"/> available: <c:forEach var="w" items="${command.wfsAvailListTot}">~/<c:out value="${w.wfGroup.accountName}/${w.wfGroup.name}/${w.name}"/></c:forEach></td></tr>
 <tr><td>WORKFLOW_GROUPS, AS2SERVERIDS</td><td><c:out value="${WORKFLOW_GROUPS}"/> <c:out value="${AS2SERVERIDS}"/></td></tr>
 <tr><td>seconds</td><td><input type="text" name="cronExprBuilder.seconds" value="<c:out value='${command.cronExprBuilder.seconds}'/>"/></td></tr>
 <tr><td>minutes</td><td><input type="text" name="cronExprBuilder.minutes" value="<c:out value='${command.cronExprBuilder.minutes}'/>"/></td></tr>
 <tr><td>hours</td><td><input type="text" name="cronExprBuilder.hours" value="<c:out value='${command.cronExprBuilder.hours}'/>"/></td></tr>
 <tr><td>dayOfMonth</td><td><input type="text" name="cronExprBuilder.dayOfMonth" value="<c:out value='${command.cronExprBuilder.dayOfMonth}'/>"/></td></tr>
 <tr><td>month</td><td><input type="text" name="cronExprBuilder.month" value="<c:out value='${command.cronExprBuilder.month}'/>"/></td></tr>
 <tr><td>dayOfWeek</td><td><input type="text" name="cronExprBuilder.dayOfWeek" value="<c:out value='${command.cronExprBuilder.dayOfWeek}'/>"/></td></tr>
 <tr><td>year</td><td><input type="text" name="cronExprBuilder.year" value="<c:out value='${command.cronExprBuilder.year}'/>"/></td></tr>
 <tr><td>id</td><td><input type="text" name="id" value="<c:out value='${command.id}'/>"/></td></tr>
 <tr><td>interval</td><td><input type="text" name="interval" value="<c:out value='${command.interval}'/>"/></td></tr>
 <tr><td>warn_interval</td><td><input type="text" name="warn_interval" value="<c:out value='${command.warn_interval}'/>"/></td></tr>
 <tr><td>group_id</td><td><input type="text" name="group_id" value="<c:out value='${command.group_id}'/>"/></td></tr>
 <tr><td>as2_id</td><td><input type="text" name="as2_id" value="<c:out value='${command.as2_id}'/>"/></td></tr>
</table>
<input type="submit" value="Save"/>
</form>
</body></html>
