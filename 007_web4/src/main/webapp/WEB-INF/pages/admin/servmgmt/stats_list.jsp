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
<p>VERSION_WARNING: <c:out value="${VERSION_WARNING}"/></p>
<%-- serverMgrController.statsListView: the cluster's servers; each row opens that server's pages --%>
<c:forEach var="stats" items="SERVER_STATS,PROXY_STATS">
<h3><c:out value="${stats}"/></h3>
<table border="1"><tr><th>name</th><th>ipAddress</th><th>URL</th><th>version</th><th>build</th><th>active</th><th>schedulerRunning</th><th>memoryUsed</th><th>serverStartTime</th><th></th><th>uploadzip</th></tr>
<c:forEach var="row" items="${requestScope[stats]}"><tr><td><c:out value="${row.name}"/></td><td><c:out value="${row.ipAddress}"/></td><td><c:out value="${row.URL}"/></td><td><c:out value="${row.version}"/></td><td><c:out value="${row.build}"/></td><td><c:out value="${row.active}"/></td><td><c:out value="${row.schedulerRunning}"/></td><td><c:out value="${row.memoryUsed}"/></td><td><c:out value="${row.serverStartTime}"/></td>
<td><c:forEach var="page" items="config,log,log4j,logworkflow,chart,bkgrdproc,certmgr,kerberos"><a href="<c:url value='/bridgegate/admin/servmgmt/clstr/${page}'><c:param name='SERVER_IP' value='${row.ipAddress}'/></c:url>"><c:out value="${page}"/></a> </c:forEach></td>
<td><form method="post" enctype="multipart/form-data" action="<c:url value='/bridgegate/admin/servmgmt/clstr/uploadzip'/>"><input type="hidden" name="HOST_IP" value="<c:out value='${row.ipAddress}'/>"/><input type="file" name="file"/><input type="submit" value="Upload"/></form></td></tr></c:forEach></table>
</c:forEach>
<h3>AS2_STATS</h3>
<table border="1"><tr><th>uniqueUID</th><th>selectedAS2ID</th><th>serverStartTime</th><th>bgVersion</th><th>bgBuild</th><th>ipAddress</th><th></th></tr>
<c:forEach var="row" items="${AS2_STATS}"><tr><td><c:out value="${row.uniqueUID}"/></td><td><c:out value="${row.selectedAS2ID}"/></td><td><c:out value="${row.serverStartTime}"/></td><td><c:out value="${row.bgVersion}"/></td><td><c:out value="${row.bgBuild}"/></td><td><c:out value="${row.ipAddress}"/></td>
<td><a href="<c:url value='/bridgegate/admin/servmgmt/as2stats/log'><c:param name='IPADDRESS' value='${row.ipAddress}'/><c:param name='SERVER_TYPE' value='AS2SERVER'/><c:param name='LOG_LINES_BACK' value='500'/></c:url>">log</a></td></tr></c:forEach></table>
<h3>FTP_STATS</h3>
<ul><c:forEach var="row" items="${FTP_STATS}"><li><c:out value="${row}"/></li></c:forEach></ul>
<p>refreshrate: <c:out value="${refreshrate}"/></p>
</body></html>
