<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Server - Create certificate"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/servmgmt/create_cert" of serverMgrController.createCertView serverMgrController.createSubmit --%>
<p>JKS_PATH: <c:out value="${JKS_PATH}"/></p>
<%-- ServerMgrController.createSubmit: a key store at newFilePath holding a new key and its self-signed certificate under keyAlias --%>
<form method="post" action="<c:url value='/bridgegate/admin/servmgmt/clstr/createsubmit'/>">
<table>
<tr><td>Alias</td><td><input type="text" name="keyAlias"/></td></tr>
<tr><td>Keystore file</td><td><input type="text" name="newFilePath" size="60" value="<c:out value='${JKS_PATH}'/>"/></td></tr>
</table>
<input type="submit" value="Create"/>
</form>
</body></html>
