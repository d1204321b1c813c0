<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Users and accounts - Users - Edit"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/usracc/usr/edit" of userFormController (form) userFormController.changePassword userFormController.createUser userFormController.deleteUser userFormController.modifyUser userFormController.reset --%>
<h3>availableSites</h3>
<table border="1"><tr><th>orgName</th><th>branchName</th><th>username</th><th>socketWfName</th><th>fileWfName</th><th>siteId</th></tr>
<c:forEach var="row" items="${availableSites}"><tr><td><c:out value="${row.orgName}"/></td><td><c:out value="${row.branchName}"/></td><td><c:out value="${row.username}"/></td><td><c:out value="${row.socketWfName}"/></td><td><c:out value="${row.fileWfName}"/></td><td><c:out value="${row.siteId}"/></td></tr></c:forEach></table>
<p>assignedSites: <c:out value="${assignedSites}"/></p>
<h3>accounts</h3>
<table border="1"><tr><th>accountName</th><th>accountCompanyName</th><th>accountId</th><th>accountAddressId</th><th>accountAdminUserId</th><th>accountFeePlanId</th></tr>
<c:forEach var="row" items="${accounts}"><tr><td><c:out value="${row.accountName}"/></td><td><c:out value="${row.accountCompanyName}"/></td><td><c:out value="${row.accountId}"/></td><td><c:out value="${row.accountAddressId}"/></td><td><c:out value="${row.accountAdminUserId}"/></td><td><c:out value="${row.accountFeePlanId}"/></td></tr></c:forEach></table>
<p>allPermissions: <c:out value="${allPermissions}"/></p>
<p>allProtocols: <c:out value="${allProtocols}"/></p>
<p>folderPermissions: <c:out value="${folderPermissions}"/></p>
<p>dashboardGroup: <c:out value="${dashboardGroup}"/></p>
<p>operationsGroup: <c:out value="${operationsGroup}"/></p>
<p>administrationGroup: <c:out value="${administrationGroup}"/></p>
<p>supportGroup: <c:out value="${supportGroup}"/></p>
<h3>authServices</h3>
<table border="1"><tr><th>name</th><th>id</th><th>type</th><th>usersCount</th><th>confirm</th></tr>
<c:forEach var="row" items="${authServices}"><tr><td><c:out value="${row.name}"/></td><td><c:out value="${row.id}"/></td><td><c:out value="${row.type}"/></td><td><c:out value="${row.usersCount}"/></td><td><c:out value="${row.confirm}"/></td></tr></c:forEach></table>
<p>TYPE: <c:out value="${TYPE}"/></p>
<h3>_sessionUser</h3>
<table border="1"><tr><th>userName</th><td><c:out value="${_sessionUser.userName}"/></td></tr><tr><th>groupName</th><td><c:out value="${_sessionUser.groupName}"/></td></tr><tr><th>selGroupName</th><td><c:out value="${_sessionUser.selGroupName}"/></td></tr><tr><th>id</th><td><c:out value="${_sessionUser.id}"/></td></tr><tr><th>defaultAccountId</th><td><c:out value="${_sessionUser.defaultAccountId}"/></td></tr><tr><th>sinDefaultAccountId</th><td><c:out value="${_sessionUser.sinDefaultAccountId}"/></td></tr><tr><th>groupId</th><td><c:out value="${_sessionUser.groupId}"/></td></tr><tr><th>selectedId</th><td><c:out value="${_sessionUser.selectedId}"/></td></tr></table>
<p>isBGAdmin: <c:out value="${isBGAdmin}"/></p>
<h3>ftpDirs</h3>
<ul><c:forEach var="row" items="${ftpDirs}"><li><c:out value="${row}"/></li></c:forEach></ul>
<%-- userFormController (User): a POST to the address that showed this form (/bridgegate/admin/usracc/usr/cpassword, /bridgegate/admin/usracc/usr/del, /bridgegate/admin/usracc/usr/edit, /bridgegate/admin/usracc/usr/new, /bridgegate/admin/usracc/usr/resetpwd) runs the action mapped to it --%>
<%-- the stored password is sent back as the form shows it (escaped by formBackingObject, unescaped on submit) --%>
<form method="post">
<table>
 <tr><td>id</td><td><input type="text" name="id" value="<c:out value='${command.id}'/>"/></td></tr>
 <tr><td>userName</td><td><input type="text" name="userName" value="<c:out value='${command.userName}'/>"/></td></tr>
 <tr><td>password</td><td><input type="password" name="password" value="<c:out value='${command.password}'/>"/></td></tr>
 <tr><td>cpassword</td><td><input type="password" name="cpassword" value="<c:out value='${command.cpassword}'/>"/></td></tr>
 <tr><td>opassword</td><td><input type="password" name="opassword"/></td></tr>
 <tr><td>email</td><td><input type="text" name="email" value="<c:out value='${command.email}'/>"/></td></tr>
 <tr><td>type</td><td><input type="text" name="type" value="<c:out value='${command.type}'/>"/></td></tr>
 <tr><td>defaultAccountId</td><td><input type="text" name="defaultAccountId" value="<c:out value='${command.defaultAccountId}'/>"/></td></tr>
 <tr><td>FTPStartDirectory</td><td><input type="text" name="FTPStartDirectory" value="<c:out value='${command.FTPStartDirectory}'/>"/></td></tr>
 <tr><td>selGroupName</td><td><input type="text" name="selGroupName" value="<c:out value='${command.selGroupName}'/>"/></td></tr>
 <tr><td>ftpQuota</td><td><input type="text" name="ftpQuota" value="<c:out value='${command.ftpQuota}'/>"/></td></tr>
 <tr><td>usrAccounts (default)</td><td><c:forEach var="a" items="${accounts}"><c:set var="has" value="false"/><c:forEach var="ua" items="${command.accounts}"><c:if test="${ua.accountId == a.accountId}"><c:set var="has" value="true"/></c:if></c:forEach>
  <label><input type="checkbox" name="usrAccounts" value="${a.accountId}" ${has ? 'checked="checked"' : ''}/><input type="radio" name="defaultAccountIds" value="${a.accountId}" ${a.accountId == command.defaultAccountId or a.accountId == command.sinDefaultAccountId ? 'checked="checked"' : ''}/><c:out value="${a.accountName}"/></label></c:forEach></td></tr>
 <tr><td>usrPermissions</td><td><c:forEach var="p" items="${allPermissions}"><label><input type="checkbox" name="usrPermissions" value="${p.key}" ${command.hasRight(p.key) ? 'checked="checked"' : ''}/><c:out value="${p.key}"/></label> </c:forEach></td></tr>
 <tr><td>ftpQuotaUnlimited</td><td><input type="checkbox" name="ftpQuotaUnlimited" value="true" ${command.ftpQuotaUnlimited ? 'checked="checked"' : ''}/><input type="hidden" name="_ftpQuotaUnlimited" value="on"/></td></tr>
</table>
<input type="submit" value="Save"/>
</form>
</body></html>
