<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Connect - Stats"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/connectmgmt/stats" of connectMgrController.statsView --%>
<p>SITEID: <c:out value="${SITEID}"/></p>
<p>startdate: <c:out value="${startdate}"/></p>
<p>enddate: <c:out value="${enddate}"/></p>
<p>protocol: <c:out value="${protocol}"/></p>
<p>totalMessages: <c:out value="${totalMessages}"/></p>
<p>totalBytes: <c:out value="${totalBytes}"/></p>
<h3>gridObject</h3>
<table border="1"><tr><th>bgTimestamp</th><th>bytes</th><th>messages</th><th>protocol</th></tr>
<c:forEach var="row" items="${gridObject}"><tr><td><c:out value="${row.bgTimestamp}"/></td><td><c:out value="${row.bytes}"/></td><td><c:out value="${row.messages}"/></td><td><c:out value="${row.protocol}"/></td></tr></c:forEach></table>
</body></html>
