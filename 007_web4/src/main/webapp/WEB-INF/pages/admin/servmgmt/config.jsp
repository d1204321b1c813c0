<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Server - Config"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/servmgmt/config" of aS2MgrController.configView ftpMgrController.configView serverMgrController.dwnldFile serverMgrController.dwnldJks serverMgrController.getServerConfig serverMgrController.refreshBGCfg serverMgrController.saveFileContentsView --%>
<p>ParsingError: <c:out value="${ParsingError}"/></p>
<p>SERVER_IP: <c:out value="${SERVER_IP}"/></p>
<p>userperm: <c:out value="${userperm}"/></p>
<p><c:forEach var="n" items="bridgegate.xml,log4j.xml"><a href="<c:url value='/bridgegate/admin/servmgmt/clstr/filecontents'><c:param name='data' value='${n}'/><c:param name='ipAddress' value='${SERVER_IP}'/></c:url>"><c:out value="${n}"/></a> </c:forEach></p>
<h3>DOWNLOADABLEFILESLIST</h3>
<display:table name="${DOWNLOADABLEFILESLIST}" id="row" decorator="com.norsalor.bridgegate.web4.util.SrvrCnfgFileDownloadDecorator" class="list">
 <display:column property="fileNameLink" title="fileName"/><display:column property="filePath" title="filePath"/>
 <display:column property="fileTime" title="fileTime"/><display:column property="fileSize" title="fileSize"/>
 <display:column property="server" title="server"/><display:column property="action" title="action"/></display:table>
</body></html>
