<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Server - Ftpstats - Edit"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- Page "admin/servmgmt/ftpstats/edit" of ftpServerFormController (form) --%>
<%-- the ConnectSite that the controller's formBackingObject makes (it maps no action) --%>
<table border="1"><tr><th>orgName</th><td><c:out value="${command.orgName}"/></td></tr><tr><th>branchName</th><td><c:out value="${command.branchName}"/></td></tr><tr><th>username</th><td><c:out value="${command.username}"/></td></tr><tr><th>socketWfName</th><td><c:out value="${command.socketWfName}"/></td></tr><tr><th>fileWfName</th><td><c:out value="${command.fileWfName}"/></td></tr><tr><th>siteId</th><td><c:out value="${command.siteId}"/></td></tr><tr><th>fileDeliveryScheduleId</th><td><c:out value="${command.fileDeliveryScheduleId}"/></td></tr><tr><th>connectionType</th><td><c:out value="${command.connectionType}"/></td></tr><tr><th>status</th><td><c:out value="${command.status}"/></td></tr><tr><th>createDate</th><td><c:out value="${command.createDate}"/></td></tr></table>
</body></html>
