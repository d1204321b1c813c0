<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Migration - Wizard - Step4"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/mig/wiz/step4" of migrationFormController (form) migrationFormController.migrateWfs --%>
<p>GET_CHAR_MAP_EVENTS: <c:out value="${GET_CHAR_MAP_EVENTS}"/></p>
<h3>COMMAND_OBJECT</h3>
<table border="1"><tr><th>accountName</th><td><c:out value="${COMMAND_OBJECT.accountName}"/></td></tr><tr><th>workFlowGroupName</th><td><c:out value="${COMMAND_OBJECT.workFlowGroupName}"/></td></tr><tr><th>workFlowName</th><td><c:out value="${COMMAND_OBJECT.workFlowName}"/></td></tr><tr><th>userName</th><td><c:out value="${COMMAND_OBJECT.userName}"/></td></tr><tr><th>scheduleName</th><td><c:out value="${COMMAND_OBJECT.scheduleName}"/></td></tr><tr><th>type</th><td><c:out value="${COMMAND_OBJECT.type}"/></td></tr><tr><th>migrationUrl</th><td><c:out value="${COMMAND_OBJECT.migrationUrl}"/></td></tr><tr><th>key</th><td><c:out value="${COMMAND_OBJECT.key}"/></td></tr></table>
<%-- migrationFormController (MigrationModel): a POST to the address that showed this form (/bridgegate/admin/mig/wiz/report) runs the action mapped to it --%>
<form method="post">
<table>
 <tr><td>accountName</td><td><input type="text" name="accountName" value="<c:out value='${command.accountName}'/>"/></td></tr>
 <tr><td>migrationUrl</td><td><input type="text" name="migrationUrl" value="<c:out value='${command.migrationUrl}'/>"/></td></tr>
 <tr><td>userName</td><td><input type="text" name="userName" value="<c:out value='${command.userName}'/>"/></td></tr>
 <tr><td>password</td><td><input type="password" name="password"/></td></tr>
 <tr><td>wfIds</td><td><input type="text" name="wfIds" value="<c:out value='${command.wfIds}'/>"/></td></tr>
 <tr><td>migCharMaps</td><td><input type="checkbox" name="migCharMaps" value="true" ${command.migCharMaps ? 'checked="checked"' : ''}/><input type="hidden" name="_migCharMaps" value="on"/></td></tr>
 <tr><td>migDataConns</td><td><input type="checkbox" name="migDataConns" value="true" ${command.migDataConns ? 'checked="checked"' : ''}/><input type="hidden" name="_migDataConns" value="on"/></td></tr>
 <tr><td>migDepots</td><td><input type="checkbox" name="migDepots" value="true" ${command.migDepots ? 'checked="checked"' : ''}/><input type="hidden" name="_migDepots" value="on"/></td></tr>
 <tr><td>migWfs</td><td><input type="checkbox" name="migWfs" value="true" ${command.migWfs ? 'checked="checked"' : ''}/><input type="hidden" name="_migWfs" value="on"/></td></tr>
 <tr><td>migScheds</td><td><input type="checkbox" name="migScheds" value="true" ${command.migScheds ? 'checked="checked"' : ''}/><input type="hidden" name="_migScheds" value="on"/></td></tr>
 <tr><td>migCals</td><td><input type="checkbox" name="migCals" value="true" ${command.migCals ? 'checked="checked"' : ''}/><input type="hidden" name="_migCals" value="on"/></td></tr>
 <tr><td>schedIds</td><td><input type="text" name="schedIds" value="<c:out value='${command.schedIds}'/>"/></td></tr>
</table>
<input type="submit" value="Save"/>
</form>
</body></html>
