<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<%-- MenuPortlet's view: the tab's column count (columns) and the portlets that the user may place on it
     (defaultLists, kept in the portlet session's application scope, so in the HTTP session) --%>
<p>columns: <c:out value="${columns}"/></p>
<h3>defaultLists</h3>
<ul><c:forEach var="ref" items="${sessionScope.defaultLists}"><li><c:out value="${ref.name}"/> (<c:out value="${ref.tag}"/>)</li></c:forEach></ul>
