<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Support - Updates - Upload update"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "support/updates/upld_updt" of supportMgrController.uploadView --%>
<p>latestSP: <c:out value="${latestSP}"/></p>
<p>installAction: <c:out value="${installAction}"/></p>
<p>FILE: <c:out value="${FILE}"/></p>
<p>MODE: <c:out value="${MODE}"/></p>
<%-- SupportMgrController.installView: the uploaded service pack (FILE) installed on the cluster (MODE INSTALL_UPLOAD) --%>
<c:if test="${not empty latestSP}"><form method="post" action="<c:url value='/bridgegate/support/updates/updates/install'/>">
<input type="hidden" name="FILE" value="<c:out value='${FILE}'/>"/><input type="hidden" name="MODE" value="<c:out value='${MODE}'/>"/>
<c:out value="${latestSP}"/> <input type="submit" value="Install"/>
</form></c:if>
<%-- SupportMgrController.uploadView: a service pack file --%>
<form method="post" enctype="multipart/form-data" action="<c:url value='/bridgegate/support/updates/updates/upload'/>">
<table>
<tr><td>File</td><td><input type="file" name="file"/></td></tr>
</table>
<input type="submit" value="Upload"/>
</form>
</body></html>
