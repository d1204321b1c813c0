<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Sign-in - License"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "auth_bridgegate/license" of the controllers --%>
<p>No data for this page.</p>
</body></html>
