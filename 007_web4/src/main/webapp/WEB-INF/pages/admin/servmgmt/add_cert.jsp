<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Server - Add certificate"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/servmgmt/add_cert" of serverMgrController.addCertView serverMgrController.certSubmit serverMgrController.handleCopyAndPaste --%>
<p>showSSLWarning: <c:out value="${showSSLWarning}"/></p>
<p>alias: <c:out value="${alias}"/></p>
<p>crtFilePath: <c:out value="${crtFilePath}"/></p>
<p>keyFilePath: <c:out value="${keyFilePath}"/></p>
<p>certPassword: <c:out value="${certPassword}"/></p>
<p>keyPasword: <c:out value="${keyPasword}"/></p>
<p>certPrivateKey: <c:out value="${certPrivateKey}"/></p>
<p>certificateChain: <c:out value="${certificateChain}"/></p>
<p>certificateBody: <c:out value="${certificateBody}"/></p>
<p>password: <c:out value="${password}"/></p>
</body></html>
