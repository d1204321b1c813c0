<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Support - Updates - Revert update"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "support/updates/revert_updt" of supportMgrController.revertView --%>
<p>No data for this page.</p>
</body></html>
