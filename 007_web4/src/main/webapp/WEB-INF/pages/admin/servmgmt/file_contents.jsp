<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Server - File contents"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/servmgmt/file_contents" of serverMgrController.fileContentsView --%>
<p>fileContents: <c:out value="${fileContents}"/></p>
</body></html>
