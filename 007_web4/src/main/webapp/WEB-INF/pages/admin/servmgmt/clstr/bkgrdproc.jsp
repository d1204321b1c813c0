<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Server - Cluster - Bkgrdproc"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/servmgmt/clstr/bkgrdproc" of bkgrdProcMgrController.bkgrdProcList bkgrdProcMgrController.bkgrdProcView --%>
<p>ACCOUNT_NAME: <c:out value="${ACCOUNT_NAME}"/></p>
<p>SERVER_IP: <c:out value="${SERVER_IP}"/></p>
</body></html>
