<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Migration - Migration wizard depot tree"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/mig/mig_wiz_depot_tree" of migrationMgrController.wzStep4 --%>
<p>MODE: <c:out value="${MODE}"/></p>
<%-- migrationMgrController (MigrationModel): a POST to /bridgegate/admin/mig/wiz/step5 (/bridgegate/admin/mig/wiz, /bridgegate/admin/mig/wiz/step0, /bridgegate/admin/mig/wiz/step1, /bridgegate/admin/mig/wiz/step2, /bridgegate/admin/mig/wiz/step3, /bridgegate/admin/mig/wiz/step4, /bridgegate/admin/mig/wiz/step5, /bridgegate/admin/mig/wiz/step6) runs the action mapped to it --%>
<form method="post" action="<c:url value='/bridgegate/admin/mig/wiz/step5'/>">
<input type="hidden" name="MODE" value="<c:out value='${MODE}'/>"/>
<table>
 <tr><td>accountName</td><td><input type="text" name="accountName" value="<c:out value='${command.accountName}'/>"/></td></tr>
 <tr><td>migrationUrl</td><td><input type="text" name="migrationUrl" value="<c:out value='${command.migrationUrl}'/>"/></td></tr>
 <tr><td>key</td><td><input type="text" name="key" value="<c:out value='${command.key}'/>"/></td></tr>
 <tr><td>migTemplates</td><td><input type="checkbox" name="migTemplates" value="true" ${command.migTemplates ? 'checked="checked"' : ''}/><input type="hidden" name="_migTemplates" value="on"/></td></tr>
 <tr><td>migCharMaps</td><td><input type="checkbox" name="migCharMaps" value="true" ${command.migCharMaps ? 'checked="checked"' : ''}/><input type="hidden" name="_migCharMaps" value="on"/></td></tr>
 <tr><td>migDepots</td><td><input type="checkbox" name="migDepots" value="true" ${command.migDepots ? 'checked="checked"' : ''}/><input type="hidden" name="_migDepots" value="on"/></td></tr>
 <tr><td>migWfs</td><td><input type="checkbox" name="migWfs" value="true" ${command.migWfs ? 'checked="checked"' : ''}/><input type="hidden" name="_migWfs" value="on"/></td></tr>
 <tr><td>migScheds</td><td><input type="checkbox" name="migScheds" value="true" ${command.migScheds ? 'checked="checked"' : ''}/><input type="hidden" name="_migScheds" value="on"/></td></tr>
 <tr><td>migCals</td><td><input type="checkbox" name="migCals" value="true" ${command.migCals ? 'checked="checked"' : ''}/><input type="hidden" name="_migCals" value="on"/></td></tr>
 <tr><td>overWrite</td><td><input type="checkbox" name="overWrite" value="true" ${command.overWrite ? 'checked="checked"' : ''}/><input type="hidden" name="_overWrite" value="on"/></td></tr>
</table>
<input type="submit" value="Save"/>
</form>
</body></html>
