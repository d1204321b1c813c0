<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Users and accounts - Users - View"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/usracc/usr/view" of groupMgrController.viewUsrAndDependents --%>
<h3>accList</h3>
<ul><c:forEach var="row" items="${model['accList']}"><li><c:out value="${row}"/></li></c:forEach></ul>
<p>allPermissions: <c:out value="${model['allPermissions']}"/></p>
<p>allProtocols: <c:out value="${model['allProtocols']}"/></p>
<p>folderPermissions: <c:out value="${model['folderPermissions']}"/></p>
<p>dashboardGroup: <c:out value="${model['dashboardGroup']}"/></p>
<p>operationsGroup: <c:out value="${model['operationsGroup']}"/></p>
<p>administrationGroup: <c:out value="${model['administrationGroup']}"/></p>
<p>supportGroup: <c:out value="${model['supportGroup']}"/></p>
<h3>_user</h3>
<table border="1"><tr><th>userName</th><td><c:out value="${model['_user'].userName}"/></td></tr><tr><th>groupName</th><td><c:out value="${model['_user'].groupName}"/></td></tr><tr><th>selGroupName</th><td><c:out value="${model['_user'].selGroupName}"/></td></tr><tr><th>id</th><td><c:out value="${model['_user'].id}"/></td></tr><tr><th>defaultAccountId</th><td><c:out value="${model['_user'].defaultAccountId}"/></td></tr><tr><th>sinDefaultAccountId</th><td><c:out value="${model['_user'].sinDefaultAccountId}"/></td></tr><tr><th>groupId</th><td><c:out value="${model['_user'].groupId}"/></td></tr><tr><th>selectedId</th><td><c:out value="${model['_user'].selectedId}"/></td></tr></table>
<p>type: <c:out value="${model['type']}"/></p>
<p>deleteFlag: <c:out value="${model['deleteFlag']}"/></p>
<h3>accounts</h3>
<table border="1"><tr><th>accountName</th><th>accountCompanyName</th><th>accountId</th><th>accountAddressId</th><th>accountAdminUserId</th><th>accountFeePlanId</th></tr>
<c:forEach var="row" items="${model['accounts']}"><tr><td><c:out value="${row.accountName}"/></td><td><c:out value="${row.accountCompanyName}"/></td><td><c:out value="${row.accountId}"/></td><td><c:out value="${row.accountAddressId}"/></td><td><c:out value="${row.accountAdminUserId}"/></td><td><c:out value="${row.accountFeePlanId}"/></td></tr></c:forEach></table>
<h3>_sessionUser</h3>
<table border="1"><tr><th>userName</th><td><c:out value="${model['_sessionUser'].userName}"/></td></tr><tr><th>groupName</th><td><c:out value="${model['_sessionUser'].groupName}"/></td></tr><tr><th>selGroupName</th><td><c:out value="${model['_sessionUser'].selGroupName}"/></td></tr><tr><th>id</th><td><c:out value="${model['_sessionUser'].id}"/></td></tr><tr><th>defaultAccountId</th><td><c:out value="${model['_sessionUser'].defaultAccountId}"/></td></tr><tr><th>sinDefaultAccountId</th><td><c:out value="${model['_sessionUser'].sinDefaultAccountId}"/></td></tr><tr><th>groupId</th><td><c:out value="${model['_sessionUser'].groupId}"/></td></tr><tr><th>selectedId</th><td><c:out value="${model['_sessionUser'].selectedId}"/></td></tr></table>
<p>isConnectActive: <c:out value="${isConnectActive}"/></p>
</body></html>
