<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Server - User interactions"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/servmgmt/user_interactions" of serverMgrController.userInteractionsView --%>
<p><a href="<c:url value='/bridgegate/admin/usracc/userinteractions/list'/>">Userinteractions list</a></p>
<p>eventStartdate: <c:out value="${eventStartdate}"/></p>
<p>eventEnddate: <c:out value="${eventEnddate}"/></p>
<p>submit: <c:out value="${submit}"/></p>
<p>clearFilter: <c:out value="${clearFilter}"/></p>
<p>eventUser: <c:out value="${eventUser}"/></p>
<p>eventType: <c:out value="${eventType}"/></p>
<p>eventDescriptionFilter: <c:out value="${eventDescriptionFilter}"/></p>
<h3>USEREVENT_TYPES</h3>
<table border="1"><c:forEach var="e" items="${USEREVENT_TYPES}"><tr><th><c:out value="${e.key}"/></th><td><c:out value="${e.value}"/></td></tr></c:forEach></table>
<h3>USEREVENT_USERS</h3>
<table border="1"><c:forEach var="e" items="${USEREVENT_USERS}"><tr><th><c:out value="${e.key}"/></th><td><c:out value="${e.value}"/></td></tr></c:forEach></table>
</body></html>
