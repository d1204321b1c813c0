<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Server - Certificate manager list"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/servmgmt/cert_mgr_list" of the controllers --%>
<p>No data for this page.</p>
</body></html>
