<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Server - Stats upload zip"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/servmgmt/stats_upload_zip" of the controllers --%>
<p>No data for this page.</p>
</body></html>
