<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Sign-in - Saml"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "auth_bridgegate/saml" of the controllers --%>
<p>No data for this page.</p>
</body></html>
