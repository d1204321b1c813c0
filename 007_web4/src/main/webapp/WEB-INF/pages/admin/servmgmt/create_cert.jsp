<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Server - Create certificate"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/servmgmt/create_cert" of serverMgrController.createCertView serverMgrController.createSubmit --%>
<p>JKS_PATH: <c:out value="${JKS_PATH}"/></p>
</body></html>
