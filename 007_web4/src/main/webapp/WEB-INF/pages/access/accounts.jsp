<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Choose an account"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- Page "access/accounts": shown by AuthFormController.loginSubmission when the default account is
     missing or inactive, and by accessAccountController; a POST to /bridgegate/access/accounts runs
     AccountFormController.setAccount with the Account command (accountId, or ALL) --%>
<p><c:out value="${sessionScope.USER_ACCOUNT_EXCEPTION}"/></p>
<form method="post" action="<c:url value='/bridgegate/access/accounts'/>">
<select name="accountId"><option value="ALL">All</option>
<c:forEach var="a" items="${accounts}"><option value="${a.accountId}"><c:out value="${a.accountName}"/></option></c:forEach></select>
<input type="submit" value="Use this account"/>
</form>
</body></html>
