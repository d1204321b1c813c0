<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Repository - Save pdc"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/repomgmt/save_pdc" of the controllers --%>
<p>No data for this page.</p>
</body></html>
