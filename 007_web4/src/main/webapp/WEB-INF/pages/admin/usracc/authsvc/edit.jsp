<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Users and accounts - Authentication services - Edit"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/usracc/authsvc/edit" of authSvcFormController (form) authSvcFormController.createAuthSvc authSvcFormController.deleteAuthSvc authSvcFormController.modifyAuthSvc --%>
<p>_auth: <c:out value="${_auth}"/></p>
<%-- authSvcFormController (AuthService): a POST to the address that showed this form (/bridgegate/admin/usracc/authsvc/del, /bridgegate/admin/usracc/authsvc/edit, /bridgegate/admin/usracc/authsvc/new, /bridgegate/admin/usracc/authsvc/test) runs the action mapped to it --%>
<form method="post">
<table>
 <tr><td>name</td><td><input type="text" name="name" value="<c:out value='${command.name}'/>"/></td></tr>
 <tr><td>type</td><td><input type="text" name="type" value="<c:out value='${command.type}'/>"/></td></tr>
 <tr><td>confirm</td><td><input type="checkbox" name="confirm" value="true" ${command.confirm ? 'checked="checked"' : ''}/><input type="hidden" name="_confirm" value="on"/></td></tr>
</table>
<input type="submit" value="Save"/>
</form>
</body></html>
