<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Server - Ssh stats"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/servmgmt/ssh_stats" of ftpMgrController.sshStatsView --%>
<p>No data for this page.</p>
</body></html>
