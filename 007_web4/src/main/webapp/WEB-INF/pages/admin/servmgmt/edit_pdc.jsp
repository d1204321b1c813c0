<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Server - Edit pdc"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/servmgmt/edit_pdc" of serverMgrController.editPdc --%>
<h3>PDCLIST</h3>
<table border="1"><tr><th>accountName</th><th>connName</th><th>accountId</th><th>adapterType</th><th>direction</th><th>details</th></tr>
<c:forEach var="row" items="${PDCLIST}"><tr><td><c:out value="${row.accountName}"/></td><td><c:out value="${row.connName}"/></td><td><c:out value="${row.accountId}"/></td><td><c:out value="${row.adapterType}"/></td><td><c:out value="${row.direction}"/></td><td><c:out value="${row.details}"/></td></tr></c:forEach></table>
</body></html>
