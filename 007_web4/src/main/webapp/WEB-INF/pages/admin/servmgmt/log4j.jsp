<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Server - Log4j"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/servmgmt/log4j" of serverMgrController.getLog4jProperties --%>
<p>SERVER_LOG: <c:out value="${SERVER_LOG}"/></p>
</body></html>
