<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Server - Upload"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/servmgmt/upload" of serverMgrController.uploadKeystore --%>
<%-- ServerMgrController.uploadSubmit: a keystore or certificate file, its kind and password --%>
<form method="post" enctype="multipart/form-data" action="<c:url value='/bridgegate/admin/servmgmt/clstr/uploadsubmit'/>">
<table>
<tr><td>Server</td><td><input type="text" name="SERVER_IP" value="<c:out value='${param.SERVER_IP}'/>"/></td></tr>
<tr><td>Kind</td><td><select name="cert"><option>jks</option><option>p12</option><option>base64</option><option>base</option></select></td></tr>
<tr><td>Password</td><td><input type="password" name="password"/></td></tr>
<tr><td>File</td><td><input type="file" name="file"/></td></tr>
</table>
<input type="submit" value="Upload"/>
</form>
</body></html>
