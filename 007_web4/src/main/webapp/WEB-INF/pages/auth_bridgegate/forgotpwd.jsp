<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Choose a new password"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- Page "auth_bridgegate/forgotpwd": the form that a valid forgot-password link (_fp) shows; a POST to
     /auth_bridgegate/forgotpassword runs AuthFormController.forgotPassword with the User command --%>
<form method="post" action="<c:url value='${empty auth_cloud ? "/auth_bridgegate/forgotpassword" : "/auth_cloud/forgotPassword"}'/>">
<input type="hidden" name="_fp" value="<c:out value='${param._fp}'/>"/>
<table>
 <tr><td>User name</td><td><input type="text" name="userName" value="<c:out value='${command.userName}'/>"/></td></tr>
 <tr><td>E-mail</td><td><input type="text" name="email" value="<c:out value='${command.email}'/>"/></td></tr>
 <tr><td>New password</td><td><input type="password" name="password"/></td></tr>
 <tr><td>Confirm</td><td><input type="password" name="cpassword"/></td></tr>
</table>
<input type="submit" value="Save"/>
</form>
</body></html>
