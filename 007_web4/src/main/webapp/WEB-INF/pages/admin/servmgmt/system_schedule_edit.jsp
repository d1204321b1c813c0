<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Server - System schedule"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- Form view of systemScheduleFormController (editSysSched): the system schedule the row's Edit link names (SCHED, sent again with the form) --%>
<h3><c:out value="${command.name}"/></h3>
<form method="post" action="<c:url value='/bridgegate/admin/servmgmt/sysscheds/edit'/>?<c:out value="${requestScope['javax.servlet.forward.query_string']}"/>">
<table>
<tr><td>Enabled</td><td><input type="checkbox" name="enabled" value="true" <c:if test="${command.enabled}">checked="checked"</c:if>/><input type="hidden" name="_enabled" value="on"/></td></tr>
<tr><td>Run time (HH:mm)</td><td><input type="text" name="runTimeString" value="<c:out value='${command.runTimeString}'/>"/></td></tr>
<tr><td>Every</td><td><input type="text" name="intervalQty" size="4" value="<c:out value='${command.intervalQty}'/>"/>
 <select name="intervalUnit"><c:forEach items="MINUTE,HOUR,DAY,WEEK,MONTH" var="u"><option <c:if test="${u == command.intervalUnit}">selected="selected"</c:if>><c:out value="${u}"/></option></c:forEach></select></td></tr>
<tr><td>Retention days</td><td><input type="text" name="retentionDays" value="<c:out value='${command.retentionDays}'/>"/></td></tr>
<tr><td>Active transaction retention days</td><td><input type="text" name="activeTransRetentionDays" value="<c:out value='${command.activeTransRetentionDays}'/>"/></td></tr>
<tr><td>Historical transaction retention days</td><td><input type="text" name="historicalTransRetentionDays" value="<c:out value='${command.historicalTransRetentionDays}'/>"/></td></tr>
<tr><td>Minimum rows</td><td><input type="text" name="minRows" value="<c:out value='${command.minRows}'/>"/></td></tr>
</table>
<input type="submit" value="Save"/> <a href="<c:url value='/bridgegate/admin/servmgmt/sysscheds'/>">Cancel</a>
</form>
</body></html>
