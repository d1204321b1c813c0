<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Operations - Processes - Services list"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "ops/proc/services_list" of bGServicesMgrController.servicesList --%>
<h3>RESTRICT_BY</h3>
<table border="1"><c:forEach var="e" items="${model['RESTRICT_BY']}"><tr><th><c:out value="${e.key}"/></th><td><c:out value="${e.value}"/></td></tr></c:forEach></table>
<p>restrictKey: <c:out value="${model['restrictKey']}"/></p>
<p>groupKey: <c:out value="${model['groupKey']}"/></p>
<p>UISTATE: <c:out value="${model['UISTATE']}"/></p>
</body></html>
