<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Connect - Site list"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/connectmgmt/site_list" of connectMgrController.deleteSite connectMgrController.siteList --%>
<h3>siteListing</h3>
<table border="1"><tr><th>orgName</th><th>branchName</th><th>username</th><th>socketWfName</th><th>fileWfName</th><th>siteId</th></tr>
<c:forEach var="row" items="${siteListing}"><tr><td><c:out value="${row.orgName}"/></td><td><c:out value="${row.branchName}"/></td><td><c:out value="${row.username}"/></td><td><c:out value="${row.socketWfName}"/></td><td><c:out value="${row.fileWfName}"/></td><td><c:out value="${row.siteId}"/></td></tr></c:forEach></table>
</body></html>
