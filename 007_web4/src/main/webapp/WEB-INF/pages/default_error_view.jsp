<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Error"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- WebFatalExceptionHandler: the cause, message, URI and time of the failure --%>
<table border="1"><c:forEach var="e" items="${errorModel}">
 <tr><th><c:out value="${e.key}"/></th><td><c:out value="${e.value}"/></td></tr></c:forEach></table>
</body></html>
