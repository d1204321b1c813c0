<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Support - Contact"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "support/contact" of the controllers --%>
<p>No data for this page.</p>
</body></html>
