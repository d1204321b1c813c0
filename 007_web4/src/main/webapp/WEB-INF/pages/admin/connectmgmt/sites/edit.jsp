<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Connect - Sites - Edit"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/connectmgmt/sites/edit" of connectSiteFormController (form) --%>
<%-- connectSiteFormController (ConnectSite): a POST to the address that showed this form (/bridgegate/admin/connectmgmt/sites/edit, /bridgegate/admin/connectmgmt/sites/new, /bridgegate/admin/connectmgmt/sites/save) runs the action mapped to it --%>
<form method="post">
<table>
 <tr><td>downloadLocation</td><td><input type="text" name="downloadLocation" value="<c:out value='${command.downloadLocation}'/>"/></td></tr>
 <tr><td>connectionType</td><td><input type="text" name="connectionType" value="<c:out value='${command.connectionType}'/>"/></td></tr>
 <tr><td>username</td><td><input type="text" name="username" value="<c:out value='${command.username}'/>"/></td></tr>
 <tr><td>ip_address</td><td><input type="text" name="ip_address" value="<c:out value='${command.ip_address}'/>"/></td></tr>
 <tr><td>mac_address</td><td><input type="text" name="mac_address" value="<c:out value='${command.mac_address}'/>"/></td></tr>
 <tr><td>socket_port</td><td><input type="text" name="socket_port" value="<c:out value='${command.socket_port}'/>"/></td></tr>
 <tr><td>eod_char</td><td><input type="text" name="eod_char" value="<c:out value='${command.eod_char}'/>"/></td></tr>
 <tr><td>siteId</td><td><input type="text" name="siteId" value="<c:out value='${command.siteId}'/>"/></td></tr>
 <tr><td>timeout</td><td><input type="text" name="timeout" value="<c:out value='${command.timeout}'/>"/></td></tr>
 <tr><td>socket_keep_alive</td><td><input type="checkbox" name="socket_keep_alive" value="true" ${command.isSocket_keep_alive() ? 'checked="checked"' : ''}/><input type="hidden" name="_socket_keep_alive" value="on"/></td></tr>
 <tr><td>socket_synchronous</td><td><input type="checkbox" name="socket_synchronous" value="true" ${command.isSocket_synchronous() ? 'checked="checked"' : ''}/><input type="hidden" name="_socket_synchronous" value="on"/></td></tr>
 <tr><td>serverUpTime</td><td><input type="text" name="serverUpTime" value="<c:out value='${command.serverUpTime}'/>"/></td></tr>
</table>
<input type="submit" value="Save"/>
</form>
</body></html>
