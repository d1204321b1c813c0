<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Support - Updates - Error"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "support/updates/error" of the controllers --%>
<p>No data for this page.</p>
</body></html>
