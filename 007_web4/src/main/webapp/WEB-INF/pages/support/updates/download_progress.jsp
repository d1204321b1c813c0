<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Support - Updates - Download progress"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "support/updates/download_progress" of supportMgrController.afterPropertiesSet --%>
<p>No data for this page.</p>
</body></html>
