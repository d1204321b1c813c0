<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Administration - Server - Chart"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "admin/servmgmt/chart" of aS2MgrController.chartView ftpMgrController.chartView serverMgrController.chartView --%>
<p>SERVER_IP: <c:out value="${SERVER_IP}"/></p>
<p>SERVER_URL: <c:out value="${SERVER_URL}"/></p>
<p>START_DATE: <c:out value="${START_DATE}"/></p>
<p>END_DATE: <c:out value="${END_DATE}"/></p>
<p>START_TIME: <c:out value="${START_TIME}"/></p>
<p>END_TIME: <c:out value="${END_TIME}"/></p>
<p>START_DT: <c:out value="${START_DT}"/></p>
<h3>FORM_DATA</h3>
<table border="1"><c:forEach var="e" items="${FORM_DATA}"><tr><th><c:out value="${e.key}"/></th><td><c:out value="${e.value}"/></td></tr></c:forEach></table>
</body></html>
