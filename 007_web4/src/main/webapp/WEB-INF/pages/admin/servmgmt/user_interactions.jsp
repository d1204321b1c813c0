<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Server - User interactions"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/servmgmt/user_interactions" of serverMgrController.userInteractionsView --%>
<p><a href="<c:url value='/bridgegate/admin/usracc/userinteractions/list'/>">Userinteractions list</a></p>
<%-- the filters that userInteractionsListView reads; SELECT means no user or type filter --%>
<form method="get" action="/bridgegate/admin/usracc/userinteractions/list">
<table>
 <tr><td>eventStartdate</td><td><input type="text" name="eventStartdate" value="<c:out value='${eventStartdate}'/>"/> (yyyy-MM-dd HH:mm)</td></tr>
 <tr><td>eventEnddate</td><td><input type="text" name="eventEnddate" value="<c:out value='${eventEnddate}'/>"/></td></tr>
 <tr><td>eventUser</td><td><select name="eventUser"><c:forEach var="e" items="${USEREVENT_USERS}"><option value="<c:out value='${e.key}'/>"<c:if test="${e.key == eventUser}"> selected="selected"</c:if>><c:out value="${e.value}"/></option></c:forEach></select></td></tr>
 <tr><td>eventType</td><td><select name="eventType"><c:forEach var="e" items="${USEREVENT_TYPES}"><option value="<c:out value='${e.key}'/>"<c:if test="${e.key == eventType}"> selected="selected"</c:if>><c:out value="${e.value}"/></option></c:forEach></select></td></tr>
 <tr><td>eventDescriptionFilter</td><td><input type="text" name="eventDescriptionFilter" value="<c:out value='${eventDescriptionFilter}'/>"/></td></tr>
</table>
<input type="submit" name="submit" value="Filter"/> <a href="/bridgegate/admin/usracc/userinteractions?MODE=RESETFILTER">Clear filter</a>
</form>
</body></html>
