<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Server - Upload zip"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/servmgmt/upload_zip" of serverMgrController.uploadZipView --%>
<p>latestSp: <c:out value="${latestSp}"/></p>
<p>fileUploadTmpDir: <c:out value="${fileUploadTmpDir}"/></p>
<p>FILE: <c:out value="${FILE}"/></p>
<p>MODE: <c:out value="${MODE}"/></p>
<%-- ServerMgrController.uploadZipView: a zip of server configuration files for HOST_IP --%>
<form method="post" enctype="multipart/form-data" action="<c:url value='/bridgegate/admin/servmgmt/clstr/uploadzip'/>">
<table>
<tr><td>Server</td><td><input type="text" name="HOST_IP" value="<c:out value='${param.SERVER_IP}'/>"/></td></tr>
<tr><td>File</td><td><input type="file" name="file"/></td></tr>
</table>
<input type="submit" value="Upload"/>
</form>
</body></html>
