<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Server - Log"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/servmgmt/log" of serverMgrController.logView --%>
<p>SERVER_TYPE: <c:out value="${SERVER_TYPE}"/></p>
<h3>LOG_LINES_BACK</h3>
<table border="1"><tr><th>amount</th><td><c:out value="${LOG_LINES_BACK.amount}"/></td></tr></table>
<p>SERVER_IP: <c:out value="${SERVER_IP}"/></p>
<p>LOG_MODEL: <c:out value="${LOG_MODEL}"/></p>
</body></html>
