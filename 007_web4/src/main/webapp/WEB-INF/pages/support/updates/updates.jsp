<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Support - Updates - Updates"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "support/updates/updates" of supportMgrController.updates2View supportMgrController.updatesView supportMgrController.uploadClusterView supportMgrController.uploadView --%>
<p>INSTALLED_SERVICE_PACK_BUILD: <c:out value="${INSTALLED_SERVICE_PACK_BUILD}"/></p>
<p>SERVICE_PACK_AVAILABLE: <c:out value="${SERVICE_PACK_AVAILABLE}"/></p>
<p>SP_PATH: <c:out value="${SP_PATH}"/></p>
<p>LATEST_SERVICE_PACK_PATH: <c:out value="${LATEST_SERVICE_PACK_PATH}"/></p>
<p>LATEST_SERVICE_PACK: <c:out value="${LATEST_SERVICE_PACK}"/></p>
<p>latestSP: <c:out value="${latestSP}"/></p>
<p>installAction: <c:out value="${installAction}"/></p>
<p>FILE: <c:out value="${FILE}"/></p>
<p>MODE: <c:out value="${MODE}"/></p>
<p>SERVERS_LIST: <c:out value="${SERVERS_LIST}"/></p>
<h3>SERVICE_PACKS</h3>
<display:table name="${SERVICE_PACKS}" id="row" decorator="com.norsalor.bridgegate.web4.util.ServicePackUpdatesDecorator" class="list">
 <display:column property="name" title="name" escapeXml="true"/><display:column property="currentlyInstalled" title="currentlyInstalled"/>
 <display:column property="action" title="action"/></display:table>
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
<%-- SupportMgrController.dwnldView: a file of the update folder (the desktop client's download) --%>
<form method="get" action="<c:url value='/bridgegate/support/download/download'/>">
Download <input type="text" name="FILE"/> <input type="submit" value="Download"/>
</form>
</body></html>
