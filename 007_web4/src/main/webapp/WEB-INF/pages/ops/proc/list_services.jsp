<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Operations - Processes - List services"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "ops/proc/list_services" of bGServicesMgrController.chngPEHStatus bGServicesMgrController.chngStatus bGServicesMgrController.listServices --%>
<h3>RESTRICT_BY</h3>
<table border="1"><c:forEach var="e" items="${RESTRICT_BY}"><tr><th><c:out value="${e.key}"/></th><td><c:out value="${e.value}"/></td></tr></c:forEach></table>
<p>restrictKey: <c:out value="${restrictKey}"/></p>
<p>groupKey: <c:out value="${groupKey}"/></p>
<p>UISTATE: <c:out value="${UISTATE}"/></p>
</body></html>
