<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Server - Chart view workflows"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/servmgmt/chart_view_wfs" of the controllers --%>
<p>No data for this page.</p>
</body></html>
