<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Server - Restore keystore"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/servmgmt/restore_keystore" of serverMgrController.restoreKeystore serverMgrController.restoreSubmit --%>
<h3>RESTORE_CERTIFICATES</h3>
<table border="1"><tr><th>fileName</th><th>date</th><th>size</th></tr>
<c:forEach var="row" items="${RESTORE_CERTIFICATES}"><tr><td><c:out value="${row.fileName}"/></td><td><c:out value="${row.date}"/></td><td><c:out value="${row.size}"/></td></tr></c:forEach></table>
<p>updatePassword: <c:out value="${updatePassword}"/></p>
<p>selectedFileName: <c:out value="${selectedFileName}"/></p>
<p>validationJksException: <c:out value="${validationJksException}"/></p>
<p>UPLOADED_JKS: <c:out value="${UPLOADED_JKS}"/></p>
</body></html>
