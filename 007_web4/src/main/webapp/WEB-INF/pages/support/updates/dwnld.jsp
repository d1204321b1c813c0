<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Support - Updates - download"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "support/updates/dwnld" of supportMgrController.dwnldView --%>
<p>No data for this page.</p>
</body></html>
