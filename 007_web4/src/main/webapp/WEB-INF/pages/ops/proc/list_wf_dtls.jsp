<%@ include file="/WEB-INF/pages/common/taglibs.jsp" %>
<c:set var="title" value="Operations - Processes - List workflow details"/>
<%@ include file="/WEB-INF/pages/common/include.jsp" %>
<%-- View "ops/proc/list_wf_dtls" of mngWorkflowFormMgrController.listWfDtls --%>
<h3>ACCNTS_LIST</h3>
<ul><c:forEach var="row" items="${ACCNTS_LIST}"><li><c:out value="${row}"/></li></c:forEach></ul>
<p>ACCOUNT_NAME: <c:out value="${ACCOUNT_NAME}"/></p>
<p>WORKFLOWS: <c:out value="${WORKFLOWS}"/></p>
<h3>wfStatusByLB</h3>
<table border="1"><c:forEach var="e" items="${wfStatusByLB}"><tr><th><c:out value="${e.key}"/></th><td><c:out value="${e.value}"/></td></tr></c:forEach></table>
<p>WORKFLOW_STATUS: <c:out value="${WORKFLOW_STATUS}"/></p>
</body></html>
