<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Server - Upload"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/servmgmt/upload" of serverMgrController.uploadKeystore --%>
<p>No data for this page.</p>
</body></html>
