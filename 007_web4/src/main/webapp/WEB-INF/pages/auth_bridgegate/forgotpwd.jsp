<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Sign-in - Forgot password"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "auth_bridgegate/forgotpwd" of authFormController.forgotPassword authFormController.formBackingObject --%>
<p>auth_cloud: <c:out value="${auth_cloud}"/></p>
<p>origFormView: <c:out value="${origFormView}"/></p>
<h3>localeChoices</h3>
<table border="1"><c:forEach var="e" items="${localeChoices}"><tr><th><c:out value="${e.key}"/></th><td><c:out value="${e.value}"/></td></tr></c:forEach></table>
</body></html>
