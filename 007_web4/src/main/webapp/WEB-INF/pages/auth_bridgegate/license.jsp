<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Upload a license"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%@ include file="/WEB-INF/pages/auth_bridgegate/license_form.jspf" %>
</body></html>
