<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Server - Log"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/servmgmt/log" of serverMgrController.logView --%>
<p>SERVER_TYPE: <c:out value="${SERVER_TYPE}"/></p>
<p>LOG_LINES_BACK: <c:out value="${LOG_LINES_BACK}"/></p>
<p>SERVER_IP: <c:out value="${SERVER_IP}"/></p>
<p>LOG_MODEL: <c:out value="${LOG_MODEL}"/></p>
</body></html>
