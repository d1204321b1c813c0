<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Server - Config"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/servmgmt/config" of aS2MgrController.configView ftpMgrController.configView serverMgrController.dwnldFile serverMgrController.dwnldJks serverMgrController.getServerConfig serverMgrController.refreshBGCfg serverMgrController.saveFileContentsView --%>
<p>ParsingError: <c:out value="${ParsingError}"/></p>
<p>SERVER_IP: <c:out value="${SERVER_IP}"/></p>
</body></html>
