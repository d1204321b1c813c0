<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Server - Add certificate"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/servmgmt/add_cert" of serverMgrController.addCertView serverMgrController.certSubmit serverMgrController.handleCopyAndPaste --%>
<p>showSSLWarning: <c:out value="${showSSLWarning}"/></p>
<%-- ServerMgrController.certSubmit: a certificate (file, or pasted body/chain/key) under an alias --%>
<form method="post" enctype="multipart/form-data" action="<c:url value='/bridgegate/admin/servmgmt/clstr/addsubmit'/>">
<table>
<tr><td>Server</td><td><input type="text" name="SERVER_IP" value="<c:out value='${param.SERVER_IP}'/>"/></td></tr>
<tr><td>Kind</td><td><select name="cert"><option>jks</option><option>p12</option><option>base64</option><option>base</option></select></td></tr>
<tr><td>Alias</td><td><input type="text" name="keyAlias"/></td></tr>
<tr><td>Certificate body</td><td><input type="text" name="certificateBody"/></td></tr>
<tr><td>Certificate chain</td><td><input type="text" name="certificateChain"/></td></tr>
<tr><td>Private key</td><td><input type="text" name="certPrivateKey"/></td></tr>
<tr><td>Password</td><td><input type="password" name="password"/></td></tr>
<tr><td>Key password</td><td><input type="password" name="password3"/></td></tr>
<tr><td>Confirm key password</td><td><input type="password" name="password4"/></td></tr>
<tr><td>File</td><td><input type="file" name="file"/></td></tr>
</table>
<input type="submit" value="Upload"/>
</form>
</body></html>
