<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Server - Save file contents"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/servmgmt/save_file_contents" of serverMgrController.saveFileContentsView --%>
<p>ParsingError: <c:out value="${ParsingError}"/></p>
</body></html>
