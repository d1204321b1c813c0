<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Server - User interactions list"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/servmgmt/user_interactions_list" of serverMgrController.userInteractionsListView --%>
<h3>userInteractions</h3>
<table border="1"><tr><th>id</th><th>userId</th><th>accountId</th><th>type</th><th>description</th><th>sentDate</th></tr>
<c:forEach var="row" items="${model['userInteractions']}"><tr><td><c:out value="${row.id}"/></td><td><c:out value="${row.userId}"/></td><td><c:out value="${row.accountId}"/></td><td><c:out value="${row.type}"/></td><td><c:out value="${row.description}"/></td><td><c:out value="${row.sentDate}"/></td></tr></c:forEach></table>
</body></html>
