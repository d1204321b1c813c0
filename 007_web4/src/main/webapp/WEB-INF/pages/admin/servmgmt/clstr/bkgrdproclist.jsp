<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Server - Cluster - Bkgrdproclist"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/servmgmt/clstr/bkgrdproclist" of bkgrdProcMgrController.bkgrdProcList --%>
<p>SERVER_IP: <c:out value="${SERVER_IP}"/></p>
<p>ACCOUNT_NAME: <c:out value="${ACCOUNT_NAME}"/></p>
</body></html>
