<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Sign-in - Reset password"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "auth_bridgegate/resetpwd" of authFormController.handeleResetPasswordResults --%>
<p>No data for this page.</p>
</body></html>
