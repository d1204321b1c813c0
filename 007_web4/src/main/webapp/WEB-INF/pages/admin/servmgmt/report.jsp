<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Server - Report"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/servmgmt/report" of aS2MgrController.reportView ftpMgrController.reportView --%>
<h3>gridObject</h3>
<table border="1"><tr><th>name</th><th>username</th><th>date</th><th>type</th><th>crc</th><th>download_count</th></tr>
<c:forEach var="row" items="${gridObject}"><tr><td><c:out value="${row.name}"/></td><td><c:out value="${row.username}"/></td><td><c:out value="${row.date}"/></td><td><c:out value="${row.type}"/></td><td><c:out value="${row.crc}"/></td><td><c:out value="${row.download_count}"/></td></tr></c:forEach></table>
<p>totalDownloadCount: <c:out value="${totalDownloadCount}"/></p>
<p>totalDownloadSize: <c:out value="${totalDownloadSize}"/></p>
<p>totalFailedDownloadCount: <c:out value="${totalFailedDownloadCount}"/></p>
<p>totalFailedDownloadSize: <c:out value="${totalFailedDownloadSize}"/></p>
<p>totalUploadCount: <c:out value="${totalUploadCount}"/></p>
<p>totalUploadSize: <c:out value="${totalUploadSize}"/></p>
<p>FTP_SERVER_IP: <c:out value="${FTP_SERVER_IP}"/></p>
<p>IPADDRESS: <c:out value="${IPADDRESS}"/></p>
<p>USER_NAME: <c:out value="${USER_NAME}"/></p>
</body></html>
