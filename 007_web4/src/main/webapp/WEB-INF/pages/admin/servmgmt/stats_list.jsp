<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Server - Stats list"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/servmgmt/stats_list" of aS2MgrController.statsListView ftpMgrController.statsListView serverMgrController.statsListView --%>
<p>CLUSTER_BIND_WARNING: <c:out value="${CLUSTER_BIND_WARNING}"/></p>
<p>SHOW_ALL: <c:out value="${SHOW_ALL}"/></p>
<p>SHOW_ACTION: <c:out value="${SHOW_ACTION}"/></p>
<p>SHOW_VIEW: <c:out value="${SHOW_VIEW}"/></p>
<p>SHOW_CONFIGURE: <c:out value="${SHOW_CONFIGURE}"/></p>
<p>USER_RIGHTS: <c:out value="${USER_RIGHTS}"/></p>
<h3>AS2_STATS</h3>
<table border="1"><tr><th>uniqueUID</th><th>selectedAS2ID</th><th>serverStartTime</th><th>bgVersion</th><th>bgBuild</th><th>ipAddress</th></tr>
<c:forEach var="row" items="${AS2_STATS}"><tr><td><c:out value="${row.uniqueUID}"/></td><td><c:out value="${row.selectedAS2ID}"/></td><td><c:out value="${row.serverStartTime}"/></td><td><c:out value="${row.bgVersion}"/></td><td><c:out value="${row.bgBuild}"/></td><td><c:out value="${row.ipAddress}"/></td></tr></c:forEach></table>
<h3>FTP_STATS</h3>
<ul><c:forEach var="row" items="${FTP_STATS}"><li><c:out value="${row}"/></li></c:forEach></ul>
<p>refreshrate: <c:out value="${refreshrate}"/></p>
</body></html>
