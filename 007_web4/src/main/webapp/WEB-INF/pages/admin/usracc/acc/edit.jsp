<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Users and accounts - Accounts - Edit"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/usracc/acc/edit" of accountFormController (form) accountFormController.createAccount accountFormController.deleteAccount accountFormController.modifyAccount --%>
<h3>authServices</h3>
<table border="1"><tr><th>name</th><th>id</th><th>type</th><th>usersCount</th><th>confirm</th></tr>
<c:forEach var="row" items="${authServices}"><tr><td><c:out value="${row.name}"/></td><td><c:out value="${row.id}"/></td><td><c:out value="${row.type}"/></td><td><c:out value="${row.usersCount}"/></td><td><c:out value="${row.confirm}"/></td></tr></c:forEach></table>
<h3>accounts</h3>
<table border="1"><tr><th>accountName</th><th>accountCompanyName</th><th>accountId</th><th>accountAddressId</th><th>accountAdminUserId</th><th>accountFeePlanId</th></tr>
<c:forEach var="row" items="${accounts}"><tr><td><c:out value="${row.accountName}"/></td><td><c:out value="${row.accountCompanyName}"/></td><td><c:out value="${row.accountId}"/></td><td><c:out value="${row.accountAddressId}"/></td><td><c:out value="${row.accountAdminUserId}"/></td><td><c:out value="${row.accountFeePlanId}"/></td></tr></c:forEach></table>
<h3>users</h3>
<table border="1"><tr><th>userName</th><th>groupName</th><th>selGroupName</th><th>id</th><th>defaultAccountId</th><th>sinDefaultAccountId</th></tr>
<c:forEach var="row" items="${users}"><tr><td><c:out value="${row.userName}"/></td><td><c:out value="${row.groupName}"/></td><td><c:out value="${row.selGroupName}"/></td><td><c:out value="${row.id}"/></td><td><c:out value="${row.defaultAccountId}"/></td><td><c:out value="${row.sinDefaultAccountId}"/></td></tr></c:forEach></table>
<p>allPermissions: <c:out value="${allPermissions}"/></p>
<p>allProtocols: <c:out value="${allProtocols}"/></p>
<p>folderPermissions: <c:out value="${folderPermissions}"/></p>
<p>dashboardGroup: <c:out value="${dashboardGroup}"/></p>
<p>operationsGroup: <c:out value="${operationsGroup}"/></p>
<p>administrationGroup: <c:out value="${administrationGroup}"/></p>
<p>supportGroup: <c:out value="${supportGroup}"/></p>
<h3>_sessionUser</h3>
<table border="1"><tr><th>userName</th><td><c:out value="${_sessionUser.userName}"/></td></tr><tr><th>groupName</th><td><c:out value="${_sessionUser.groupName}"/></td></tr><tr><th>selGroupName</th><td><c:out value="${_sessionUser.selGroupName}"/></td></tr><tr><th>id</th><td><c:out value="${_sessionUser.id}"/></td></tr><tr><th>defaultAccountId</th><td><c:out value="${_sessionUser.defaultAccountId}"/></td></tr><tr><th>sinDefaultAccountId</th><td><c:out value="${_sessionUser.sinDefaultAccountId}"/></td></tr><tr><th>groupId</th><td><c:out value="${_sessionUser.groupId}"/></td></tr><tr><th>selectedId</th><td><c:out value="${_sessionUser.selectedId}"/></td></tr></table>
<p>accStatus: <c:out value="${accStatus}"/></p>
<h3>ftpDirs</h3>
<ul><c:forEach var="row" items="${ftpDirs}"><li><c:out value="${row}"/></li></c:forEach></ul>
<%-- accountFormController (Account): a POST to the address that showed this form (/bridgegate/admin/usracc/acc/chgaccadmin, /bridgegate/admin/usracc/acc/del, /bridgegate/admin/usracc/acc/edit, /bridgegate/admin/usracc/acc/new) runs the action mapped to it --%>
<form method="post">
<table>
 <tr><td>defaultNewAccount</td><td><input type="text" name="defaultNewAccount" value="<c:out value='${command.defaultNewAccount}'/>"/></td></tr>
 <tr><td>accountId</td><td><input type="text" name="accountId" value="<c:out value='${command.accountId}'/>"/></td></tr>
 <tr><td>accountName</td><td><input type="text" name="accountName" value="<c:out value='${command.accountName}'/>"/></td></tr>
 <tr><td>accountStatus</td><td><input type="text" name="accountStatus" value="<c:out value='${command.accountStatus}'/>"/></td></tr>
 <tr><td>accountAdminUser.userName</td><td><input type="text" name="accountAdminUser.userName" value="<c:out value='${command.accountAdminUser.userName}'/>"/></td></tr>
 <tr><td>accountAdminUser.password</td><td><input type="password" name="accountAdminUser.password"/></td></tr>
 <tr><td>accountAdminUser.cpassword</td><td><input type="password" name="accountAdminUser.cpassword"/></td></tr>
 <tr><td>accountAdminUser.email</td><td><input type="text" name="accountAdminUser.email" value="<c:out value='${command.accountAdminUser.email}'/>"/></td></tr>
 <tr><td>accountAdminUser.FTPStartDirectory</td><td><input type="text" name="accountAdminUser.FTPStartDirectory" value="<c:out value='${command.accountAdminUser.FTPStartDirectory}'/>"/></td></tr>
 <tr><td>accountAdminUser.usrPermissions</td><td><c:forEach var="p" items="${allPermissions}"><label><input type="checkbox" name="accountAdminUser.usrPermissions" value="${p.key}" ${command.accountAdminUser.hasRight(p.key) ? 'checked="checked"' : ''}/><c:out value="${p.key}"/></label> </c:forEach></td></tr>
 <tr><td>usrAccountFlag</td><td><input type="checkbox" name="usrAccountFlag" value="true" ${command.usrAccountFlag ? 'checked="checked"' : ''}/><input type="hidden" name="_usrAccountFlag" value="on"/></td></tr>
 <tr><td>defAccountFlag</td><td><input type="checkbox" name="defAccountFlag" value="true" ${command.defAccountFlag ? 'checked="checked"' : ''}/><input type="hidden" name="_defAccountFlag" value="on"/></td></tr>
 <tr><td>confirm</td><td><input type="checkbox" name="confirm" value="true" ${command.confirm ? 'checked="checked"' : ''}/><input type="hidden" name="_confirm" value="on"/></td></tr>
</table>
<input type="submit" value="Save"/>
</form>
</body></html>
