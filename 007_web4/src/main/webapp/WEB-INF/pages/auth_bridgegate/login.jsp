<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Sign in"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- AuthFormController: a POST to /auth_bridgegate/login runs loginSubmission with the User command --%>
<form method="post" action="<c:url value='${empty auth_cloud ? "/auth_bridgegate/login" : "/auth_cloud/login"}'/>">
<table>
 <tr><td>User name</td><td><input type="text" name="userName" value="<c:out value='${command.userName}'/>"/></td></tr>
 <tr><td>Password</td><td><input type="password" name="password"/></td></tr>
 <tr><td>Language</td><td><select name="localePref"><c:forEach var="l" items="${localeChoices}">
  <option value="${l.key}"><c:out value="${l.value}"/></option></c:forEach></select></td></tr>
 <c:if test="${not empty authTypes}"><tr><td>Sign in with</td><td><select name="authType"><option value="">BridgeGate</option>
  <c:forEach var="a" items="${authTypes}"><option value="${a.type}"><c:out value="${a.name}"/></option></c:forEach></select></td></tr></c:if>
</table>
<c:if test="${not empty command.samlResponse}"><input type="hidden" name="samlResponse" value="<c:out value='${command.samlResponse}'/>"/></c:if>
<input type="submit" value="Sign in"/>
</form>
<%-- AuthFormController.forgotPwd: mails a reset link to the user with that name or e-mail --%>
<form method="post" action="<c:url value='/auth_bridgegate/forgotpwd'/>">Forgot your password? User name or e-mail:
 <input type="text" name="userNameEmail"/> <input type="submit" value="Send a reset link"/></form>
<c:if test="${sessionScope.showupload}"><%@ include file="/WEB-INF/pages/auth_bridgegate/license_form.jspf" %></c:if>
</body></html>
