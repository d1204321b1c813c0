<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Server - Certificate manager"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/servmgmt/cert_mgr" of serverMgrController.certMgrView serverMgrController.dwnldJks --%>
<p>SERVER_IP: <c:out value="${SERVER_IP}"/></p>
<h3>CERTIFICATE_MGR</h3>
<table border="1"><tr><th>type</th><th>fromDate</th><th>toDate</th><th>keyAlias</th><th>publicAlgorithm</th><th>subjectDN</th></tr>
<c:forEach var="row" items="${CERTIFICATE_MGR}"><tr><td><c:out value="${row.type}"/></td><td><c:out value="${row.fromDate}"/></td><td><c:out value="${row.toDate}"/></td><td><c:out value="${row.keyAlias}"/></td><td><c:out value="${row.publicAlgorithm}"/></td><td><c:out value="${row.subjectDN}"/></td></tr></c:forEach></table>
<p>filterKeyVal: <c:out value="${filterKeyVal}"/></p>
<p>expiredListCount: <c:out value="${expiredListCount}"/></p>
<p>expiringListCount: <c:out value="${expiringListCount}"/></p>
<p>ERROR_MSG: <c:out value="${ERROR_MSG}"/></p>
</body></html>
