<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Change your password"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- Page "auth_bridgegate/resetpwd": shown when the password must change at sign-in; a POST to
     /auth_bridgegate/resetpwd runs AuthFormController.resetPassword for the signed-in user --%>
<form method="post" action="<c:url value='${empty auth_cloud ? "/auth_bridgegate/resetpwd" : "/auth_cloud/resetPassword"}'/>">
<table>
 <tr><td>User name</td><td><c:out value="${command.userName}"/></td></tr>
 <tr><td>Old password</td><td><input type="password" name="opassword"/></td></tr>
 <tr><td>New password</td><td><input type="password" name="password"/></td></tr>
 <tr><td>Confirm</td><td><input type="password" name="cpassword"/></td></tr>
</table>
<input type="submit" value="Save"/>
</form>
</body></html>
