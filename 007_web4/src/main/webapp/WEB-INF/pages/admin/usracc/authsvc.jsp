<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Users and accounts - Authentication services"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/usracc/authsvc" of authMgrController.listAuthSvcs --%>
<h3>AUTH_SERVICES</h3>
<ul><c:forEach var="row" items="${AUTH_SERVICES}"><li><c:out value="${row}"/></li></c:forEach></ul>
</body></html>
