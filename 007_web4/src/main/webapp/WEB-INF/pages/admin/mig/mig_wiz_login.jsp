<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Migration - Migration wizard login"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/mig/mig_wiz_login" of migrationMgrController.wzStep1 --%>
<p>MODE: <c:out value="${MODE}"/></p>
<%-- wzStep1 records the server to migrate from and its sign-in when MODE is WIZ2; the workflow tree comes next --%>
<form method="post" action="<c:url value='/bridgegate/admin/mig/wiz/step1'/>">
<input type="hidden" name="MODE" value="WIZ2"/>
<table>
 <tr><td>migrationUrl</td><td><input type="text" name="migrationUrl" value="<c:out value='${command.migrationUrl}'/>"/></td></tr>
 <tr><td>userName</td><td><input type="text" name="userName" value="<c:out value='${command.userName}'/>"/></td></tr>
 <tr><td>password</td><td><input type="password" name="password"/></td></tr>
</table>
<input type="submit" value="Save"/>
</form>
<p><a href="<c:url value='/bridgegate/admin/mig/wiz/step2'/>">Next</a></p>
</body></html>
