<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Connect - Activity"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/connectmgmt/activity" of connectMgrController.activityView --%>
<p>SITEID: <c:out value="${SITEID}"/></p>
<h3>gridObject</h3>
<table border="1"><tr><th>time</th><th>level</th><th>message</th><th>source</th></tr>
<c:forEach var="row" items="${gridObject}"><tr><td><c:out value="${row.time}"/></td><td><c:out value="${row.level}"/></td><td><c:out value="${row.message}"/></td><td><c:out value="${row.source}"/></td></tr></c:forEach></table>
</body></html>
