<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Server - Upload zip"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/servmgmt/upload_zip" of serverMgrController.uploadZipView --%>
<p>latestSp: <c:out value="${latestSp}"/></p>
<p>fileUploadTmpDir: <c:out value="${fileUploadTmpDir}"/></p>
<p>FILE: <c:out value="${FILE}"/></p>
<p>MODE: <c:out value="${MODE}"/></p>
</body></html>
